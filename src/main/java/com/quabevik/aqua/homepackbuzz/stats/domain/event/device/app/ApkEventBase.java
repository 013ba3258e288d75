/*
 * Carries the package name and version code of an apk event; only the two-argument constructor
 * sets them, so an instance made with the no-argument constructor keeps both null.
 */
package com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.DeviceEvent;

import javax.persistence.MappedSuperclass;

/**
 * An event about an apk on the device: its package name and version.
 */
@MappedSuperclass
public class ApkEventBase extends DeviceEvent {
	private static final long serialVersionUID = 1L;
	
	private String packageName;
	private String versionCode;
	
	public ApkEventBase() {
	}
	
	/**
	 * The only place the two fields are set, since the class has getters but no setters.
	 */
	public ApkEventBase(String packageName, String versionCode) {
		this.packageName = packageName;
		this.versionCode = versionCode;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getVersionCode() {
		return versionCode;
	}
}
