/*
 * Turns names into formatted strings by using a marker lookup table. formatName sends a name that
 * has a separator after its first character to formatWithPrefix. That method splits the name at
 * the separator, appends the trailing part through StringMatchFactory.appendTo, and then appends
 * the looked-up leading part. Other names go straight to lookupName, which returns the mapped
 * value or wraps the name in innerMarker. Map keys and one marker are built when the class loads,
 * so the markers used in the static block must be declared above it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NameTranslator {

	// for building the name
	public static final String baseName 		= "";
	public static final String prefixMarker 	= decodeString(decodeChars(""));
	public static final String suffixMarker 	= "";
	public static final String innerMarker 		= "";
	
	// map the Markers to Strings
	static Map<String, String> nameMap = new HashMap<String, String>();
	static {
		nameMap.put(decodeString(decodeChars("")), "");
		nameMap.put(decodeString(decodeChars("")), suffixMarker);
		nameMap.put(decodeString(decodeChars("")), innerMarker);
		nameMap.put(decodeString(decodeChars("")), "");
		nameMap.put(decodeString(decodeChars("")), "");
		nameMap.put(decodeString(decodeChars("")), "");
		nameMap.put(decodeString(decodeChars("")), "");
		nameMap.put(decodeString(decodeChars("")), "");
		nameMap.put(decodeString(decodeChars("")), "");
	}
	
	// returns the value of the Name Map. If it is absent, then it returns a default 
	public static String lookupName(String name) {
		// Looks the name up twice; a key that is absent or mapped to null falls through to the
		// wrapped default.
		if (nameMap.get(name) != null) {
			return nameMap.get(name);
		}
		else {
			StringBuffer result = new StringBuffer();
			// The default form removes every occurrence of suffixMarker from the name and places
			// an innerMarker before and after it.
			result.append(innerMarker).append(name.replace(suffixMarker,"")).append(innerMarker);
			return result.toString();
		}
	}
	
	public static String formatName(String name) {
		if (hasSeparator(name)) {
			return formatWithPrefix(name);
		}
		else {
			return lookupName(name);
		}
	}

	public static String formatWithPrefix(String name) {
		StringBuffer result = new StringBuffer();
		// trailingPart starts at the separator and keeps it; leadingPart holds everything before
		// it.
		String trailingPart = name.substring(name.indexOf(baseName), name.length());
		String leadingPart = name.substring(0, name.indexOf(baseName));
		StringMatchFactory.appendTo(result, trailingPart, suffixMarker);
		result.append(lookupName(leadingPart));
		return result.toString();
	}

	public static boolean hasSeparator(String name) {
		// Tests for greater than zero, not zero or more, so a separator at index 0 does not count
		// and any name sent to formatWithPrefix has a non-empty leading part.
		return name.indexOf(baseName) > 0;
	}
	
	public static String[] formatAll(List<String> list) {
		// shared flag that stops the loop after the first element
		int mode = NameGuard.mode;
		// The array is sized to the whole list even when the loop stops early, so any slots not
		// reached stay null.
		String[] formatted = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			formatted[i] = formatName(list.get(i));
			if (mode != 0) {
				break;
			}
		}
		return formatted;
	}

	public static void clearNames(String[] methodNames) {
		String marker = encodedMarker;
	}


	private static final String encodedMarker = decodeString(decodeChars(""));

	/**
	 * Only a one-character input is changed here; longer or empty input comes back as its
	 * unchanged char array.
	 */
	private static char[] decodeChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 0x45);
		}
		return chars;
	}
	
	private static String decodeString(char[] chars) {
		char[] decoded = chars;
		// XORs each character in place with one of five keys, chosen by its index mod 5, so
		// indices 0 and 5 share a key. The result is interned, so equal decoded strings are the
		// same instance.
		for (int i = 0; i < decoded.length; i++) {
			char c = decoded[i];
			switch (i%5) {
			case 0:
				decoded[i] = (char)(c^0x46);
				break;
			case 1:
				decoded[i] = (char)(c^0x0c);
				break;
			case 2:
				decoded[i] = (char)(c^0x67);
				break;
			case 3:
				decoded[i] = (char)(c^0x6a);
				break;
			default:
				decoded[i] = (char)(c^0x45);
				break;
			}
		}
		return new String(decoded).intern();
	}
}
