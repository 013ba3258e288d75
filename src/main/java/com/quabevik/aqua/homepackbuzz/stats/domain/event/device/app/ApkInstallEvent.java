package com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app;

import java.util.Map;

/**
 * An apk install, with the referrer it came with, as a map or as a "k=v&k2=v2" string.
 */
public interface ApkInstallEvent {
	/**
	 * The referrer as key-value pairs, one entry per k=v pair of the string.
	 */
	Map<String, String> getReferer();
	
	void setReferer(Map<String, String> referer);
	
	String getRefererString();
	
	void setRefererString(String refererString);
}
