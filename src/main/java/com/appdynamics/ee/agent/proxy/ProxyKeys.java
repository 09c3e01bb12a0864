/*
 * Public string constants, unmasked once at class load by a five-key XOR routine private to this
 * class. Declaration order, not the letter suffix, sets the order in which they are initialized.
 */
package com.appdynamics.ee.agent.proxy;

public final class ProxyKeys
{
	public static final String KEY_E = decode("");
	public static final String KEY_B = decode("");
	public static final String KEY_C = decode("");
	public static final String KEY_D = decode("");
	public static final String KEY_F = decode("");
	public static final String KEY_A = decode("");

	// Decodes a string masked with a repeating five-value XOR key.
	private static String decode(String masked)
	{
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 127;
					break;
				case 1:
					key = 100;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 82;
					break;
				default:
					key = 10;
					break;
			}
			// XOR is its own inverse, so running a result through decode again restores the masked
			// input.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
