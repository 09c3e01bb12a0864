/*
 * Tracks pending asynchronous calls, keyed by CallKey, and transaction contexts joined by threads,
 * each with the start time in milliseconds. The onTransaction* callbacks add and remove entries
 * and count completions. A task scheduled in the constructor calls run, which hands entries older
 * than the configured timeouts to the expiry handler. run itself removes nothing from the maps;
 * entries leave only through removeCall and removeThread. Both timeouts are in seconds and are
 * updated live through the property listener registered in the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.javaspecific.KeyIterator;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * <p>
 * This class caches start times of pending calls and threads and expires them after a timeout.
 * </p>
 */
public class TransactionStateCache implements StateCache {
	private static final Logger logger;
	/**
	 * Keys are the correlation contexts passed to recordCall, which therefore act as CallKeys.
	 */
	private final CacheMap<CallKey, CallState> callStates = new CacheMap<>();

	private final CacheMap<TransactionContext2, ComponentId> threadStartTimes;
	private static final int defaultCallTimeoutSeconds = 60;
	private static final int defaultThreadTimeoutSeconds = 60;
	public static final String callTimeoutProperty;
	public static final String threadTimeoutProperty;
	public static final int defaultCallTimeout = 30;
	public static final int defaultThreadTimeout = 300;
	/**
	 * Held in seconds; run multiplies by 1000 to compare against ages in milliseconds.
	 */
	private Counter callTimeout;
	private Counter threadTimeout;
	private final TransactionMonitorApiImpl expiryHandler;
	private final IConfigManager configManager;
	private static final String[] strings;

	public TransactionStateCache(TransactionMonitorApiImpl expiryHandler, IConfigManager configManager, Scheduler scheduler, int callTimeoutSeconds, int threadTimeoutSeconds) {
		// Takes the agent context from the global transaction monitor.
		this(expiryHandler, configManager, scheduler, callTimeoutSeconds, threadTimeoutSeconds, TransactionMonitorService.getTransactionMonitor());
	}

	public TransactionStateCache(TransactionMonitorApiImpl expiryHandler, IConfigManager configManager, Scheduler scheduler, int callTimeoutSeconds, int threadTimeoutSeconds, AgentContext agentContext) {
		this.expiryHandler = expiryHandler;
		this.configManager = configManager;
		this.callTimeout = new CounterState(callTimeoutSeconds);
		this.threadTimeout = new CounterState(threadTimeoutSeconds);
		// Subscribes to both timeout properties under the group strings[4] and schedules run every
		// 60 seconds. With a 30-second call timeout, an expired call can therefore wait up to
		// about 90 seconds before it is handled.
		this.configManager.registerConfigPropertyChangeListener(strings[4], new String[]{ callTimeoutProperty, threadTimeoutProperty }, this);
		scheduler.schedule(this, 60L, 60L, AgentTimeUnit.SECONDS);
		this.threadStartTimes = new ConcurrentStringMap<>(10000, strings[4], strings[3], agentContext);
	}

	public void clearState() {
		// Leaves completedCount as it is; clear() also resets it.
		this.callStates.clear();
		this.threadStartTimes.clear();
	}

	public void onShutdown() {
	}

	void recordNamedCall(String callKey, AsyncCorrelationContext asyncCorrelationContext, boolean removeUponAnyThreadCompletion, boolean sendEmptyErrorOnTimeout) {
		// Same as recordCall but also stores the call name in the state.
		this.callStates.put(asyncCorrelationContext, new CallState(this, asyncCorrelationContext, removeUponAnyThreadCompletion, sendEmptyErrorOnTimeout, TimeUtil.currentTimeMillis(), callKey));
	}

	void recordCall(AsyncCorrelationContext asyncCorrelationContext, boolean removeUponAnyThreadCompletion, boolean sendEmptyErrorOnTimeout) {
		this.callStates.put(asyncCorrelationContext, new CallState(this, asyncCorrelationContext, removeUponAnyThreadCompletion, sendEmptyErrorOnTimeout, TimeUtil.currentTimeMillis()));
	}

	void removeCall(CallKey key) {
		this.callStates.remove(key);
	}

