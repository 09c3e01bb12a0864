/*
 * Holds two counters, hits and misses, and reports whether either has gone past its configured
 * maximum; shouldCollect feeds the hit counter whenever it declines to collect. The remaining
 * fields are plain settable values, and resetCounters zeroes both counters.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.Counter;

public class RateLimiter implements SnapshotLimiter {
	private boolean enabled;
	private int threshold;
	private int count;
	private int limit;
	private long timestamp;

	private Counter hitCounter;
	private Counter missCounter;
	private int maxHits;
	private int maxMisses;

	private static final String[] _strs = {xorToString("".toCharArray()),
			xorToString("".toCharArray())};

	public RateLimiter(int maxHits, int maxMisses) {
		this.hitCounter = new CounterState();
		this.missCounter = new CounterState();
		this.maxHits = maxHits;
		this.maxMisses = maxMisses;
	}

	/**
	 * Limits are inclusive: with maxHits 5, five hits still pass and the sixth fails. Hits are
	 * checked before misses.
	 */
	public boolean isWithinLimits() {
		if (hitCounter.get() > maxHits) {
			return false;
		} else if (missCounter.get() > maxMisses) {
			return false;
		}
		return true;
	}

	public void resetCounters() {
		hitCounter.reset();
		missCounter.reset();
	}

	public void recordHit() {
		hitCounter.increment();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Collects when the multiplier reaches the threshold: threshold 4 and multiplier 3 records a
	 * hit and returns false, while 4 returns true without recording. The first flag does not
	 * change the result.
	 */
	public boolean shouldCollect(int snapshotMultiplier, boolean first) {
		boolean timelyCollect = (snapshotMultiplier >= threshold);
		if (!timelyCollect) {
			recordHit();
		}
		return timelyCollect;
	}

	public String toString() {
		return _strs[0] + hitCounter + _strs[1] + missCounter + "";
	}

	// decodes the XOR-obfuscated string constants
	private static String xorToString(char[] xorChars) {
		char[] keys = xorChars;
		for (int i = 0, len = xorChars.length; i < len; i++)
			keys[i] = (char) (keys[i] ^ "u6\u001eV1".toCharArray()[i % "u6\u001eV1".toCharArray().length]);
		return new String(keys).intern();
	}
}
