/*
 * Parses ampersand-separated key=value referrer strings into a HashMap, and can expand one value
 * that holds such pairs.
 */
package com.quabevik.homepackutil.android;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferrerUtils {
	
	/**
	 * Pieces without "=" are skipped and text after a second "=" is dropped, so "a=b=c" stores
	 * a→"b"; only values are decoded as UTF-8, a repeated key keeps its last value, and on any
	 * exception the map is returned as filled so far.
	 */
	public static Map<String, String> getMapFromReferrer(String referrer) {
        Map<String, String> referrerMap = new HashMap<String, String>();
        try {
            String[] referrerValues = referrer.split("&");
            String[] pairs = null;
            for (String value : referrerValues) {
                pairs = value.split("=");
                if (pairs.length >= 2) {
                    referrerMap.put(pairs[0], URLDecoder.decode(pairs[1], "UTF-8"));
                }
            }
        } catch (Exception e) {
        }

        return referrerMap;
    }
	
	/**
	 * Writes the nested pairs into the passed map itself, undecoded, replacing any key of the same
	 * name; an absent key leaves the map unchanged.
	 */
	public static Map<String, String> parseReferrerValue(String key, Map<String, String> referrerMap) {
        try {
            String subs = referrerMap.get(key);
            if (subs != null) {
                String[] subValues = subs.split("&");
                String[] pairs = null;
                for (String value : subValues) {
                    pairs = value.split("=");
                    if (pairs.length >= 2) {
                        referrerMap.put(pairs[0], pairs[1]);
                    }
                }
            }
        } catch (Exception e) {
        }
        return referrerMap;
    }
}
