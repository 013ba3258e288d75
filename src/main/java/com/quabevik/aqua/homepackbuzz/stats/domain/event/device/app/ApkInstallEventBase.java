/*
 * Stores an app install's referrer as an ordered key/value map and converts it to and from a
 * query-string form. The map is persisted in its own table, one row per entry, joined to the event
 * by its id. getRefererString builds the string from the map on each call. setRefererString parses
 * a string and replaces the whole map, so the map is the only stored state.
 */
package com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.MappedSuperclass;

import org.springframework.util.StringUtils;
import org.springframework.web.util.UriUtils;

@MappedSuperclass
public class ApkInstallEventBase extends ApkEventBase implements ApkInstallEvent {
	private static final long serialVersionUID = 1L;
	
	/**
	 * LinkedHashMap keeps insertion order, so getRefererString emits pairs in the order they were
	 * parsed or put.
	 */
	@ElementCollection
    @CollectionTable(
        name="event_install_referrer",
        joinColumns=@JoinColumn(name="event_id")
    )
    @Column(name="_value")
    @MapKeyColumn(name="_key")
	private Map<String, String> referer = new LinkedHashMap<String, String>();
	
	public ApkInstallEventBase() {
	}

	public ApkInstallEventBase(String packageName, String versionCode, String refererString) {
		super(packageName, versionCode);
		setRefererString(refererString);
	}

	public ApkInstallEventBase(String packageName, String versionCode, Map<String, String> referer) {
		super(packageName, versionCode);
		setReferer(referer);
	}
	
	@Override
	public Map<String, String> getReferer() {
		return referer;
	}
	
	@Override
	public void setReferer(Map<String, String> referer) {
		// Stores the caller's map reference as is, so later changes the caller makes to that map
		// show through here.
		this.referer = referer;
	}
	
	@Override
	public String getRefererString() {
		List<String> parts = new ArrayList<String>();
		for (Map.Entry<String, String> entry : getReferer().entrySet()) {
			try {
				String key = entry.getKey();
				String value = entry.getValue();
				// Only the value is percent-encoded; the key is appended raw. For example a value
				// "a&b" becomes "a%26b", so its '&' is not taken as a pair separator when the
				// string is parsed back.
				parts.add(key + "=" + UriUtils.encodeQueryParam(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// Every JVM supports UTF-8, so this wrapper only turns the checked exception into
				// an unchecked one.
				throw new RuntimeException(e);
			}
		}
		// An empty map yields an empty string.
		return StringUtils.collectionToDelimitedString(parts, "&");  
	}
	
	@Override
	public void setRefererString(String refererString) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// The tokenizer trims tokens and drops empty ones, so "a=1&&b=2" still gives exactly two
		// pairs.
		String[] pairs = StringUtils.tokenizeToStringArray(refererString, "&");
		for (String pair : pairs) {
			String[] parts = StringUtils.tokenizeToStringArray(pair, "=");
			// Pairs that do not split into exactly two tokens are dropped without error. For
			// example "flag" gives one token; "a=" also gives one, because the empty value is
			// dropped; "a=b=c" gives three.
			if (parts.length == 2) {
				try {
					// A repeated key keeps its first position in the map but takes the later
					// value.
					map.put(parts[0], UriUtils.decode(parts[1], "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}
		}
		// Replaces the existing map outright rather than merging into it.
		setReferer(map);
	}

}
