/*
 * Keeps a process-wide millisecond clock in lastTick, refreshed by a ClockTickHook scheduled every
 * 3 milliseconds, so callers can read a recent time without calling System.currentTimeMillis
 * themselves. start and stop are synchronized on the class and guard the single scheduled task;
 * readers go through the volatile field without locking.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

public class HotspotClock {

    private static final Logger logger;

    /**
     * Volatile so values written by the scheduler thread are seen by reader threads.
     */
    private static volatile long lastTick;

    private static ScheduledTask scheduled;

    private static final String[] _strs = {xorToString(toXorChars("")),
            xorToString(toXorChars(""))};

    static {
        logger = Logger.getLogger(xorToString(toXorChars("")));
        // Seeded at class load so reads before start still return a real time.
        lastTick = System.currentTimeMillis();
    }

    public static synchronized void start() {
        // Cancels any earlier schedule first, so repeated start calls leave only one task ticking.
        stop();
        scheduled = AgentConfiguration.getScheduler().scheduleAtFixedRate(new ClockTickHook(),0L,3L,AgentTimeUnit.MILLISECONDS);
        logger.info(_strs[1]);
    }

    public static synchronized void stop() {
        if (scheduled != null && !scheduled.isDone()) {
            // false lets a tick already running finish instead of interrupting it.
            scheduled.cancel(false);
            scheduled = null;
            logger.info(_strs[0]);
        }
    }

    public static long getLastTick() {
        return lastTick;
    }

    public static synchronized boolean isRunning() {
        return scheduled != null;
    }

    /* package-private */
    static long setLastTick(final long currentTimeMillis) {
        lastTick = currentTimeMillis;
        return currentTimeMillis;
    }

    /* package-private */
    static long currentTick() {
        return lastTick;
    }

	// decodes the XOR-obfuscated string constants
	private static char[] toXorChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 1)
			chars[0] ^= (char) 0x46;
		return chars;
	}

	private static String xorToString(char[] xorChars) {
		char[] keys = xorChars;
		for (int i = 0, len = xorChars.length; i < len; i++)
			keys[i] = (char) (keys[i] ^ "*9}TF".toCharArray()[i % "*9}TF".toCharArray().length]);
		return new String(keys).intern();
	}
}
