/*
 * Public string constants, each unmasked once when the class loads, plus a one-minute span in
 * milliseconds.
 */
package com.appdynamics.ee.agent.proxy;

public class ProxyConstants
{
        public static final String KEY_B = decode("");
        public static final String KEY_C = decode("");
        public static final String KEY_D = decode("");
        public static final String KEY_E = decode("");
        public static final String KEY_F = decode("");
        public static final String KEY_G = decode("");
        public static final String KEY_H = decode("");
	public static final String KEY_I = decode("");
	/**
	 * The int product 1000 * 60 = 60000 is widened to long on assignment.
	 */
	public static final long ONE_MINUTE_MILLIS = 1000 * 60;

	// Decodes a string masked with a repeating five-value XOR key.
	private static String decode(String masked)
	{
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five characters, so the sixth character uses the same key as
			// the first.
			switch (i % 5) {
				case 0:
					key = 27;
					break;
				case 1:
					key = 79;
					break;
				case 2:
					key = 56;
					break;
				case 3:
					key = 77;
					break;
				default:
					key = 1;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded results share one String instance, so == holds between
		// them.
		return new String(chars).intern();
	}
}
