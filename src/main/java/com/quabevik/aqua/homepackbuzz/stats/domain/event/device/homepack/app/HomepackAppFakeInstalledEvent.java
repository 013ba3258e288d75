package com.quabevik.aqua.homepackbuzz.stats.domain.event.device.homepack.app;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.DeviceEvent;

/**
 * A homepack app installed from its fake icon.
 */
public class HomepackAppFakeInstalledEvent extends DeviceEvent {
	private static final long serialVersionUID = 1L;
	
	/**
	 * No fields of its own; device info set before submit is replaced there.
	 */
	public HomepackAppFakeInstalledEvent() {
	}
}
