/*
 * Holds a public static enabled flag and a private logger whose name is set up once, when the
 * class loads.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.util.org.apache.log4j.Logger;

public class ProxyLogConfig
{
	private static final Logger logger;
	/**
	 * Starts as false and is never assigned inside this class.
	 */
	public static boolean enabled;

	static {
		// Decodes the XOR-masked logger name.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 108;
					break;
				case 1:
					key = 41;
					break;
				case 2:
					key = 20;
					break;
				case 3:
					key = 64;
					break;
				default:
					key = 67;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		logger = Logger.getLogger(new String(chars).intern());
	}
}
