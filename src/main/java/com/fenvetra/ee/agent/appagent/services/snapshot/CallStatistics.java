/*
 * Counts calls and, per window, their number, total duration and slow calls; record adds to all of
 * these, and shouldFlush compares the window against a CallThresholds and then empties it.
 * callCount is never reset, so it counts every call since construction, while the window fields
 * hold only what was recorded since the last shouldFlush.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.util.org.apache.log4j.Logger;

public class CallStatistics {

    private static final Logger logger;

    private long callCount;
    private int windowCount;
    private int windowSum;
    private int windowSlow;
    private long startedAt;

    private static final String[] _strs = {xorToString(toXorChars("")), xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")), xorToString(toXorChars(""))};

    static {
        logger = Logger.getLogger(xorToString(toXorChars("")));
    }

    public CallStatistics(long startedAt) {
        this.startedAt = startedAt;
    }

    public long getCallCount() {
        return callCount;
    }

    public int getWindowCount() {
        return windowCount;
    }

    public int getWindowSum() {
        return windowSum;
    }

    public int getWindowSlow() {
        return windowSlow;
    }

    /**
     * Adds one call; duration is summed into an int, and slow decides only whether windowSlow
     * grows.
     */
    public void record(int duration, boolean slow) {
        callCount++;
        windowCount++;
        windowSum += duration;
        if (slow) {
            windowSlow++;
        }
    }

    public boolean shouldFlush(CallThresholds limits) {

        if (logger.isDebugEnabled()) {
            logger.debug(_strs[2] + startedAt);
            logger.debug(_strs[4] + limits.getMaxAverageDuration() + _strs[3] + limits.getMaxSlowCalls());
        }

        try {
            // Average uses integer division, guarded against an empty window: sum 250 over 3 calls
            // gives 83, which triggers when the limit is 80. The slow-call check runs only when
            // the average check fails.
            if (windowCount > 0 && (windowSum / windowCount) > limits.getMaxAverageDuration()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(_strs[1] + windowSum + _strs[0] + limits.getMaxAverageDuration());
                }
                return true;
            } else if (windowSlow > limits.getMaxSlowCalls()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(_strs[5] + windowSlow + _strs[0] + limits.getMaxSlowCalls());
                }
                return true;
            }

            return false;
        } finally {
            windowCount = 0;
            windowSum = 0;
            windowSlow = 0;
        }
    }

	// decodes the XOR-obfuscated string constants
	private static char[] toXorChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 1)
			chars[0] ^= (char) 0x4d;
		return chars;
	}

	private static String xorToString(char[] xorChars) {
		char[] keys = xorChars;
		for (int i = 0, len = xorChars.length; i < len; i++)
			keys[i] = (char) (keys[i] ^ "Q\u001b+mM".toCharArray()[i % "Q\u001b+mM".toCharArray().length]);
		return new String(keys).intern();
	}
}
