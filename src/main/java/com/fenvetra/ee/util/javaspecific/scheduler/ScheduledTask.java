/*
 * A SchedulerBase that fronts a ScheduledExecutor, forwarding accept checks, limits, finish
 * notifications and logger changes to it. It keeps a SchedulerMonitor alive only while a non-null
 * logger is set. Its task stats come from a replaceable StatsProvider.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.EventContext;

class ScheduledTask extends SchedulerBase implements EventContext {
	private ScheduledExecutor delegate;
	private SchedulerMonitor monitor;
	/**
	 * Volatile so that a provider set from one thread is seen by getStats on task threads.
	 */
	private volatile StatsProvider provider;
	private static final String decodedString = decode("");

	ScheduledTask(ScheduledExecutor delegate, AgentLogger logger) {
		super(delegate, logger);
		this.delegate = delegate;
		// The logger reaches the delegate here, but no monitor is created; a monitor is created
		// only through setLogger.
		this.delegate.setLogger(logger);
	}

	public boolean accepts(JavaSpecificHook invocation) {
		return delegate.accepts(invocation);
	}

	/**
	 * Synchronized so that concurrent calls cannot create or stop the monitor twice. Passing the
	 * current logger does nothing. Replacing one non-null logger with another keeps the existing
	 * monitor, which was built with the old logger.
	 */
	public synchronized void setLogger(AgentLogger logger) {
		if(this.logger != logger) {
			this.logger = logger;
			if(this.logger != null) {
				if(this.monitor == null) {
					this.monitor = new SchedulerMonitor(this, logger);
				}
			} else if(this.monitor != null) {
				this.monitor.stop();
				this.monitor = null;
			}

			if(this.delegate != null) {
				this.delegate.setLogger(logger);
			}
		}

	}

	public void startLogging() {
		if(this.logger != null) {
			try {
				// Logging happens only when the inherited executor is a ScheduledExecutor; any
				// failure is logged rather than thrown.
				if(this.executor instanceof ScheduledExecutor) {
					ScheduledExecutor dispatcher = (ScheduledExecutor)this.executor;
					this.logger.info(String.format(decodedString, new Object[]{this.toString()}));
					dispatcher.logStatus(this.logger);
				}
			} catch (Throwable e) {
				this.logger.error(e.toString(), e);
			}
		}

	}

	public ScheduledExecutor getDelegate() {
		return this.delegate;
	}

	public void setLimit(int limit) {
		if(this.delegate != null) {
			this.delegate.setLimit(limit);
		}

	}

	public void notifyFinished() {
		if(this.delegate != null) {
			this.delegate.notifyFinished();
		}

	}

	public void setProvider(StatsProvider provider) {
		this.provider = provider;
	}

	@Override
	protected TaskStats getStats() {
		// Returns null when no provider is set, which makes LoggingRunnable skip timing.
		return this.provider != null?this.provider.getStats():null;
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 64;
					break;
				case 1:
					key = 2;
					break;
				case 2:
					key = 80;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 117;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