	void renameCall(String oldCallKey, String newCallKey) {
		// A TransactionExitPointConfig built from the old name serves as the lookup key. The same
		// object is then reloaded with the new name and reused as the new key. Nothing happens
		// when no state exists under the old name.
		TransactionExitPointConfig oldKey = new TransactionExitPointConfig(oldCallKey, false);
		CallState callState = this.callStates.remove(oldKey);
		if (callState != null) {
			TransactionExitPointConfig newKey = oldKey;
			newKey.load(newCallKey, false);
			this.callStates.put(newKey, callState);
		}
	}

	void recordThread(TransactionContext2 txContext) {
		// ComponentId wraps the start time that run reads back through getValue.
		this.threadStartTimes.put(txContext, new ComponentId(TimeUtil.currentTimeMillis()));
	}

	void removeThread(TransactionContext2 txContext) {
		this.threadStartTimes.remove(txContext);
	}

	public void run() {
		// Read once, so a change during a pass does not affect that pass. When set, each loop
		// stops after its first key, whether or not that key had expired.
		boolean alternateFlow = TransactionMonitor.alternateFlow;
		if (!this.configManager.getIConfigChannel().isInitializedAndAgentEnabled()) {
			return;
		}

		try {
			long now = TimeUtil.currentTimeMillis();
			if (this.threadStartTimes.size() > 0) {
				KeyIterator iterator = this.threadStartTimes.keyIterator();
				while (iterator.hasNext()) {
					final TransactionContext2 txContext = (TransactionContext2) iterator.next();
					final ComponentId componentId = this.threadStartTimes.get(txContext);
					// Example: with a thread timeout of 300, a thread entry expires once it is
					// older than 300000 ms.
					if ((componentId != null) && (now - componentId.getValue() > this.threadTimeout.get() * 1000)) {
						this.expiryHandler.finishTransaction(txContext);
						logger.warn(strings[2] + txContext.getDebugInfo());
					}if (alternateFlow) {
						break;
					}
				}
			}

			if (this.callStates.size() > 0) {
				KeyIterator iterator = this.callStates.keyIterator();
				while (iterator.hasNext()) {
					final CallKey key = (CallKey) iterator.next();
					final CallState state = this.callStates.get(key);
					if ((state != null) && (now - state.startTime > this.callTimeout.get() * 1000)) {
						// Calls tracked with removeUponAnyThreadCompletion are ended normally; the
						// others are finished with an error.
						if (state.removeUponAnyThreadCompletion) {
							this.expiryHandler.endTransaction(key, state.context);
							if (alternateFlow) {
								this.expiryHandler.finishTransactionWithError(key, state.context, null, null);
							}
						} else {
							this.expiryHandler.finishTransactionWithError(key, state.context, null, null);
						}
						logger.warn(strings[1] + state);
					}if (alternateFlow)
						break;
				}
			}
		}
		catch (Throwable t) {
			logger.error(strings[0], t);
		}
	}

	/** transactions which finished or ended since the last clear */
	private final java.util.concurrent.atomic.AtomicInteger completedCount = new java.util.concurrent.atomic.AtomicInteger();

	/** Apply a timeout property. */
	public void setProperty(String name, String value) {
		// Null names or values are ignored; other input is parsed the same way as a configuration
		// change.
		if (name != null && value != null) {
			servicePropertyChanged(null, name, value);
		}
	}

	/** @return the number of transactions with a pending call */
	public int getActiveCount() {
		// Counts pending calls only; tracked threads are not included.
		return this.callStates.size();
	}

	public int getCompletedCount() {
		return this.completedCount.get();
	}

	public void clear() {
		clearState();
		this.completedCount.set(0);
	}

	/**
	 * A transaction started: track its call. A started transaction which times
	 * out ends with an error when {@code sendEmptyErrorOnTimeout}.
	 */
	public void onTransactionStart(AsyncCorrelationContext context, boolean async, boolean sendEmptyErrorOnTimeout) {
		if (context != null) {
			// removeUponAnyThreadCompletion is the negation of sendEmptyErrorOnTimeout. When run
			// sees the call expire, true ends the transaction normally and false finishes it with
			// an error.
			recordCall(context, !sendEmptyErrorOnTimeout, sendEmptyErrorOnTimeout);
		}
	}

