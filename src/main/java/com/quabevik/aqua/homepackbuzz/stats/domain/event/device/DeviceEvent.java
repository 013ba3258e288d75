package com.quabevik.aqua.homepackbuzz.stats.domain.event.device;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * An event that happened on a device, with the device's id and a description of it.
 */
public abstract class DeviceEvent extends Event {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Filled on submit from Settings.Secure.ANDROID_ID.
	 */
	private String deviceId;
	/**
	 * Starts empty, not null; the Android submit replaces it with a new map.
	 */
	private Map<String, String> deviceInfo = new HashMap<String, String>();
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public Map<String, String> getDeviceInfo() {
		return deviceInfo;
	}
	
	public void setDeviceInfo(Map<String, String> deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
}
