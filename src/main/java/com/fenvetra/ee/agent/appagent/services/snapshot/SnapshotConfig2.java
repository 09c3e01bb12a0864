/*
 * Holds process-wide snapshot settings as public static fields. Text keys are produced once, at
 * class initialization, by evaluateTextKey. Alongside them sit fixed limits and volatile tunables
 * that any thread may read or overwrite without locking; volatile makes a write by one thread
 * visible to the others.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

public class SnapshotConfig2 {
	/**
	 * Each text key is computed once when the class initializes. It is interned, so keys with
	 * equal content are the same String object.
	 */
	public static final String textKeyD = evaluateTextKey("");
	public static final String textKeyE = evaluateTextKey("");
	public static final String textKeyF = evaluateTextKey("");
	public static final String textKeyG = evaluateTextKey("");
	public static final String textKeyH = evaluateTextKey("");
	public static final String textKeyI = evaluateTextKey("");
	public static final String textKeyJ = evaluateTextKey("");
	public static final String textKeyK = evaluateTextKey("");
	public static final String textKeyL = evaluateTextKey("");
	public static final String textKeyM = evaluateTextKey("");
	public static final String textKeyN = evaluateTextKey("");
	/**
	 * Evaluates to 120.
	 */
	public static final int timeoutSeconds = 30 * 4;
	public static volatile int defaultCapacity = 2000;
	public static volatile int refreshIntervalMs = 10;
	public static volatile int maxClassesIntroduced = 50;
	public static volatile int initialRetento = 200;
	public static volatile int initialIntervalSeconds = 10;
	/**
	 * The volatile counters and flags in this block carry no logic of their own; whatever reads
	 * them sees the latest value written by any thread.
	 */
	public static volatile int waitIterations = 0;
	public static volatile boolean deferredSnapshot = true;
	public static volatile int fastTrackCount = 0;
	public static volatile int idleIterations = 0;
	public static volatile boolean shutdownState = true;
	public static boolean initialized;
	public static final int waitMs = 500;
	public static volatile boolean active = false;
	public static volatile boolean captureEnabled = true;
	public static volatile int batchSize = 50;
	public static volatile int flushIntervalSeconds = 10;
	public static volatile int maxDepth = 100;
	public static volatile int maxQueueSize = 500;
	public static volatile int retryCount = 3;
	public static volatile int retryLimit = 10;
	public static volatile int droppedCount = 120;
	/**
	 * Computed once at class initialization from droppedCount's starting value: 1000 * 120 =
	 * 120000. Later writes to droppedCount do not change it.
	 */
	public static volatile int failureCount = 1000 * droppedCount;
	public static volatile int slowCallThreshold = 10;

	/**
	 * Declared after the numeric fields, but it does not use them; it depends only on
	 * evaluateTextKey.
	 */
	public static final String textKeyX = evaluateTextKey("");

	// XOR-decodes the given text with a fixed five-value key
	private static String evaluateTextKey(String stringData) {
		// Works on a fresh copy of the chars, so the caller's string is untouched. Each char is
		// XORed with a key value picked by its index mod 5; for example, index 7 gives 7 % 5 = 2
		// and uses 57. Because XOR is its own inverse, running the result through again restores
		// the input.
		char[] dst = stringData.toCharArray();
		for (int _c = 0, m = 0, l = dst.length; _c < l; _c++, m = 0) {
			switch (_c % 5) {
			case 0:
				m = 79;
				break;
			case 1:
				m = 77;
				break;
			case 2:
				m = 57;
				break;
			case 3:
				m = 5;
				break;
			default:
				m = 3;
				break;
			}
			dst[_c] = (char) (dst[_c] ^ m);
		}
		return new String(dst).intern();
	}

}
