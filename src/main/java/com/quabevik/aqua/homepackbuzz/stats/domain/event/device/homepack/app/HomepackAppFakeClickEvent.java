package com.quabevik.aqua.homepackbuzz.stats.domain.event.device.homepack.app;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.DeviceEvent;

/**
 * A click on a fake icon of a homepack app.
 */
public class HomepackAppFakeClickEvent extends DeviceEvent {
	private static final long serialVersionUID = 1L;
	
	/**
	 * A marker type: only its class tells this event apart.
	 */
	public HomepackAppFakeClickEvent() {
	}
}
