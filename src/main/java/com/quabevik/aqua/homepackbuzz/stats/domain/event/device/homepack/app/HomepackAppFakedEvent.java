package com.quabevik.aqua.homepackbuzz.stats.domain.event.device.homepack.app;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.DeviceEvent;

/**
 * A homepack app shown as a fake icon.
 */
public class HomepackAppFakedEvent extends DeviceEvent {
	private static final long serialVersionUID = 1L;
	
	/**
	 * No fields; country, language, date and device id come from submit.
	 */
	public HomepackAppFakedEvent() {
	}
}
