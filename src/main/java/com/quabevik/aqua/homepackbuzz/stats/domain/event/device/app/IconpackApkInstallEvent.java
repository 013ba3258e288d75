package com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app;

/**
 * Install of an iconpack apk.
 */
public class IconpackApkInstallEvent extends ApkInstallEventBase {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The inherited fields stay unset; no other constructor is declared.
	 */
	public IconpackApkInstallEvent() {
	}
}
