/*
 * Public label strings, each unmasked once at class load by this class's own five-key XOR routine.
 * They are initialized in declaration order, starting with LABEL_G.
 */
package com.appdynamics.ee.agent.proxy;

public final class ProxyLabels
{
	public static final String LABEL_G = decode("");
	public static final String LABEL_A = decode("");
	public static final String LABEL_B = decode("");
	public static final String LABEL_C = decode("");
	public static final String LABEL_D = decode("");
	public static final String LABEL_E = decode("");
	public static final String LABEL_F = decode("");

	// Decodes a string masked with a repeating five-value XOR key.
	private static String decode(String masked)
	{
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 101;
					break;
				case 1:
					key = 95;
					break;
				case 2:
					key = 103;
					break;
				case 3:
					key = 60;
					break;
				default:
					key = 67;
					break;
			}
			// The character at position i is XORed with the key chosen by i % 5, and applying
			// decode twice returns the original text.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
