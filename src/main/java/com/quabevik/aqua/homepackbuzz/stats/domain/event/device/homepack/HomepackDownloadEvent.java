/*
 * Marks a homepack download as a device event; it adds no fields, so all its data comes from
 * DeviceEvent and Event.
 */
package com.quabevik.aqua.homepackbuzz.stats.domain.event.device.homepack;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.DeviceEvent;

/**
 * A homepack downloaded to the device.
 */
public class HomepackDownloadEvent extends DeviceEvent {
	private static final long serialVersionUID = 1L;
	
	public HomepackDownloadEvent() {
	}
}
