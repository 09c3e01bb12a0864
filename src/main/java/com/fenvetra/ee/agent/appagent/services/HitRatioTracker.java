/*
 * Keeps a flag, a hit counter and a total counter for each int key, and judges whether a key's
 * smoothed hit ratio reaches one half. Every public accessor first calls the inherited
 * isFlaggedCheck and, when it fails, does nothing or returns a sentinel (-1, -0.1 or false). Slots
 * in the three arrays start null and are created on first use under a lock on their own array.
 * reset nulls them again, so later calls start from fresh zero counters.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class HitRatioTracker extends IndexedTracker
{
    private static final Logger log;
    /**
     * Matches the 50 that computeRatio adds to the total.
     */
    public static final short SMOOTHING_CONSTANT = 50;
    public final AtomicBoolean[] flags;
    public final AtomicInteger[] hitCounters;
    public final AtomicInteger[] totalCounters;
    public static final int INVALID_VALUE = -1;
    /**
     * computeRatio returns this for keys that fail the check, and since it is below 0.5,
     * isOverThreshold returns false for them.
     */
    public static final double INVALID_RATIO = -0.1;
    /**
     * Matches the literal 0.5 compared in isOverThreshold.
     */
    private static final double THRESHOLD = 0.5;
    private static final String strings;
    
    HitRatioTracker() {
    	// Each array has 5001 slots, all null until a slot is first used.
    	this.flags = new AtomicBoolean[5001];
        this.hitCounters = new AtomicInteger[5001];
        this.totalCounters = new AtomicInteger[5001];
    }
    
    public short capacity() {
        return 5000;
    }
    
    public boolean isOverThreshold(final int key) {
        final double computeRatio = this.computeRatio(key);
        // log4j's getLevel returns only a level set directly on this logger, so the message is
        // built only when this exact logger is set to TRACE, not when TRACE is inherited.
        if (HitRatioTracker.log.getLevel() == Level.TRACE) {
            HitRatioTracker.log.trace(HitRatioTracker.strings + key + "" + computeRatio + "");
        }
        return computeRatio >= 0.5;
    }
    
    private double computeRatio(final int key) {
        if (!super.isFlaggedCheck(key)) {
            return -0.1;
        }
        final int hits = this.hitCounterAt(key).get();
        // Adding 50 to the total avoids division by zero and keeps ratios low while samples are
        // few: 30 hits over 10 totals gives 30/60 = 0.5, which is over the threshold, while 10
        // hits over 0 totals gives 0.2. The two counters are read one after the other, not as one
        // atomic pair.
        return (double) hits / (this.totalCounterAt(key).get() + 50);
    }
    
    public int getHitCount(final int key) {
        if (!super.isFlaggedCheck(key)) {
            return -1;
        }
        return this.hitCounterAt(key).get();
    }
    
    public int getTotalCount(final int key) {
        if (!super.isFlaggedCheck(key)) {
            return -1;
        }
        return this.totalCounterAt(key).get();
    }
    
    public boolean isFlagged(final int key) {
        if (!super.isFlaggedCheck(key)) {
            return false;
        }
        return this.flagAt(key).get();
    }
    
    public void setFlag(final int key) {
        if (!super.isFlaggedCheck(key)) {
            return;
        }
        this.flagAt(key).set(true);
    }
    
    public void recordHit(final int key) {
        if (!super.isFlaggedCheck(key)) {
            return;
        }
        this.hitCounterAt(key).incrementAndGet();
    }
    
    public void recordTotal(final int key) {
        if (!super.isFlaggedCheck(key)) {
            return;
        }
        this.totalCounterAt(key).incrementAndGet();
    }
    
    private AtomicBoolean flagAt(final int key) {
        // The slot is checked, the array is locked, and the slot is checked again, so threads
        // racing on a first use create only one AtomicBoolean and share it. The two counter
        // getters below follow the same pattern.
        if (this.flags[key] == null) {
            synchronized (this.flags) {
                if (this.flags[key] == null) {
                    this.flags[key] = new AtomicBoolean();
                }
            }
        }
        return this.flags[key];
    }
    
    private AtomicInteger hitCounterAt(final int key) {
        if (this.hitCounters[key] == null) {
            synchronized (this.hitCounters) {
                if (this.hitCounters[key] == null) {
                    this.hitCounters[key] = new AtomicInteger(0);
                }
            }
        }
        return this.hitCounters[key];
    }
    
    private AtomicInteger totalCounterAt(final int key) {
        if (this.totalCounters[key] == null) {
            synchronized (this.totalCounters) {
                if (this.totalCounters[key] == null) {
                    this.totalCounters[key] = new AtomicInteger(0);
                }
            }
        }
        return this.totalCounters[key];
    }
    
    public void reset() {
        this.clearSlots();
    }
    
    private void clearSlots() {
        // When ExecutionDispatcher.depth is nonzero, the loop breaks after clearing slot 0.
        // Otherwise it nulls slots 0 through 4999.
        final boolean abort = ExecutionDispatcher.depth != 0;
        int i = 0;
        
        while (i < 5000) {
            this.flags[i] = null;
            this.hitCounters[i] = null;
            this.totalCounters[i] = null;
            ++i;
            if (abort) {
                break;
            }
        }
    }
    
	public void onShutdown() {
    }

    static {
        // The logger and the trace-message prefix are built once at class load.
        log = Logger.getLogger(xorDecode(toXorChars("")));
        strings = xorDecode(toXorChars(""));
    }
    
    /** Turns an obfuscated constant into its characters, fixing up single-character values. */
    private static char[] toXorChars(String xorVal) {
		char[] chars = xorVal.toCharArray();
		// A one-character input is XORed with 't' here and then with 'n' at position 0 in
		// xorDecode, so its net key differs from the key used for longer inputs.
		if (chars.length == 1) {
			chars[0] ^= 't';
		}
		return chars;
	}

	/** Decodes an obfuscated constant with a five-byte repeating XOR key. */
	private static String xorDecode(char[] chars) {
		int length = chars.length;
		char[] array = chars;
		int i = 0;
		while (length > i) {
			char c = array[i];
			int value;
			// The array is changed in place, and each character's key is picked by its index
			// modulo 5.
			switch (i % 5) {
			case 0:
				value = c;
				value ^= 'n';
				array[i] = (char) value;
				i++;
				continue;
			case 1:
				value = c;
				value ^= 20;
				array[i] = (char) value;
				i++;
				continue;
			case 2:
				value = c;
				value ^= 'Q';
				array[i] = (char) value;
				i++;
				continue;
			case 3:
				value = c;
				value ^= '+';
				array[i] = (char) value;
				i++;
				continue;
			default:
				value = c;
				value ^= 't';
				array[i] = (char) value;
				i++;
			}
		}
		return new String(array).intern();
	}

}
