/*
 * Reacts to service property changes by driving one ThreadMonitor. One value of the mode key stops
 * the monitor, and any other new mode value starts it. Two other keys set its sleep time.
 * lastValue remembers the last mode value, so a repeated notification with the same mode does not
 * start the monitor again. Keys and messages are static strings built at class load.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServicePropertyHandler implements ServicePropertyListener
{
	private static final Logger log;

	public static final String CONFIG_KEY_MODE;
	public static final String CONFIG_KEY_LEVEL;
	public static final String CONFIG_KEY_INTERVAL;

	/**
	 * Last mode value seen. It is null until the first mode change, so the first non-stop mode
	 * always starts the monitor.
	 */
	private String lastValue;
	private ThreadMonitor target = new ThreadMonitor();
	/**
	 * Passed to start, and used in place of the serviceName argument of servicePropertyChanged,
	 * which is ignored.
	 */
	private String serviceName;

	public ServicePropertyHandler(final String serviceName) {
		super();
		this.serviceName = serviceName;
	}

	public void servicePropertyChanged(final String serviceName, final String key, final String value) {
    	// Values that StringUtils.isEmpty reports as empty are dropped before any key is compared.
    	if (StringUtils.isEmpty(value)) {
    		return;
    	}
    	else {
    		System.out.println(ServicePropertyHandler.strings[1]+key+ServicePropertyHandler.strings[2]+value);
    	}
        // key must be non-null, because equals is called on it.
        if (key.equals(ServicePropertyHandler.CONFIG_KEY_MODE)) {
            // The stop value is stored too, so a later switch back to a running mode counts as a
            // change and starts the monitor again.
            if (value.equals(ServicePropertyHandler.strings[0])) {
            	System.out.println(ServicePropertyHandler.strings[4]);
            	lastValue = value;
            	target.setRunning(false);
            	return;
            }
            // Modes A then A start the monitor once, while A, stop, A start it twice.
            if (!value.equals(lastValue)) {
            	lastValue = value;
            	System.out.println(ServicePropertyHandler.strings[6]);
            	ServicePropertyHandler.log.info((ServicePropertyHandler.strings[6]));
            	target.setRunning(true);
            	target.start(this.serviceName);
            }
        }
        // The three key checks are independent ifs, so a key equal to more than one constant
        // triggers each matching branch.
        if (key.equals(ServicePropertyHandler.CONFIG_KEY_LEVEL)) {
        	System.out.println(ServicePropertyHandler.strings[5]+value);
        	ServicePropertyHandler.log.info((ServicePropertyHandler.strings[3]+value+""));
        	target.setSleepMillis(StringUtils.split(value));
        }
        if (key.equals(ServicePropertyHandler.CONFIG_KEY_INTERVAL)) {
        	ServicePropertyHandler.log.info((ServicePropertyHandler.strings[7]+value+""));
        	// A non-numeric value makes Integer.parseInt throw NumberFormatException, which
        	// propagates to whoever delivered the change.
        	target.setSleepMillis(Integer.parseInt((value)));
        }
    }
    
    /** Turns an obfuscated constant into its characters, fixing up single-character values. */
    private static char[] toXorChars(final String xorVal) {
		final char[] chars = xorVal.toCharArray();
		if (chars.length == 1) {
			// Single characters get this extra XOR before xorDecode applies its position-0 key.
			chars[0] ^= '\u0014';
		}
		return chars;
	}

	/** Decodes an obfuscated constant with a five-byte repeating XOR key. */
	private static String xorDecode(final char[] chars) {
		final int length = chars.length;
		// Rewrites the array in place, with the key chosen by i % 5.
		for (int i = 0; i < length; ++i) {
			int value = chars[i];
			switch (i % 5) {
			case 0: {
			    value ^= 66;
				break;
			}
			
			case 1: {
			    value ^= 96;
				break;
			}
			
			case 2: {
			    value ^= 67;
				break;
			}
			
			case 3: {
			    value ^= 14;
			    break;
			}
			
			default: {
			    value ^= 20;
				break;
			}
			}
			chars[i] = (char) value;
		}
		return new String(chars).intern();
	}
    

    private static final String[] strings;
    
    static {
        // The three final CONFIG_KEY fields must each be assigned exactly once here. The message
        // array is published only after all eight entries are filled.
        final String[] values = new String[8];
        CONFIG_KEY_INTERVAL = xorDecode(toXorChars(""));
        CONFIG_KEY_MODE = xorDecode(toXorChars(""));
        CONFIG_KEY_LEVEL = xorDecode(toXorChars(""));
        values[0] = xorDecode(toXorChars(""));
        values[1] = xorDecode(toXorChars(""));
        values[2] = xorDecode(toXorChars(""));
        values[3] = xorDecode(toXorChars(""));
        values[4] = xorDecode(toXorChars(""));
        values[5] = xorDecode(toXorChars(""));
        values[6] = xorDecode(toXorChars(""));
        values[7] = xorDecode(toXorChars(""));
        strings = values;
        log = Logger.getLogger(xorDecode(toXorChars("")));
    }
}
