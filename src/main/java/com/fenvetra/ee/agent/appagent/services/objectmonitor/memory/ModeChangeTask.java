/*
 * Hook whose run method, when MonitorContext.enabled is set, logs an info line and then applies
 * fixed cache limits through CacheLimits. run uses the owner context only to get a logger.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CacheLimits;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

class ModeChangeTask implements JavaSpecificHook {
	final MonitorContext target;
	private final MonitorContext owner;
	private static final String[] messages = {decode(""), decode("")};

	public ModeChangeTask(MonitorContext target, MonitorContext owner) {
		this.target = target;
		this.owner = owner;
	}

	public void run() {
		try {
			// enabled is read each time run executes, not when the task is built.
			if (MonitorContext.enabled) {
				MonitorContext.getLogger(owner).info(messages[0]);
				CacheLimits.getInstance().setLimits(null, Integer.valueOf(2), Integer.valueOf(2), false);
			}
		} catch (Throwable t) {
			// Catching Throwable stops a failure in setLimits or in the info log from leaving run;
			// the failure is logged through the owner's logger instead.
			MonitorContext.getLogger(owner).error(messages[1], t);
		}
	}

	// XORs every character with a rotating five-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		// The key depends on position mod 5. For example, index 0 uses 36, and index 8 uses 54.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 36;
					break;
				case 1:
					key = 119;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 54;
					break;
				default:
					key = 24;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
