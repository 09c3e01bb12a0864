/*
 * Wraps a task so that any Throwable it throws is logged and swallowed instead of escaping to the
 * thread that runs it. When the owner's stats track the task, its start time and CPU time are also
 * captured and recorded.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.logging.AgentLogger;

class LoggingRunnable implements Runnable {
	final SchedulerBase owner;
	AgentLogger logger;
	Runnable task;
	private static final String decodedString = decode("");

	private LoggingRunnable(SchedulerBase owner, AgentLogger logger, Runnable task) {
		this.owner = owner;
		this.logger = logger;
		this.task = task;
	}

	public void run() {
		long t = 0L;
		long cpuTime = 0L;
		// Stats are fetched from the owner on every run, so they may be null or differ between
		// runs; null turns timing off.
		TaskStats stats = this.owner.getStats();
		if(stats != null && stats.isTracked(this.task)) {
			t = stats.startTime();
			cpuTime = stats.startCpuTime();
		}

		try {
			this.task.run();
		} catch (Throwable e) {
			if(null != this.logger) {
				try {
					this.logger.error(decodedString, e);
				} catch (Throwable ignored) {
					// a failing logger must not break the task
				}
			}
		} finally {
			// Timing is recorded only when startTime returned a positive value, which also implies
			// stats was non-null.
			if(t > 0L) {
				stats.record(t, cpuTime, this.task);
			}

		}

	}

	/**
	 * The marker is not used; this constructor simply delegates to the private one.
	 */
	LoggingRunnable(SchedulerBase owner, AgentLogger logger, Runnable task, AccessMarker marker) {
		this(owner, logger, task);
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 114;
					break;
				case 1:
					key = 58;
					break;
				case 2:
					key = 125;
					break;
				case 3:
					key = 10;
					break;
				default:
					key = 78;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
