/*
 * Reads string values from web-service objects by reflectively calling no-arg methods named
 * PRIMARY_FIELD and SECONDARY_FIELD. A null object or an expected reflection failure yields "",
 * and unexpected failures are logged at warn together with the object involved.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

/**
 * Common reflection routines needed by web service entry points and other classes.
 */
public class WebServiceReflector {
	
	private static final Logger LOG = Logger.getLogger(decode(toChars("")));

	/**
	 * Names of no-arg methods that are called by reflection; public so that other classes in this
	 * package can use the same names.
	 */
	public static final String SECONDARY_FIELD;
	public static final String PRIMARY_FIELD;
	
	private static final String[] STRINGS;
	
	static {
		String[] tmp = new String[2];
		SECONDARY_FIELD = decode(toChars(""));
		PRIMARY_FIELD = decode(toChars(""));
		tmp[0] = decode(toChars(""));
		tmp[1] = decode(toChars(""));
		STRINGS = tmp;
	}
	
	/**
	 * Calls the PRIMARY_FIELD method on objAxis1 and passes its result to getValueString; an
	 * expected ReflectionException2 is ignored, and an unexpected one is logged with the object.
	 */
	public static String applyValue(Object objAxis1) {
		try {
		    getValueString(ReflectionHelper.invokeNoArgMethod(
		            objAxis1, PRIMARY_FIELD));
		} catch (ReflectionException2 e) {
			// Only unexpected failures are logged
			if (!e.isExpected()) {
				LOG.warn(STRINGS[0] + objAxis1, e);
			}
		}
		return "";
	}
	
	/**
	 * Null input gives "". The SECONDARY_FIELD result is cast to String without a check, so a
	 * method returning null passes null through rather than "".
	 */
	public static String getValueString(Object obj) {
	    if (obj == null) {
	        return "";
	    }
	    try {
            String value = (String) ReflectionHelper.invokeNoArgMethod(obj, SECONDARY_FIELD);
            return value;
        } catch (ReflectionException2 e) {
            // Only unexpected failures are logged
            if (!e.isExpected()) {
                LOG.warn(STRINGS[1] + obj, e);
            }
        }
        return "";
	}

	/**
	 * A one-character input gets its character XORed with 0x43 before decode.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		// short strings get an extra mask on the first character
		if (chars.length == 1) {
			chars[0] ^= 0x43;
		}
		return chars;
	}

	/**
	 * Keys cycle by index mod 5 through 71, 124, 93, 41 and 67; index 6 gives 6 % 5 = 1 and key
	 * 124.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 71;
					break;
				case 1:
					key = 124;
					break;
				case 2:
					key = 93;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 67;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
