/*
 * Checks that EventsSerializedForm groups events sharing country, language, user and device, and
 * that the form survives Java serialization and then a Jackson JSON round trip. deserialize must
 * give every event back with its own fields. Events are matched by homepack id, so the order of
 * groups and events does not matter.
 */
package com.quabevik.aqua.homepackbuzz.stats.domain.event.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.Event;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app.HomepackApkInstallEvent;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.homepack.HomepackDownloadEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class EventsSerializedFormTest {

	/**
	 * Builds an event whose package name, version, referer, homepack id and date all derive from
	 * id. For example, id 3 gives "p3", "v3", "n=3", 3 and 3000 ms after the epoch, so every field
	 * can be matched after the round trip.
	 */
	private static HomepackApkInstallEvent event(long id, String country, String language, Long userId, String deviceId) {
		HomepackApkInstallEvent event = new HomepackApkInstallEvent("p" + id, "v" + id, "n=" + id, id);
		event.setCountry(country);
		event.setLanguage(new Locale(language));
		event.setUserId(userId);
		event.setDeviceId(deviceId);
		event.setDate(new Date(1000L * id));
		return event;
	}

	@Test
	public void groupsByCountryLanguageUserAndDeviceAndGivesEventsBackWithTheirOwnFields() throws Exception {
		List<Event> events = new ArrayList<Event>(Arrays.asList(
				event(1, "JP", "ja", 7L, "d1"), event(2, "JP", "ja", 7L, "d1"),
				event(3, "KR", "ja", 7L, "d1"), event(4, "JP", "ko", 7L, "d1"),
				event(5, "JP", "ja", 8L, "d1"), event(6, "JP", "ja", 7L, "d2"), event(7, "JP", "ja", null, null)));
		((HomepackApkInstallEvent) events.get(1)).getDeviceInfo().put("model", "m");
		HomepackDownloadEvent download = new HomepackDownloadEvent();
		download.setCountry("JP");
		events.add(download);

		EventsSerializedForm form = EventsSerializedForm.serialize(events);
		List<Integer> groupSizes = new ArrayList<Integer>();
		for (EventsSerializedForm.Item item : form.getItems())
			groupSizes.add(item.getIndividualParts().size());
		Collections.sort(groupSizes);
		// Events 1 and 2 match on all four keys and make the group of 2. Events 3 to 6 each differ
		// in exactly one key, and event 7 has a null user and device. The download event, with
		// only a country set, is its own group: seven groups in all.
		assertEquals(Arrays.asList(1, 1, 1, 1, 1, 1, 2), groupSizes);

		// the form is Serializable with all it holds
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Java serialization runs first and JSON second, so the form must hold up through both
		// before deserialize sees it.
		new ObjectOutputStream(bytes).writeObject(form);
		form = (EventsSerializedForm) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		ObjectMapper mapper = new ObjectMapper();
		EventsSerializedForm received = mapper.readValue(mapper.writeValueAsString(form), EventsSerializedForm.class);
		Map<Long, HomepackApkInstallEvent> byId = new HashMap<Long, HomepackApkInstallEvent>();
		int downloads = 0;
		for (Event event : EventsSerializedForm.deserialize(received)) {
			if (event instanceof HomepackDownloadEvent) {
				downloads++;
				assertEquals("JP", event.getCountry());
			} else {
				byId.put(((HomepackApkInstallEvent) event).getHomepackId(), (HomepackApkInstallEvent) event);
			}
		}
		assertEquals(1, downloads);
		assertEquals(7, byId.size());
		// The first seven entries are the install events; the download event added last is checked
		// by the count above.
		for (Event sent : events.subList(0, 7)) {
			HomepackApkInstallEvent expected = (HomepackApkInstallEvent) sent;
			HomepackApkInstallEvent event = byId.get(expected.getHomepackId());
			assertEquals(expected.getPackageName(), event.getPackageName());
			assertEquals(expected.getVersionCode(), event.getVersionCode());
			assertEquals(expected.getReferer(), event.getReferer());
			assertEquals(expected.getDate(), event.getDate());
			assertEquals(expected.getCountry(), event.getCountry());
			assertEquals(expected.getLanguage(), event.getLanguage());
			assertEquals(expected.getUserId(), event.getUserId());
			assertEquals(expected.getDeviceId(), event.getDeviceId());
		}
		// events 1 and 2 are one group, whose device info is merged
		assertTrue("m".equals(byId.get(1L).getDeviceInfo().get("model")) && byId.get(1L).getDeviceInfo() == byId.get(2L).getDeviceInfo());
	}
}
