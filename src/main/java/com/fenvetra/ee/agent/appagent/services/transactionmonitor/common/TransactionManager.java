/*
 * Runs transactions that the application opens and closes by explicit calls. Start and resume
 * create or look up a TransactionContext2, bind it to the thread, register it with the demarcator
 * sink under string keys, and record it in the ExpiringEntryCache delegate. The end and finish
 * paths look the context up by key, close its marker stack, notify the monitor, unregister it,
 * mark it inactive and drop it from the delegate. pendingAliases remembers keys whose start
 * failed, so later calls for them log at info and clear the key. Two thread-local stores carry
 * per-thread state between calls: the saved snapshot exit call, and a flag that turns property and
 * detail calls into no-ops.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.snapshot.HotspotSnapshotController;
import com.fenvetra.ee.agent.appagent.services.snapshot.HotspotSnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.agent.util.ContextHelper;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

@Deprecated
public class TransactionManager implements ErrorProcessor {

	/**
	 * The logger name comes from the same decoding helpers as the message table below.
	 */
	private static final Logger log = Logger
			.getLogger(xorDecode(toXorChars("")));

	/**
	 * One marker instance is shared by every context created here and is pushed onto each
	 * context's marker stack.
	 */
	private static final ExitCallMarker asyncMarker = ExitCallMarkerFactory
			.create();

	/**
	 * Keys whose start or resume failed. startTransaction stores entryPoint under itself, and
	 * resumeTransaction stores entryPoint under transactionID. The end paths remove a key when its
	 * end call arrives. The constructor reads strings[7] and strings[8]; they are already filled
	 * because static initializers finish before any instance is built.
	 */
	private final CacheMap<String, String> pendingAliases = new ConcurrentStringMap<>(
			5000, strings[7], strings[8]);

	/**
	 * Holds the snapshot exit call that was current when startCustomAsyncTransaction ran on this
	 * thread. setExitDetail updates it, reportError(String, Throwable) removes it and reset purges
	 * it. It is static, so all instances share it.
	 */
	private static final ThreadLocalStore<SnapshotExitCall> exitCalls = new ThreadLocalStore<SnapshotExitCall>();

	/**
	 * Receives this instance at construction, so it can call back into the manager.
	 */
	private final ExpiringEntryCache delegate;

	/**
	 * Set to true when startCustomAsyncTransaction skips a key still listed in pendingAliases, and
	 * reset to false after a successful custom start. While it is true, setExitDetail and the
	 * snapshot property methods return false.
	 */
	private final ThreadLocalStore<Boolean> suppressedFlag = new ThreadLocalFlag();

	/**
	 * Static counter that resumeTransaction increments when AFastMethodInterceptor.countingEnabled
	 * is set. Several methods copy it at entry. A nonzero copy changes what an async begin and an
	 * async resume do, limits property and error copying to the first item, and adds an info log
	 * in finishTransaction.
	 */
	public static int nestingDepth = 0;
	public static int flowMode;

	/**
	 * Builds the delegate from a configuration property map.
	 */
	public TransactionManager(IConfigManager configManager, Scheduler scheduler, Map<String, String> configProps) {
		delegate = new ExpiringEntryCache(this, configManager, scheduler, configProps);
	}
	
	/**
	 * Builds the delegate with an explicit entry limit and cycle length.
	 */
	public TransactionManager(IConfigManager configManager, Scheduler scheduler, int maxEntries, int cycleSeconds) {
		delegate = new ExpiringEntryCache(this, configManager, scheduler, maxEntries, cycleSeconds);
	}
	
	public int getActiveCount() {
		return delegate.getEntryTimeout();
	}
	
	public int getCompletedCount() {
		return delegate.getContextTimeout();
	}
	
	/**
	 * Clears the delegate's entries, then the aliases, then both thread-local stores. Each purge
	 * catches its own ReflectionAccessException, so a failed exitCalls purge does not stop
	 * suppressedFlag from being purged. Exceptions flagged as expected are not logged.
	 */
	public void reset() {
		delegate.clearAll();
		pendingAliases.clear();
		try {
			exitCalls.purge();
		} catch (ReflectionAccessException e) {
			if (!e.isExpected()) {
				log.warn(strings[29], e);
			}
		}
		ExitCalls.clearSnapshotCalls();
		try {
			suppressedFlag.purge();
		} catch (ReflectionAccessException e) {
			if (!e.isExpected()) {
				log.warn(strings[30], e);
			}
		}
	}
	
	public void shutdown() {

	}

	/**
	 * Same as the four-argument startTransaction with snapshot capture enabled.
	 */
	public String beginTransaction(String entryPoint, String transactionID, boolean asyncTransaction) {
		return startTransaction(entryPoint, transactionID, asyncTransaction, true);
	}
	
	/**
	 * Adds the call to the monitor's call registry. If no monitor exists yet, nothing happens.
	 */
	public void startTransaction(String identifier, CallType callType, String callName) {
		TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
		if (monitor != null) {
			monitor.getCallRegistry().register(identifier, callType, callName);
		}
	}

	/**
	 * Returns entryPoint as the handle that later end calls must pass, or null when no context
	 * could be created. The last argument sets whether the context captures snapshots.
	 */
	public String startTransaction(String entryPoint, String transactionID, boolean asyncTransaction, boolean bool) {
		
		// Ends any context already registered under this key, so that one key never points to two
		// live contexts.
		TransactionContext2 existingEntry = TransactionMonitorService.getDemarcatorSink().findTransaction(entryPoint);
		if (existingEntry != null) {
			log.info(strings[19]);
			endTransaction(entryPoint, asyncTransaction);
		}
		
		TransactionContext2 trans = ExitCalls.createPojoTransaction(entryPoint, true);
		if(trans == null) {
			// Only names with this prefix are remembered, so a later end call for them logs at
			// info instead of as an unknown key.
			if (entryPoint.startsWith(strings[20])) {
				pendingAliases.put(entryPoint, entryPoint);
				log.info(strings[22]);
			} else {
				log.warn(strings[21] + entryPoint + "");
			}			
			return null;
		}
		trans.setCaptureEnabled(bool);
		
		// A synchronous context is always bound to this thread and marked started. An async one
		// gets a time tracker and is bound only when nestingDepth is nonzero.
		if(asyncTransaction) {
			trans.setTimeTracker(new TimeTracker(trans));
			trans.setAsync(true);
			if(nestingDepth!=0) {
				TransactionMonitorService.getTransactionMonitor().bindToThread(trans);
				TransactionMonitorService.getTransactionMonitor().markStarted(trans);
			}
		} else {
			TransactionMonitorService.getTransactionMonitor().bindToThread(trans);
			TransactionMonitorService.getTransactionMonitor().markStarted(trans);
		}
		
		trans.getMarkerStack().push(asyncMarker);
		
		// Registering under both keys lets an end call find the context by either transactionID or
		// entryPoint.
		TransactionMonitorService.getDemarcatorSink().register(trans, transactionID);
		TransactionMonitorService.getDemarcatorSink().register(trans, entryPoint);
		TransactionMonitorService.getTransactionMonitor().setCallGraphRoot(trans,
				com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor.EMPTY_ROOT);
		
		// Async contexts are also tracked by the monitor's async tracker; the end paths untrack
		// them when their async flag is true.
		if (asyncTransaction) {
			TransactionMonitorService.getTransactionMonitor().getAsyncTracker().track(
					trans);
		}
		
		if(HotspotSnapshotController.hotspotEnabled)
		    HotspotSnapshotManager.capture(trans);
		
		// The final true records this entry as created by a begin call; resumeTransaction passes
		// false.
		delegate.addEntry(entryPoint, entryPoint, asyncTransaction, true);
		
		return entryPoint;
	}

	/**
	 * Copies nestingDepth before the increment at the end, so this call sees the old value. With
	 * counting on, a first async resume sees 0 and skips markStarted, then raises the counter to
	 * 1. A second async resume sees 1 and does mark its context started.
	 */
	public String resumeTransaction(String entryPoint, String transactionID, boolean asyncTransaction) {
		int depth = nestingDepth;
		
		// A context already registered under transactionID is ended quietly before the new one
		// replaces it.
		TransactionContext2 existingContext = TransactionMonitorService.getDemarcatorSink().findTransaction(transactionID);
		if (existingContext != null) {
			log.info(strings[16]);
			endTransactionQuiet(transactionID, asyncTransaction);
		}
		
		BusinessTransaction2 bt = ExitCalls.findOrCreateEntryPoint(entryPoint);
		if (bt == null) {
			// Remembers the ID, so a later end call for it clears the alias instead of warning.
			pendingAliases.put(transactionID, entryPoint);
			log.warn(strings[15] + entryPoint + strings[18] + transactionID + strings[14]);
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug(strings[17] + bt + "");
		}
		// Starting the transaction through the monitor makes its context current on this thread,
		// and the next line relies on that to fetch the new context.
		TransactionMonitorService.getTransactionMonitor().beginTransaction(bt);
		
		TransactionContext2 trans = TransactionMonitorService
				.getTransactionMonitor().getCurrentTransaction();
		
		trans.getMarkerStack().push(asyncMarker);
		
		// Unlike startTransaction, the context is registered only under transactionID, which is
		// also the value returned.
		TransactionMonitorService.getDemarcatorSink().register(trans, transactionID);
		TransactionMonitorService.getTransactionMonitor().setCallGraphRoot(trans,
				com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor.EMPTY_ROOT);
		
		// An async resume is unbound from this thread right away, so the thread can go on with
		// other work. It is marked started only when the copied depth is nonzero.
		if (asyncTransaction) {
			trans.setAsync(true);
			TransactionMonitorService.getTransactionMonitor().getAsyncTracker().track(
					trans);
			TransactionMonitorService.getTransactionMonitor().unbindFromThread();
			if(depth!=0)
			    TransactionMonitorService.getTransactionMonitor().markStarted(trans);
		} else {			
			TransactionMonitorService.getTransactionMonitor().markStarted(trans);
		}
		
		if(HotspotSnapshotController.hotspotEnabled)
		    HotspotSnapshotManager.capture(trans);
		
		delegate.addEntry(entryPoint, transactionID, asyncTransaction, false);
		
		if(AFastMethodInterceptor.countingEnabled)
			nestingDepth++;
		
		return transactionID;
	}

	/**
	 * Opens a child context for an async exit call made from the context registered as
	 * transactionName. Returns false when that parent is missing or no child could be created.
	 */
	public boolean startCustomAsyncTransaction(String transactionName, String exitCallName, Map<String, String> snapshotData) {
		
        TransactionContext2 existingEntry = TransactionMonitorService.getDemarcatorSink().findTransaction(transactionName);

        // When the parent is missing but its start was recorded as failed, the thread is marked
        // suppressed, so the later detail and property calls for this async unit do nothing.
        if (existingEntry == null) {
            if (pendingAliases.get(transactionName) != null) {
                log.info(strings[11]);
                suppressedFlag.set(true);
            } else {
                log.warn(strings[10] + transactionName + strings[0] + strings[12]);
            }
            return false;
        }
        
        // A transaction still current on this thread is finished and unbound through reportError
        // before the child is bound in its place. That step also clears the saved exit call.
        TransactionContext2 activeContext = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
        if (activeContext != null) {
            log.warn(strings[13]);
            reportError((String) null, (Throwable) null);
        }
        
        Candidate existingSnapshot = snapshotOf(existingEntry);
        
        // A parent without a snapshot is only logged; the exit call and child are still created.
        if(existingSnapshot == null) {
        	if(log.isDebugEnabled())
        		log.debug(strings[9]);
        }
        
        // The correlation key names the child context in the demarcator sink. The current snapshot
        // exit call is saved to this thread before the parent's exit call is ended.
        String exitCallKey = ExitCalls.getExitCallCorrelation(existingEntry, exitCallName,
                TransactionExitPointType.CUSTOM_ASYNC);
        
        exitCalls.set(ExitCalls.currentSnapshotCall());
        ExitCalls.endExitCall(existingEntry, 0, TransactionExitPointType.CUSTOM_ASYNC, false);
        
        TransactionContext2 newEntry = ExitCalls.createPojoTransaction(exitCallKey, false);

        TransactionMonitorService.getDemarcatorSink().register(newEntry, exitCallKey);
        
        if (newEntry == null) {
            return false;
        }
        
        newEntry.setExitDetail(exitCallName);
        // Links the child back to its parent by key and by reference. finishTransaction uses the
        // key to pass the child's errors to the parent.
        newEntry.setParentId(transactionName);
        newEntry.setParent(existingEntry);
        
        TransactionMonitorService.getTransactionMonitor().bindToThread(newEntry);
        
        newEntry.getMarkerStack().push(asyncMarker);

        TransactionMonitorService.getTransactionMonitor().setCallGraphRoot(newEntry,
                com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor.EMPTY_ROOT);
        
        addSnapshotProperties(snapshotData);
        suppressedFlag.set(false);
        
        // Tracked in the delegate as a context rather than a keyed entry, so expiry reaches it
        // through expireContext.
        delegate.addContext(newEntry);
        
        return true;
	}

	/**
	 * Returns false when the thread is suppressed, detail is null or no transaction is current.
	 * Otherwise the detail is set on the context and copied onto this thread's saved exit call, if
	 * there is one.
	 */
	public boolean setExitDetail(String detail) {

		if (isSuppressed()) {
			return false;
		}

		if (detail == null) {
			return false;
		}

		TransactionContext2 activeContext = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
		if (activeContext == null) {
			return false;
		}

		activeContext.setExitDetail(detail);

		final SnapshotExitCall exitCall = exitCalls.get();

		if (exitCall != null) {
			exitCall.setDetailString(detail);
		}				
		
		return true;
	}

	private boolean isSuppressed() {
		return suppressedFlag.get();
	}

	/**
	 * A true result means a transaction was current. The property is stored only if that
	 * transaction has a snapshot, and a null value is passed through as given.
	 */
	public boolean addSnapshotProperty(String key, String value) {
		
		if (key == null || isSuppressed()) {
			return false;
		}

		TransactionContext2 activeContext = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
		if (activeContext == null) {
			return false;
		}
		
        Candidate transactionSnapshot = currentSnapshot();
        if (transactionSnapshot != null) {
            transactionSnapshot.addProperty(key, value);
        }
		
		return true;
	}

	/**
	 * Null or empty maps return false. When the copied nestingDepth is nonzero, only the first key
	 * the map yields is stored. As with the single-property method, true does not mean a snapshot
	 * existed.
	 */
	public boolean addSnapshotProperties(Map<String, String> snapshotData) {
		int depth = nestingDepth;
		
		if (snapshotData == null || snapshotData.isEmpty() || isSuppressed()) {
			return false;
		}

		TransactionContext2 context = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
		if (context == null) {
			return false;
		}
		
        Candidate snapshot = currentSnapshot();
        if (snapshot != null) {
	    	for (String key : snapshotData.keySet()) {
	    		snapshot.addProperty(key, snapshotData.get(key));
	    		if(depth!=0)
	    			break;
	    	}
        }
		
		return true;

	}

	/**
	 * Null when no transaction is current or the current context has no snapshot.
	 */
	private Candidate currentSnapshot() {

		TransactionContext2 activeContext = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
		if (activeContext == null) {
			return null;
		}
		
		return snapshotOf(activeContext);
	}
	
	private Candidate snapshotOf(final TransactionContext2 context) {
		
		return context.getSnapshot();
	}
	

	/**
	 * Records the error, if a throwable is given, on both the collector and the current context,
	 * then finishes that context. The finally block unbinds the thread and clears the saved exit
	 * call even if finishing throws. With a null throwable it only finishes, which is how
	 * startCustomAsyncTransaction clears a leftover transaction.
	 */
	public boolean reportError(String errorMessage, Throwable thrown) {

		TransactionContext2 activeContext = TransactionMonitorService
				.getTransactionMonitor().getCurrentTransaction();
		if (activeContext == null) {
			log.info(strings[23]);
			return false;
		}

		if (thrown != null) {
			ErrorInfo errorInfo = ErrorFactory.create(thrown,
					errorMessage);
	
			TransactionMonitorService.getTransactionMonitor().getErrorCollector().collect(errorInfo);
			activeContext.addError(errorInfo);
		}

		try {
			finishTransaction(activeContext);
		} finally {
			TransactionMonitorService.getTransactionMonitor().unbindFromThread();
			exitCalls.remove();
		}

		return true;
	
	}
	

	/**
	 * Sends the error to the collector only; it is not attached to any context.
	 */
	public void report(ErrorInfo errorInfo) {
		if (errorInfo != null) {
			TransactionMonitorService.getTransactionMonitor().getErrorCollector().collect(errorInfo);
		}
	}

	public void reportError(ErrorInfo errorInfo) {
		process(errorInfo);
	}

	/**
	 * Always collects a non-null error. It is attached to the current context only when one exists
	 * on this thread.
	 */
	public void process(ErrorInfo errorInfo) {
		if (errorInfo == null) {
			return;
		}
		TransactionMonitorService.getTransactionMonitor().getErrorCollector().collect(errorInfo);
		TransactionContext2 activeContext = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
		if (activeContext != null) {
			activeContext.addError(errorInfo);
		}
	}

	/**
	 * Locks the context, so it cannot run at the same time as an end call on the same context. An
	 * inactive context is logged and left alone, which makes repeated calls harmless. Unlike the
	 * end paths, this does not release the context, record metrics or unbind the thread.
	 */
	public void finishTransaction(TransactionContext2 trans) {
		
		int depth = nestingDepth;

		synchronized (trans) {

			if (!trans.isActive()) {
				log.info(strings[24]
						+ trans.getTransactionName()
						+ strings[26]);
				return;
			}

			// For a nested context, each error goes to the collector and to the parent's error
			// sink under this context's exit call ID. When the copied depth is nonzero, only the
			// first error is passed on.
			if (trans.getMarkerStack().isNested()) {
				String parentTransaction = trans.getParentId();
				TransactionContext2 pojoParent = TransactionMonitorService
						.getDemarcatorSink().findTransaction(parentTransaction);
				if (pojoParent != null) {
					for (ErrorInfo exInfo : trans.getErrors()) {
						TransactionMonitorService.getTransactionMonitor()
								.getErrorCollector().collect(exInfo);
						String exitCallID = ContextHelper.getExitCallId(trans);
						pojoParent.getMarkerStack().getErrorSink().addError(exInfo, exitCallID);
						if(depth!=0)
							break;
					}
				}
			}

			ThreadContext threadContext = TransactionMonitorService
					.getTransactionMonitor().getThreadContext();

			// The value returned by closeOnThread is used here only in the debug log.
			int errorRate = trans.getMarkerStack().closeOnThread(trans, threadContext);
			TransactionMonitorService.getTransactionMonitor().onTransactionEnd(trans);

			TransactionMonitorService.getTransactionMonitor().completeTransaction(trans);

			TransactionMonitorService.getDemarcatorSink().unregister(trans);
			trans.setActive(false);
			
			delegate.removeContext(trans);

			if (log.isDebugEnabled()) {
				log.debug(strings[28] + trans.getTransactionName()
						+ strings[25] + Thread.currentThread()
						+ strings[27] + errorRate);
			}

			if (depth != 0) {
				log.info(strings[24]
						+ trans.getTransactionName()
						+ strings[26]);
			}
		}
	}

	/**
	 * Ends the context registered under transactionID without attaching an error.
	 */
	public boolean endTransaction(String transactionID, boolean isAsync) {
		return endTransactionWithError(transactionID, isAsync, null, null);
	}

	/**
	 * Looks up the context by the key given at start. An unknown key returns false; if the key is
	 * in pendingAliases it is removed, otherwise it is logged. A context that is already inactive
	 * returns true.
	 */
	public boolean endTransactionWithError(String summary, boolean asyncTransaction, String message, Throwable thrown) {

		TransactionContext2 trans = TransactionMonitorService
				.getDemarcatorSink().findTransaction(summary);
		
		if (trans == null) {
			if (pendingAliases.get(summary) != null) {
				log.info(strings[1]);
				pendingAliases.remove(summary);
			} else {
				log.info(strings[4] + summary
						+ strings[0] + strings[6]);
			}
			return false;
		}

		// The error is built and collected before the lock is taken. It is not added to the
		// context's own error list.
		if (thrown != null) {
			ErrorInfo errorInfo = ErrorFactory.create(thrown, message);
			TransactionMonitorService.getTransactionMonitor().getErrorCollector().collect(errorInfo);	
		}

		synchronized (trans) {
			try {
				if (!trans.isActive()) {
					log.info(strings[5]);
					return true;
				}
				
				AgentContext monitor = TransactionMonitorService
						.getTransactionMonitor();
				
				if (asyncTransaction) {
					TransactionMonitorService.getTransactionMonitor().getAsyncTracker().untrack(
						trans);
				}
				
				BaseTransactionInterceptor.captureSnapshotIfNeeded(trans);

				// A context that has errors but no call graph yet gets the configured error
				// call-graph root, so it still has a root node.
				if (trans.getErrors() != null && !trans.hasCallGraph()) {
					TransactionMonitorService.getTransactionMonitor().setCallGraphRoot(
							trans, trans.getConfig().getErrorCallGraphRoot());
				}

				ThreadContext threadContext = TransactionMonitorService
						.getTransactionMonitor().getThreadContext();
				
				int errorRate;
				// A measured context is closed against the thread context and later recorded in
				// request and snapshot metrics. An unmeasured one is closed directly, its result
				// applied, and its user experience forced to NORMAL.
				if (trans.isMeasured()) {
					errorRate = trans.getMarkerStack().closeOnThread(trans, threadContext);
				} else {
					errorRate = trans.getMarkerStack().close(trans);
					trans.getMarkerStack().applyResult(errorRate);
					trans.setUserExperience(RequestUserExperience.NORMAL);
				}

				TransactionMonitorService.getTransactionMonitor().onTransactionEnd(trans);
				monitor.completeTransaction(trans);

				if (trans.isMeasured()) {
					TransactionMonitorService.getTransactionMonitor().getRequestMetrics()
							.record(errorRate, trans);
					TransactionMonitorService.getTransactionMonitor().getSnapshotMetrics()
							.record(errorRate, trans);
				}

				TransactionMonitorService.getDemarcatorSink().unregister(trans);
				
				trans.setActive(false);

				trans.release();
				
				// Only the entry under the key passed in is removed from the delegate.
				delegate.removeEntry(summary);

				if (log.isDebugEnabled()) {
					log.debug(strings[3]
							+ trans + strings[2] + errorRate);
				}
				
			} finally {
				// Only synchronous ends unbind the thread, because an async context may not be
				// bound to it. The finally block also runs when the inactive check returns early.
				if (!asyncTransaction) {
					TransactionMonitorService.getTransactionMonitor().unbindFromThread();
				}
			}
		}
		return true;
		
	}
	
    /**
     * Takes the same steps as endTransactionWithError without an error. resumeTransaction uses it
     * to clear an earlier context registered under the same ID.
     */
    public boolean endTransactionQuiet(String exitCall, boolean async) {

        TransactionContext2 trans = TransactionMonitorService.getDemarcatorSink().findTransaction(exitCall);
        if (trans == null) {
            if (pendingAliases.get(exitCall) != null) {
                log.info(strings[1]);
                pendingAliases.remove(exitCall);
            } else {
                log.info(strings[4] + exitCall + strings[0]
                        + strings[6]);
            }
            return false;
        }
        synchronized (trans) {
            try {
                if (trans.isActive()) {
                	AgentContext monitor = TransactionMonitorService.getTransactionMonitor();
                	if(async) {
                		TransactionMonitorService.getTransactionMonitor().getAsyncTracker().untrack(trans);
                	}
                    
                    BaseTransactionInterceptor.captureSnapshotIfNeeded(trans);

                    if (trans.getErrors() == null || trans.hasCallGraph()) {

                    } else {
                        TransactionMonitorService.getTransactionMonitor().setCallGraphRoot(trans,
                                trans.getConfig().getErrorCallGraphRoot());
                    }

                    ThreadContext threadContext = TransactionMonitorService.getTransactionMonitor().getThreadContext();
                    int errorRate;
                    if (trans.isMeasured()) {
                        errorRate = trans.getMarkerStack().closeOnThread(trans, threadContext);
                    } else {
                        errorRate = trans.getMarkerStack().close(trans);
                        trans.getMarkerStack().applyResult(errorRate);
                        trans.setUserExperience(RequestUserExperience.NORMAL);
                    }

                    TransactionMonitorService.getTransactionMonitor().onTransactionEnd(trans);

                    monitor.completeTransaction(trans);

                    if (trans.isMeasured()) {
                        TransactionMonitorService.getTransactionMonitor().getRequestMetrics().record(errorRate, trans);
                        TransactionMonitorService.getTransactionMonitor().getSnapshotMetrics().record(errorRate, trans);
                    }

                    TransactionMonitorService.getDemarcatorSink().unregister(trans);
                    trans.setActive(false);

                    trans.release();
                    delegate.removeEntry(exitCall);

                    if (log.isDebugEnabled()) {
                        log.debug(strings[3] + trans + strings[2] + errorRate);
                    }
                } else {
                    log.info(strings[5]);
                    return true;
                }
            } finally {
                if(!async) {
                    TransactionMonitorService.getTransactionMonitor().unbindFromThread();
                }
            }
        }
        return true;
    }

	/**
	 * Ends the entry as synchronous. If no context is registered under the ID, the delegate entry
	 * is dropped anyway so it is not kept.
	 */
	public void expireEntry(String transactionId, String entryPoint) {
		if (!endTransaction(transactionId, false)) {
			delegate.removeEntry(transactionId);
		}
	}

	/**
	 * Same as expireEntry but ends the entry as async: it is untracked and the thread is not
	 * unbound.
	 */
	public void expireFlaggedEntry(String transactionId, String entryPoint) {
		if (!endTransaction(transactionId, true)) {
			delegate.removeEntry(transactionId);
		}
	}

	/**
	 * Only TransactionContext2 instances are finished. The delegate removal runs for every context
	 * type.
	 */
	public void expireContext(com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext context) {
		if (context instanceof TransactionContext2) {
			finishTransaction((TransactionContext2) context);
		}
		delegate.removeContext(context);
	}

	/**
	 * Drops the delegate entry only; the context stays registered and active.
	 */
	public void releaseTransaction(String transactionId) {
		delegate.removeEntry(transactionId);
	}

	/**
	 * Messages for the log calls, referenced by index and decoded once during class
	 * initialization.
	 */
	private static final String[] strings = new String[] {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
	
    /**
     * Returns the string's characters; input of exactly one character gets an extra XOR before
     * decoding.
     */
    private static char[] toXorChars(String original) {
        char[] chars = original.toCharArray();
        if(chars.length == 1)
            chars[0] = (char) (chars[0] ^ 47);
        return chars;
    }

    /**
     * XORs each character in place with one of five keys, picked by its index modulo 5, so the
     * caller's array is changed. The result is interned.
     */
    private static String xorDecode(char[] x) {
        int PRIME = 5;
        char[] y = x;
        for (int i = 0, len = x.length; i < len; i ++) {
            char c = y[i];
            int key;
            switch (i % PRIME) {
                case (0): key = 37; break;
                case (1): key = 26; break;
                case (2): key = 118; break;
                case (3): key = 74; break;
                default: key = 47; break;
            }
            y[i] = (char) (c ^ key);
        }
        return new String(y).intern();
    }

}
