/*
 * Checks that ApkInstallEventBase converts a referer query string into an ordered map, and a map
 * back into a string that parses to the same values.
 */
package com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ApkInstallEventBaseTest {

	@Test
	public void refererStringIsParsedIntoPairsInOrder() {
		ApkInstallEventBase event = new ApkInstallEventBase("a.b", "1", "b=2&empty=&a=x%20y&bad=1=2&=v&&b=3");
		
		// incomplete and extra-"=" pairs are dropped, values decoded, a repeated key keeps its last value in its first place
		assertEquals(Arrays.asList("b", "a"), Arrays.asList(event.getReferer().keySet().toArray()));
		assertEquals("3", event.getReferer().get("b"));
		assertEquals("x y", event.getReferer().get("a"));
		
		// An empty string clears the map rather than keeping the earlier pairs.
		event.setRefererString("");
		assertEquals(0, event.getReferer().size());
	}
	
	@Test
	public void refererStringEncodesValuesOnly() {
		Map<String, String> referer = new LinkedHashMap<String, String>();
		referer.put("utm_source", "a b&c=d");
		referer.put("k y", "v");
		ApkInstallEventBase event = new ApkInstallEventBase("a.b", "1", referer);
		
		// A space becomes %20 rather than +, and & and = are escaped so the value stays one pair,
		// while the key "k y" is written as it stands.
		assertEquals("utm_source=a%20b%26c%3Dd&k y=v", event.getRefererString());
		assertEquals("a b&c=d", new ApkInstallEventBase("a.b", "1", event.getRefererString()).getReferer().get("utm_source"));
	}
}
