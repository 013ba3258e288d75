package com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app;

/**
 * A homepack apk applied to the launcher.
 */
public class HomepackApkApplyEvent extends ApkEventBase {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Package name and version stay null, since the no-argument parent constructor runs.
	 */
	public HomepackApkApplyEvent() {
	}
}
