/*
 * Keeps four shared counters and a few volatile settings as static state, so every caller in the
 * agent uses the same instances. The static block builds each counter once with a fixed size:
 * default 10, short 15, medium 10 and tiny 5. Each next*Value method returns that counter's get()
 * result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.Counter;

public class CounterPool {

	private static Counter defaultCounter;
	private static Counter shortCounter;
	private static Counter mediumCounter;
	private static Counter tinyCounter;

	public static final String NEWLINE = "\n";
	public static final String scrambledSecond;
	public static final String scrambledFirst;
	/**
	 * Read only once, when the static block builds defaultCounter; changing it later does not
	 * resize that counter.
	 */
	public static volatile int defaultSize;
	public static final int shortLimit = 15;
	public static final int mediumLimit = 10;
	public static final int tinyLimit = 5;
	public static final int largeLimit = 50;

	public static volatile boolean enabled;
	public static volatile int threshold;

	static {
		scrambledFirst = decryptString("".toCharArray());
		scrambledSecond = decryptString("".toCharArray());
	}

	static { 
		defaultSize = 10;
		enabled = false;
		threshold = 10;
		defaultCounter = new CounterState(defaultSize);
		shortCounter = new CounterState(shortLimit);
		mediumCounter = new CounterState(mediumLimit);
		tinyCounter = new CounterState(tinyLimit);
	}
	
	public static int nextDefaultValue() {
		// Delegates straight to the counter; what get() returns comes from CounterState, not from
		// this class.
		return defaultCounter.get();
	}
	
	public static int nextShortValue() {
		return shortCounter.get();
	}
	
	public static int nextMediumValue() {
		return mediumCounter.get();
	}
	
	public static int nextTinyValue() {
		return tinyCounter.get();
	}

	/* XOR-decodes an obfuscated constant with a repeating five-value key */
	private static String decryptString(final char[] chars) {
		// The key cycles with the index, so index 7 gives 7 % 5 = 2, which uses key 20. The array
		// passed in is changed in place.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 71;
				break;
			case 1:
				key = 40;
				break;
			case 2:
				key = 20;
				break;
			case 3:
				key = 73;
				break;
			default:
				key = 46;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned, so equal results share one String instance.
		return new String(chars).intern();
	}
}
