package com.quabevik.aqua.homepackbuzz.stats.domain.event.device.homepack.app;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.DeviceEvent;

/**
 * An app of a homepack that was already installed.
 */
public class HomepackAppAlreadyInstalledEvent extends DeviceEvent {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Adds no fields; only the shared event and device data are stored.
	 */
	public HomepackAppAlreadyInstalledEvent() {
	}
}