	/** A transaction was resumed from the correlation {@code header}: track the call under that name. */
	public void onTransactionResume(String header, AsyncCorrelationContext context, boolean async, boolean sendEmptyErrorOnTimeout) {
		if (context != null) {
			recordNamedCall(header, context, !sendEmptyErrorOnTimeout, sendEmptyErrorOnTimeout);
		}
	}

	/** The current thread joined a transaction: track the thread. */
	public void onTransactionJoin(TransactionContext2 transaction) {
		if (transaction != null) {
			recordThread(transaction);
		}
	}

	/** A transaction was finished (possibly by expiry). */
	public void onTransactionFinish(TransactionContext2 transaction) {
		if (transaction == null) {
			return;
		}
		removeThread(transaction);
		// The call entry is keyed by the transaction's correlation context, so removing that
		// context drops its pending call too.
		AsyncCorrelationContext context = transaction.getCorrelationContext();
		if (context != null) {
			removeCall(context);
		}
		this.completedCount.incrementAndGet();
	}

	/** The transaction of the call {@code key} ended. */
	public void onTransactionEnd(CallKey key) {
		if (key != null) {
			removeCall(key);
		}
		// Counted even when the key is null.
		this.completedCount.incrementAndGet();
	}

	/** The transaction of {@code context} was released without ending: stop tracking it. */
	public void onTransactionEnd(AsyncCorrelationContext context) {
		if (context != null) {
			removeCall(context);
		}
	}

	public int getCallTimeout() {
		return this.callTimeout.get();
	}

	public int getThreadTimeout() {
		return this.threadTimeout.get();
	}

	public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
		// Example: "45" for the call property sets a 45-second timeout, so calls expire after
		// 45000 ms. Values that parse below zero are ignored.
		logger.info(strings[5] + propertyName + strings[6] + propertyValue);
		int value = StringUtils.getInt(propertyValue);
		if (value >= 0) {
			if (propertyName.equals(callTimeoutProperty)) {
				this.callTimeout.set(value);
				// Without alternateFlow, a call-timeout change returns here and never reaches the
				// thread check.
				if (!TransactionMonitor.alternateFlow) {
					return;
				}
			}
			if (propertyName.equals(threadTimeoutProperty))
				this.threadTimeout.set(value);
		}
	}

	private static char[] toKeyChars(String value) {
		// Only a one-character input gets an extra XOR with 0x10 before xorDecode.
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x10;
		}
		return chars;
	}

	private static String xorDecode(char[] encoded) {
		// Decodes in place: each char is XORed with the key for its index modulo 5, from the cycle
		// 16, 15, 35, 93, 16.
		int length = encoded.length;
		char[] chars = encoded;
		for (int i = 0; length > i; i++) {
			char c = chars[i];
			int key;
			switch (i % 5) {
			case 0:
				key = 16;
				break;
			case 1:
				key = 15;
				break;
			case 2:
				key = 35;
				break;
			case 3:
				key = 93;
				break;
			default:
				key = 16;
			}
			chars[i] = (char)(c ^ key);
		}
		return new String(chars).intern();
	}

	static
	{
		// Builds both property names, the seven message and group strings, and the logger name
		// through toKeyChars and then xorDecode.
		String[] values = new String[7];

		threadTimeoutProperty = xorDecode(toKeyChars(""));
		callTimeoutProperty = xorDecode(toKeyChars(""));
		values[0] = xorDecode(toKeyChars(""));
		values[1] = xorDecode(toKeyChars(""));
		values[2] = xorDecode(toKeyChars(""));
		values[3] = xorDecode(toKeyChars(""));
		values[4] = xorDecode(toKeyChars(""));
		values[5] = xorDecode(toKeyChars(""));
		values[6] = xorDecode(toKeyChars(""));
		strings = values;
		logger = Logger.getLogger(xorDecode(toKeyChars("")));
	}
}
