package com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app;

/**
 * Install of a homepack apk, with the id of the homepack it holds.
 */
public class HomepackApkInstallEvent extends ApkInstallEventBase {
	private static final long serialVersionUID = 1L;
	
	/**
	 * A primitive, so an event made by the no-argument constructor reports homepack id 0, not
	 * null.
	 */
	private long homepackId;
	
	public HomepackApkInstallEvent() {
	}
	
	public HomepackApkInstallEvent(String packageName, String versionCode, String refererString, long homepackId) {
		super(packageName, versionCode, refererString);
		this.homepackId = homepackId;
	}
	
	public long getHomepackId() {
		return homepackId;
	}
}
