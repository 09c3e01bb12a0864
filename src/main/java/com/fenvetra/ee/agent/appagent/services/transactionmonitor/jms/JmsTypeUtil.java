/*
 * Resolves a name for a class name by testing which entries of JmsConstants.keyNames it contains
 * and caching each result in a static CacheMap. If no entry applies, it falls back to
 * DEFAULT_NAME. It also classifies a subtype string as topic, queue or temporary by exact
 * comparison with constants decoded at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Helper class to interpret JMS messaging type methods
 */
public class JmsTypeUtil {
    static final Logger LOG = Logger.getLogger(xorDecrypt(toXorChars("")));

    public static final String DEFAULT_NAME = xorDecrypt(toXorChars(""));

    /**
     * Static and keyed by the full class name, so one cache is shared by every caller.
     */
    private static CacheMap<String,String> nameCache = new CacheMap<String,String>();

    public static String resolveName(String className) {
        String name = nameCache.get(className);
        // A miss runs lookupName and stores the result, including DEFAULT_NAME, so a class name is
        // looked up again only if its entry leaves the cache.
        if (name == null) {
            name = lookupName(className);
            nameCache.put(className, name);
        }
        if(LOG.isDebugEnabled()) {
            LOG.debug(decodedStrings[1]+ name + decodedStrings[2]+ className);
        }
        return name;
    }

    /**
     * Returns the mapped name for the first key, in keyNames order, that occurs in the class name.
     * When guardFlag is non-zero, a miss on the first key stops the loop. Example: with keys A and
     * B and a class name containing only B, a zero flag gives B's name and a non-zero flag gives
     * DEFAULT_NAME.
     */
    private static String lookupName(String className) {
    	int guardFlag = AbstractExitCall.guardFlag;
        for(String key : JmsConstants.keyNames) {
            if (className.contains(key)) {
            	return JmsConstants.keyNameMap.get(key);
            }
            else if (guardFlag != 0){
            	break;
            }
        }
        return DEFAULT_NAME;
    }

    /**
     * Exact, case-sensitive comparison; a null subType throws NullPointerException, as it also
     * does in isQueue and isTemporary.
     */
    public static boolean isTopic(String subType) {
        return subType.equals(decodedStrings[4]);
    }

    public static boolean isQueue(String subType) {
        return subType.equals(decodedStrings[0]);
    }

    public static boolean isTemporary(String subType) {
        return subType.equals(decodedStrings[3]);
    }

	private static final String[] decodedStrings;
	static {
		String[] tempDecodedStrings = new String[5];
		tempDecodedStrings[0] = xorDecrypt(toXorChars(""));
		tempDecodedStrings[1] = xorDecrypt(toXorChars(""));
		tempDecodedStrings[2] = xorDecrypt(toXorChars(""));
		tempDecodedStrings[3] = xorDecrypt(toXorChars(""));
		tempDecodedStrings[4] = xorDecrypt(toXorChars(""));
		decodedStrings = tempDecodedStrings;
	}

	/**
	 * Only a one-character array gets this extra XOR with 122 before xorDecrypt runs.
	 */
	private static char[] toXorChars(String paramString) {
		char[] toChars = paramString.toCharArray();
		if (toChars.length == 1)
			toChars[0] ^= 122;
		return toChars;
	}

	/**
	 * Each character is XORed in place with a key chosen by its index mod 5, cycling 80, 10, 92,
	 * 75, 122, and the result is interned.
	 */
	private static String xorDecrypt(char[] xorChar) {
		for (int i = 0, j = xorChar.length; i < j; i++) {
			switch (i % 5) {
			case 0:
				xorChar[i] ^= 80;
				break;
			case 1:
				xorChar[i] ^= 10;
				break;
			case 2:
				xorChar[i] ^= 92;
				break;
			case 3:
				xorChar[i] ^= 75;
				break;
			default:
				xorChar[i] ^= 122;
			}
		}
		return new String(xorChar).intern();
	}
}
