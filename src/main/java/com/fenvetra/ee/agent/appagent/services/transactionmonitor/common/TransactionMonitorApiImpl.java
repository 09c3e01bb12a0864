/*
 * Tracks monitored transactions that callers start, resume, join and end explicitly, each
 * identified by a call key or a correlation header. Every start path builds or resolves a
 * TransactionContext2, binds it to the calling thread through the AgentContext, stores it in the
 * ContextStore and tells the TransactionStateCache. The end paths look the same key up, complete
 * the transaction while holding its lock, remove it and tell the cache again. Keys whose calls
 * could not be tracked are kept in pendingKeys so later end or join calls recognise them, and a
 * per-thread suppression flag then turns detail and property calls into no-ops. Starting or
 * resuming on a key that still has a live transaction ends that transaction first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiagnosticSampler;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransactionMonitorApiImpl implements TransactionMonitorApi {

    /**
     * Shared by every instance; its category name is read from the string table in the static
     * block.
     */
    private static final Logger logger;
    /**
     * Marker placed on the exit-call state of every transaction this class starts, resumes or
     * joins, so all of them share one instance.
     */
    private static final ExitCallMarker defaultRecord;
    /**
     * Keys of calls that were seen but not tracked. The value is the correlation header when there
     * was one, and an empty marker for untracked contexts. endTransaction and
     * endTransactionWithError remove the entry; joinTransaction only reads it.
     */
    private final com.fenvetra.ee.util.javaspecific.CacheMap<CallKey, String> pendingKeys;
    /**
     * Per-thread flag. joinTransaction sets it when the key is pending and clears it after a
     * successful join; setDetail, addProperty and addProperties check it first.
     */
    private final com.fenvetra.ee.agent.util.ThreadLocalStore<Boolean> suppressionFlag = new BooleanThreadLocalStore();
    /**
     * Built with a reference back to this object, so the cache can end timed-out calls through the
     * two callback methods at the end of the class.
     */
    private final TransactionStateCache reporter;
    /**
     * Static, so it is shared across instances: the exit call being recorded on each thread.
     * setDetail copies the detail into it, and reportError removes it.
     */
    private static final com.fenvetra.ee.agent.util.ThreadLocalStore<SnapshotExitCall> currentExitCall;
    /**
     * Maps call keys and correlation contexts to live transactions. Entries are removed only when
     * a transaction completes.
     */
    private final ContextStore transactionStore;
    private final AgentContext monitorContext;
    private final NameResolver exitCallLookup;
    private final DiagnosticSampler correlator;
    /**
     * Indexed table used for setting keys, log text and the component and header prefixes that
     * later code compares against. Every index used below must exist in it.
     */
    private static final String[] encodedStrings;

    static {
        // Must be filled before logger and the other statics, because the constructors and every
        // method read entries from it by index.
        encodedStrings = new String[] {
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode("")),
                decode(encode(""))
        };
        logger = Logger.getLogger(decode(encode("")));
        defaultRecord = ExitCallMarkerFactory.create();
        currentExitCall = new com.fenvetra.ee.agent.util.ThreadLocalStore<>();
    }

    public TransactionMonitorApiImpl(IConfigManager manager, com.fenvetra.ee.util.spi.Scheduler scheduler, Map<String, String> settings, ContextStore store) {
        // Reads two settings named by the first two table entries. The values 30 and 300 are
        // passed to StringUtil.toInt as the defaults for the two limits given to the state cache.
        this(manager, scheduler, com.fenvetra.ee.util.string.StringUtil.toInt(settings.get(encodedStrings[0]), 30),
                com.fenvetra.ee.util.string.StringUtil.toInt(settings.get(encodedStrings[1]), 300), store);
    }

    public TransactionMonitorApiImpl(IConfigManager manager, com.fenvetra.ee.util.spi.Scheduler scheduler, int firstLimit, int secondLimit, ContextStore store) {
        // Passes this to the cache before the other fields are set, so the cache must not call
        // back during construction.
        this.reporter = new TransactionStateCache(this, manager, scheduler, firstLimit, secondLimit);
        this.pendingKeys = new com.fenvetra.ee.agent.util.ConcurrentStringMap<>(4, 2000, encodedStrings[18], encodedStrings[17]);
        this.transactionStore = store;
        // The agent context is taken from the global service here. The next constructor takes it
        // as a parameter instead, along with the resolver and the sampler.
        this.monitorContext = TransactionMonitorService.getTransactionMonitor();
        this.exitCallLookup = new CorrelationHeaderBuilder2();
        this.correlator = this.monitorContext.getDiagnosticSampler();
    }

    public TransactionMonitorApiImpl(IConfigManager manager, com.fenvetra.ee.util.spi.Scheduler scheduler, int firstLimit, int secondLimit, AgentContext context, ContextStore store, NameResolver lookup, DiagnosticSampler sampler) {
        this.reporter = new TransactionStateCache(this, manager, scheduler, firstLimit, secondLimit, context);
        this.pendingKeys = new com.fenvetra.ee.agent.util.ConcurrentStringMap<>(4, 2000, encodedStrings[18], encodedStrings[17], context);
        this.transactionStore = store;
        this.monitorContext = context;
        this.exitCallLookup = lookup;
        this.correlator = sampler;
    }

    public void configure(String name, String value) {
        // Each setting goes straight to the state cache; this class keeps no settings of its own.
        this.reporter.setProperty(name, value);
    }

    public boolean endTransaction(CallKey key, boolean async) {
        // Returns false in two cases: when the key has no live transaction, or when the key is
        // pending. A pending key is only dropped, while a key that was never seen is also logged.
        TransactionContext2 transaction = this.transactionStore.get(key);
        if (transaction == null) {
            if (this.pendingKeys.remove(key) == null) {
                logger.info(encodedStrings[44] + key + encodedStrings[6] + encodedStrings[42]);
            }

            return false;
        } else {
            // Locking on the transaction stops two threads that end the same transaction from both
            // completing it. The second thread finds isActive false and only logs, yet still gets
            // true.
            synchronized (transaction) {
                try {
                    if (transaction.isActive()) {
                        if (async) {
                            // For an async end, the transaction is first attached to this thread
                            // so that the thread context read next belongs to it.
                            this.monitorContext.attachToCurrentThread(transaction);
                        }

                        ThreadContext threadContext = this.monitorContext.getThreadContext();
                        // The exit-call state must complete before snapshot capture and error
                        // reporting. Its int result appears only in the debug log.
                        int result = transaction.getExitCallState().complete(transaction, threadContext);
                        BaseTransactionInterceptor.captureSnapshotIfNeeded(transaction);
                        // Errors are reported here only if they have not already been reported, so
                        // a transaction whose errors went out earlier does not send them twice.
                        if (transaction.getErrors() != null && !transaction.isErrorReported()) {
                            this.monitorContext.reportErrors(transaction, transaction.getBusinessTransaction().getId());
                        }

                        TransactionMonitor.onTransactionComplete(transaction);
                        this.monitorContext.onTransactionEnd(transaction);
                        List exitCalls = transaction.getExitCalls();
                        // Only the last exit call is checked. Its list is registered when it is a
                        // JMS call and its component id contains the table marker.
                        if (exitCalls != null && exitCalls.size() != 0) {
                            ComponentEntry last = (ComponentEntry) exitCalls.get(exitCalls.size() - 1);
                            String componentId = last.getComponentId();
                            TransactionExitPointType type = last.getExitPointType();
                            if (componentId.contains(encodedStrings[41]) && type == TransactionExitPointType.JMS) {
                                this.monitorContext.getExitCallRegistry().registerExitCalls(componentId, exitCalls, type);
                            }
                        }

                        // Removed from the store before it is marked inactive. Both happen under
                        // the lock, so no other thread can see the transaction as inactive while
                        // it is still stored.
                        this.transactionStore.remove(transaction);
                        transaction.setActive(false);
                        this.reporter.onTransactionEnd(key);
                        if (logger.isDebugEnabled()) {
                            logger.debug(encodedStrings[46] + transaction + encodedStrings[7] + result);
                        }

                        // For async transactions with pending async work, the async settings are
                        // logged at debug level. This is only logged and changes no state.
                        if (transaction.isAsync()) {
                            AsyncCorrelationContext context = transaction.getCorrelationContext();
                            if (context != null && context.isAsyncEnabled()
                                    && this.monitorContext.getAsyncTracker().getPendingCount(context) > 0L
                                    && logger.isDebugEnabled()) {
                                AsyncTransactionConfig config = context.getAsyncConfig();
                                if (config != null) {
                                    logger.debug(String.format(encodedStrings[45], transaction.getBusinessTransaction().getName(), config));
                                }
                            }
                        }
                    } else {
                        logger.info(encodedStrings[43]);
                    }
                } finally {
                    // A synchronous caller always leaves the thread without a current transaction,
                    // even if completion throws. An async caller keeps the binding.
                    if (!async) {
                        this.monitorContext.clearCurrentTransaction();
                    }

                }
            }

            return true;
        }
    }

    public int getRunningCount() {
        // Both counts come from the state cache, not from the ContextStore.
        return this.reporter.getActiveCount();
    }

    public int getFinishedCount() {
        return this.reporter.getCompletedCount();
    }

    public void reset() {
        // Clears every piece of shared state in turn. A failure from a thread-local clearAll is
        // caught and logged unless it is ignorable, so the remaining steps still run.
        this.reporter.clear();
        this.pendingKeys.clear();

        try {
            currentExitCall.clearAll();
        } catch (com.fenvetra.ee.agent.util.reflect.ReflectionException2 e) {
            if (!e.isIgnorable()) {
                logger.warn(encodedStrings[10], e);
            }
        }

        ExitCalls.clearSnapshotCalls();

        try {
            this.suppressionFlag.clearAll();
        } catch (com.fenvetra.ee.agent.util.reflect.ReflectionException2 e) {
            if (!e.isIgnorable()) {
                logger.warn(encodedStrings[11], e);
            }
        }

    }

    /**
     * Nothing to do at start, because all state is built in the constructors.
     */
    public void onAgentStart() {
    }

    public AsyncCorrelationContext startTransaction(AsyncCorrelationContext context, boolean async) {
        // A live transaction under the same context is ended first, so one key never maps to two
        // transactions.
        if (this.transactionStore.get(context) != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[27]);
            }

            this.endTransaction((CallKey) context, async);
        }

        // The UNTRACKED sentinel is compared by identity. It is remembered as pending with an
        // empty value, so a later end or join on it returns false without a warning.
        if (context == AsyncCorrelationContext.UNTRACKED) {
            this.monitorContext.markNotTracked();
            this.pendingKeys.put(context, "");
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[26]);
            }

            return null;
        } else if (this.exitCallLookup.isExcluded(context.getExitCalls())) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[25] + com.fenvetra.ee.util.collections.CollectionUtil.format((Collection) context.getExitCalls()));
            }

            return null;
        } else {
            TransactionContext2 transaction = ExitCalls.createTransactionFromContext(context,
                    this.monitorContext.findBusinessTransaction(context.getBusinessTransactionId(), context.getExitCalls()));
            transaction.setCorrelationTag(context.getCorrelationTag());
            // For async starts, a time tracker and the async flag are set, and the transaction is
            // bound to this thread only under alternateFlow. Sync starts always bind it, since
            // endTransaction clears that binding for sync callers.
            if (async) {
                transaction.setTimeTracker(new TimeTracker(transaction));
                transaction.setAsync(true);
                if (TransactionMonitor.alternateFlow) {
                    this.monitorContext.initTransaction(transaction);
                    this.monitorContext.setCurrentTransaction(transaction);
                }
            } else {
                this.monitorContext.initTransaction(transaction);
                this.monitorContext.setCurrentTransaction(transaction);
            }

            transaction.getExitCallState().setMarker(defaultRecord);
            // Stored under the caller's context, which is also the value returned, so the caller
            // must pass that same object to endTransaction.
            this.transactionStore.put(context, transaction);
            this.monitorContext.setCallGraphRoot(transaction, com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor.EMPTY_ROOT);
            if (async) {
                this.monitorContext.registerAsyncTransaction(transaction);
            }

            if (com.fenvetra.ee.agent.appagent.services.snapshot.HotspotSnapshotController.hotspotEnabled) {
                com.fenvetra.ee.agent.appagent.services.snapshot.HotspotSnapshotManager.register(transaction);
            }

            // The cache is told last, after the transaction is stored and fully set up.
            this.reporter.onTransactionStart(context, async, true);
            return context;
        }
    }

    public String startCorrelatedTransaction(String header, String name, boolean async) {
        // The header is used both as the correlation header and as the name of the exit-point key,
        // with its flag set to true.
        return this.resumeTransaction(header, async, new TransactionExitPointConfig(header, true));
    }

    public String resumeTransaction(String header, boolean async, CallKey key) {
        if (this.transactionStore.get(key) != null) {
            logger.info(encodedStrings[30]);
            this.endTransaction(key, async);
        }

        // The resolver turns the header into a ready transaction, or returns null when it cannot.
        // A null with a header that starts with the table prefix is recorded as pending; any other
        // null only logs a warning.
        TransactionContext2 transaction = this.exitCallLookup.resolve(header);
        if (transaction == null) {
            if (header.startsWith(encodedStrings[32])) {
                this.pendingKeys.put(key, header);
                this.monitorContext.markNotTracked();
                logger.info(encodedStrings[29]);
                return null;
            }

            logger.warn(encodedStrings[31] + header + "");
            return null;
        } else {
            if (async) {
                transaction.setTimeTracker(new TimeTracker(transaction));
                transaction.setAsync(true);
                if (TransactionMonitor.alternateFlow) {
                    this.monitorContext.initTransaction(transaction);
                    this.monitorContext.setCurrentTransaction(transaction);
                }
            } else {
                this.monitorContext.initTransaction(transaction);
                this.monitorContext.setCurrentTransaction(transaction);
            }

            transaction.getExitCallState().setMarker(defaultRecord);
            // Stored under the resolved transaction's own correlation context, not under the key
            // argument that was checked above.
            this.transactionStore.put(transaction.getCorrelationContext(), transaction);
            this.monitorContext.setCallGraphRoot(transaction, com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor.EMPTY_ROOT);
            if (async) {
                // Async resumes attach through the async manager, whereas startTransaction uses
                // registerAsyncTransaction.
                this.monitorContext.getAsyncManager().attach(transaction);
            }

            if (com.fenvetra.ee.agent.appagent.services.snapshot.HotspotSnapshotController.hotspotEnabled) {
                com.fenvetra.ee.agent.appagent.services.snapshot.HotspotSnapshotManager.register(transaction);
            }

            List exitCalls = transaction.getExitCalls();
            if (exitCalls != null && exitCalls.size() != 0) {
                ComponentEntry last = (ComponentEntry) exitCalls.get(exitCalls.size() - 1);
                String componentId = last.getComponentId();
                TransactionExitPointType type = last.getExitPointType();
                String correlationHeader = last.getCorrelationHeader();
                // The last exit call's list and header are registered for cross-app transactions
                // and for JMS calls. For example, a cross-app HTTP hop is registered, while a
                // local non-JMS hop is not.
                if (transaction.isCrossApp() || type.equals(TransactionExitPointType.JMS)) {
                    this.monitorContext.getExitCallRegistry().registerExitCallsWithHeader(componentId, exitCalls, type, correlationHeader);
                }
            }

            this.reporter.onTransactionStart(transaction.getCorrelationContext(), async, true);
            return header;
        }
    }

    public String resumeFromCorrelation(String header, String name, boolean async) {
        // The key is rebuilt from the name with flag false, the same form endCorrelatedTransaction
        // uses, so an existing transaction under that name is ended there with no error.
        TransactionExitPointConfig config = new TransactionExitPointConfig(name, false);
        if (this.transactionStore.get(config) != null) {
            logger.info(encodedStrings[15]);
            this.endCorrelatedTransaction(name, async);
        }

        BusinessTransaction2 businessTransaction = ExitCalls.findBusinessTransaction(header);
        // If no business transaction matches the header, the header is kept under the key. A later
        // endTransactionWithError or joinTransaction for the same name then finds it pending.
        if (businessTransaction == null) {
            this.pendingKeys.put(config, header);
            logger.warn(encodedStrings[16] + header + encodedStrings[13] + config + encodedStrings[12]);
            return null;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[14] + businessTransaction + "");
            }

            // The agent context creates the transaction and binds it to the thread, so it has to
            // be read back with getCurrentTransaction right after this call.
            this.monitorContext.startTransaction(businessTransaction);
            TransactionContext2 transaction = this.monitorContext.getCurrentTransaction();
            transaction.getExitCallState().setMarker(TransactionMonitorApiImpl.defaultRecord);
            AsyncCorrelationContext context = new AsyncCorrelationContext(transaction, false, false, config.getName());
            transaction.setCorrelationContext(context);
            this.transactionStore.put(transaction.getCorrelationContext(), transaction);
            this.monitorContext.setCallGraphRoot(transaction, com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor.EMPTY_ROOT);
            // An async resume attaches the transaction and then clears the thread binding made
            // above. The binding is restored only under alternateFlow.
            if (async) {
                transaction.setAsync(true);
                this.monitorContext.getAsyncManager().attach(transaction);
                this.monitorContext.clearCurrentTransaction();
                if (TransactionMonitor.alternateFlow) {
                    this.monitorContext.setCurrentTransaction(transaction);
                }
            } else {
                this.monitorContext.setCurrentTransaction(transaction);
            }

            if (com.fenvetra.ee.agent.appagent.services.snapshot.HotspotSnapshotController.hotspotEnabled) {
                com.fenvetra.ee.agent.appagent.services.snapshot.HotspotSnapshotManager.register(transaction);
            }

            // Unlike the start paths, this reports a resume and passes the header along.
            this.reporter.onTransactionResume(header, context, async, false);
            return name;
        }
    }

    public boolean joinTransaction(CallKey key, String header, Map<String, String> properties) {
        TransactionContext2 transaction = this.transactionStore.get(key);
        if (transaction == null) {
            // A pending key suppresses detail and property calls on this thread until a later
            // successful join clears the flag.
            if (this.pendingKeys.get(key) != null) {
                logger.info(encodedStrings[40]);
                this.suppressionFlag.set(true);
                return false;
            } else {
                logger.warn(encodedStrings[38] + key + encodedStrings[6] + encodedStrings[39]);
                return false;
            }
        } else {
            // A transaction already bound to this thread is finished through reportError with no
            // error, which also clears the binding before the joined one takes its place.
            if (this.monitorContext.getCurrentTransaction() != null) {
                logger.warn(encodedStrings[34]);
                this.reportError((String) null, (Throwable) null);
            }

            long businessTransactionId = transaction.getBusinessTransaction().getId();
            Long correlationId = this.correlator.parseCorrelationId(header);
            // A join needs a nonzero business transaction id and a correlation id that the sampler
            // can parse from the header. Without both, the thread is marked not tracked and the
            // call returns false.
            if (businessTransactionId != 0L && correlationId != null) {
                // Exit calls are copied so that appendCorrelationId can change the joined chain
                // without touching the parent's list.
                AsyncCorrelationContext context = this.snapshotTransaction(transaction, true);
                context.setParent(transaction.getCorrelationContext());
                this.appendCorrelationId(transaction, correlationId, context);
                BusinessTransaction2 businessTransaction = this.monitorContext.findBusinessTransaction(businessTransactionId, context.getExitCalls());
                TransactionContext2 joined = new JoinedTransactionContext(businessTransaction);
                joined.setCorrelationContext(context);
                joined.setContinuation(true);
                joined.setDetail(context.getDetail());
                joined.setExitCalls(context.getExitCalls());
                joined.setExitDetail(context.getExitDetail());
                joined.setParentTransaction(transaction);
                // The joined context must be current before addProperties runs, because
                // addProperties returns false when no transaction is current.
                this.monitorContext.initTransaction(joined);
                this.monitorContext.setCurrentTransaction(joined);
                // Stored under the new context, not under the key argument, so the parent's entry
                // stays in place.
                this.transactionStore.put(context, joined);
                joined.getExitCallState().setMarker(defaultRecord);
                this.monitorContext.setCallGraphRoot(joined, com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor.EMPTY_ROOT);
                this.addProperties(properties);
                this.suppressionFlag.set(false);
                this.reporter.onTransactionJoin(joined);
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[37] + header + encodedStrings[35] + properties + encodedStrings[33] + transaction.getCorrelationContext().getKey() + "");
                }

                return true;
            } else {
                this.monitorContext.markNotTracked();
                logger.warn(encodedStrings[36]);
                return false;
            }
        }
    }

    public boolean joinTransactionByKey(String name, String header, Map<String, String> properties) {
        // The key is built with flag false, the same form used by resumeFromCorrelation and
        // endTransactionByKey.
        return this.joinTransaction(new TransactionExitPointConfig(name, false), header, properties);
    }

    private AsyncCorrelationContext snapshotTransaction(TransactionContext2 transaction, boolean copyExitCalls) {
        boolean alternateFlow = TransactionMonitor.alternateFlow;
        AsyncCorrelationContext context = new AsyncCorrelationContext();
        context.setTransactionGuid(transaction.getTransactionGuid());
        context.setBusinessTransactionId(transaction.getBusinessTransaction().getId());
        if (copyExitCalls) {
            // Each entry is rebuilt as a new ComponentEntry, so setId or append on the copy leaves
            // the original entries alone. The list is sized from the source and given 500 as its
            // other bound.
            List copies = new com.fenvetra.ee.agent.util.BoundedList<>(transaction.getExitCalls().size(), 500, encodedStrings[18], encodedStrings[24]);
            Iterator iterator = transaction.getExitCalls().iterator();

            while (iterator.hasNext()) {
                ComponentEntry entry = (ComponentEntry) iterator.next();
                ComponentEntry copy = new ComponentEntry(entry.getComponentId(), entry.getComponentName(), entry.getBackendId(), entry.getExitPointType(), entry.getCorrelationHeader());
                copies.add(copy);
                if (alternateFlow) {
                    break;
                }
            }

            context.setExitCalls(copies);
            if (alternateFlow) {
                context.setExitCalls(transaction.getExitCalls());
            }
        } else {
            // Without copying, the context shares the transaction's own list object.
            context.setExitCalls(transaction.getExitCalls());
        }

        context.setErrorReported(transaction.isErrorReported());
        context.setCorrelationPath(transaction.getCorrelationPath());
        context.setExitDetail(transaction.getExitDetail());
        return context;
    }

    private void appendCorrelationId(TransactionContext2 transaction, Long correlationId, AsyncCorrelationContext context) {
        boolean alternateFlow = TransactionMonitor.alternateFlow;
        List exitCalls = context.getExitCalls();
        // With alternateFlow off, exactly one update happens. An empty chain gets a local entry
        // holding the id. A chain whose last entry is waiting for an id has that id filled in. Any
        // other chain gets a new local entry appended.
        update: {
            if (exitCalls.isEmpty()) {
                exitCalls.add(new ComponentEntry(TransactionMonitorService.getLocalComponentId(), String.valueOf(correlationId)));
                if (!alternateFlow) {
                    break update;
                }
            }

            ComponentEntry last = (ComponentEntry) exitCalls.get(exitCalls.size() - 1);
            if (last.isIdPending()) {
                last.setId(String.valueOf(correlationId));
                if (!alternateFlow) {
                    break update;
                }
            }

            exitCalls.add(new ComponentEntry(TransactionMonitorService.getLocalComponentId(), String.valueOf(correlationId)));
        }

        // Builds the path from any existing correlation path, then the table separator, then this
        // transaction's request guid. A context with no path gets just the guid.
        StringBuilder path = new StringBuilder();
        String existing = context.getCorrelationPath();
        if (existing != null) {
            path.append(existing);
        }

        if (path.length() > 0) {
            path.append("");
        }

        path.append(transaction.getRequestGuid());
        context.setCorrelationPath(path.toString());
    }

    private boolean isSuppressed() {
        // Unboxes the stored value, so the thread-local store must give a Boolean rather than
        // null.
        return this.suppressionFlag.get().booleanValue();
    }

    public boolean setDetail(String detail) {
        // Returns false when suppressed, when detail is null, or when no transaction is current.
        // Otherwise the detail goes onto the transaction and onto the thread's current exit call,
        // if there is one.
        if (this.isSuppressed()) {
            return false;
        } else if (detail == null) {
            return false;
        } else {
            TransactionContext2 transaction = this.monitorContext.getCurrentTransaction();
            if (transaction == null) {
                return false;
            } else {
                transaction.setDetail(detail);
                SnapshotExitCall exitCall = currentExitCall.get();
                if (exitCall != null) {
                    exitCall.setDetailString(detail);
                }

                return true;
            }
        }
    }

    public boolean addProperty(String name, String value) {
        // The value may be null; only the name is checked. The call returns true with a current
        // transaction even when there is no snapshot data to receive the property.
        if (name == null || this.isSuppressed()) {
            return false;
        } else {
            if (this.monitorContext.getCurrentTransaction() == null) {
                return false;
            } else {
                com.fenvetra.ee.agent.appagent.services.snapshot.Candidate snapshotData = this.currentSnapshotData();
                if (snapshotData != null) {
                    snapshotData.addProperty(name, value);
                }

                return true;
            }
        }
    }

    public boolean addProperties(Map<String, String> properties) {
        boolean alternateFlow = TransactionMonitor.alternateFlow;
        // Null or empty maps, and suppressed threads, return false before the current transaction
        // is checked.
        if (properties != null && !properties.isEmpty() && !this.isSuppressed()) {
            if (this.monitorContext.getCurrentTransaction() == null) {
                return false;
            }

            com.fenvetra.ee.agent.appagent.services.snapshot.Candidate snapshotData = this.currentSnapshotData();
            if (snapshotData != null) {
                Iterator iterator = properties.keySet().iterator();

                // With alternateFlow off, every key is copied into the snapshot data. Each value
                // is read with properties.get, so a null value is passed through as it is.
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    String name = (String) iterator.next();
                    snapshotData.addProperty(name, properties.get(name));
                } while (!alternateFlow);
            }

            return true;
        }

        return false;
    }

    private com.fenvetra.ee.agent.appagent.services.snapshot.Candidate currentSnapshotData() {
        TransactionContext2 transaction = this.monitorContext.getCurrentTransaction();
        return transaction == null ? null : this.snapshotDataOf(transaction);
    }

    private com.fenvetra.ee.agent.appagent.services.snapshot.Candidate snapshotDataOf(TransactionContext2 transaction) {
        return transaction.getSnapshotData();
    }

    public boolean reportError(String message, Throwable error) {
        // Finishes the thread's current transaction. A message with no Throwable records nothing,
        // because only a non-null error is turned into an ErrorInfo.
        TransactionContext2 transaction = this.monitorContext.getCurrentTransaction();
        if (transaction == null) {
            logger.info(encodedStrings[28]);
            return false;
        } else {
            if (error != null) {
                ErrorInfo errorInfo = com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory.create(error, message);
                this.monitorContext.getErrorRegistry().record(errorInfo);
                transaction.addError(errorInfo);
            }

            try {
                this.finishTransaction(transaction);
                return true;
            } finally {
                // The thread binding and the thread's exit call are cleared even if
                // finishTransaction throws.
                this.monitorContext.clearCurrentTransaction();
                currentExitCall.remove();
            }
        }
    }

    public void finishTransaction(TransactionContext2 transaction) {
        boolean alternateFlow = TransactionMonitor.alternateFlow;
        synchronized (transaction) {
            finish: {
                if (transaction.isActive()) {
                    // When the exit-call state asks for it, each error is copied to the stored
                    // transaction with the same guid. It is added to that transaction's error
                    // collector with a label built from this transaction's name.
                    if (transaction.getExitCallState().shouldPropagateErrors()) {
                        TransactionContext2 parent = this.transactionStore.findByGuid(transaction.getTransactionGuid());
                        if (parent != null) {
                            Iterator iterator = transaction.getErrors().iterator();

                            while (iterator.hasNext()) {
                                ErrorInfo errorInfo = (ErrorInfo) iterator.next();
                                this.monitorContext.getErrorRegistry().record(errorInfo);
                                String label = this.buildLabel(transaction);
                                parent.getExitCallState().getErrorCollector().add(errorInfo, label);
                                if (alternateFlow) {
                                    break;
                                }
                            }
                        }
                    }

                    ThreadContext threadContext = this.monitorContext.getThreadContext();
                    int result = transaction.getExitCallState().complete(transaction, threadContext);
                    TransactionMonitor.onTransactionComplete(transaction);
                    this.monitorContext.onTransactionEnd(transaction);
                    // This call finishes through onTransactionFinish on the cache, while the end
                    // paths use onTransactionEnd with the key.
                    this.transactionStore.remove(transaction);
                    transaction.setActive(false);
                    this.reporter.onTransactionFinish(transaction);
                    if (logger.isDebugEnabled()) {
                        logger.debug(encodedStrings[21] + transaction.getDisplayName() + encodedStrings[19] + Thread.currentThread() + encodedStrings[22] + result);
                    }

                    // With alternateFlow off, a completed transaction skips the info line below.
                    // That line is logged only for transactions that were already inactive.
                    if (!alternateFlow) {
                        break finish;
                    }
                }

                logger.info(encodedStrings[20] + transaction.getDisplayName() + encodedStrings[23]);
            }
        }
    }

    private String buildLabel(TransactionContext2 transaction) {
        StringBuilder label = new StringBuilder();
        // The label is the table prefix followed by the display name. When there is no name, only
        // the prefix is used.
        label.append(encodedStrings[9]);
        if (transaction.getDisplayName() != null) {
            label.append(transaction.getDisplayName());
        }

        return label.toString();
    }

    public boolean stopTransactionByKey(String name, boolean async) {
        // Uses flag true, like startCorrelatedTransaction, so it ends transactions started by that
        // method under the same name.
        return this.endTransaction(new TransactionExitPointConfig(name, true), async);
    }

    public boolean endCorrelatedTransaction(String name, boolean async) {
        return this.endTransactionWithError(new TransactionExitPointConfig(name, false), async, (String) null, (Throwable) null);
    }

    public boolean endTransactionByKey(String name, boolean async, String message, Throwable error) {
        return this.endTransactionWithError(new TransactionExitPointConfig(name, false), async, message, error);
    }

    public boolean endTransactionWithError(CallKey key, boolean async, String message, Throwable error) {
        TransactionContext2 transaction = this.transactionStore.get(key);
        if (transaction == null) {
            // Unlike endTransaction, a pending key is logged at info level here before it is
            // removed.
            if (this.pendingKeys.get(key) != null) {
                logger.info(encodedStrings[8]);
                this.pendingKeys.remove(key);
                return false;
            } else {
                logger.info(encodedStrings[3] + key + encodedStrings[6] + encodedStrings[5]);
                return false;
            }
        } else {
            // The error is recorded only in the error registry, before the lock is taken. It is
            // not added to the transaction itself, as reportError does.
            if (error != null) {
                ErrorInfo errorInfo = com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory.create(error, message);
                this.monitorContext.getErrorRegistry().record(errorInfo);
            }

            synchronized (transaction) {
                try {
                    if (transaction.isActive()) {
                        if (async) {
                            // An async end detaches the transaction from the async manager instead
                            // of attaching it to this thread as endTransaction does.
                            this.monitorContext.getAsyncManager().detach(transaction);
                        }

                        // Snapshot capture and error reporting run before the exit-call state
                        // completes. In endTransaction, completion comes first.
                        BaseTransactionInterceptor.captureSnapshotIfNeeded(transaction);
                        if (transaction.getErrors() != null && !transaction.isErrorReported()) {
                            this.monitorContext.reportErrors(transaction, transaction.getBusinessTransaction().getId());
                        }

                        ThreadContext threadContext = this.monitorContext.getThreadContext();
                        int result = transaction.getExitCallState().complete(transaction, threadContext);
                        TransactionMonitor.onTransactionComplete(transaction);
                        this.monitorContext.onTransactionEnd(transaction);
                        this.transactionStore.remove(transaction);
                        transaction.setActive(false);
                        this.reporter.onTransactionEnd(key);
                        if (logger.isDebugEnabled()) {
                            logger.debug(encodedStrings[2] + transaction + encodedStrings[7] + result);
                        }
                    } else {
                        logger.info(encodedStrings[4]);
                    }
                } finally {
                    if (!async) {
                        this.monitorContext.clearCurrentTransaction();
                    }

                }

                return true;
            }
        }
    }

    public void releaseTransaction(TransactionContext2 transaction) {
        // Only the state cache forgets the transaction. The store entry and the active flag are
        // left unchanged.
        this.reporter.onTransactionEnd(transaction.getCorrelationContext());
    }

    /**
     * A pending call timed out and ends normally (called by the state cache).
     */
    public boolean endTransaction(CallKey key, AsyncCorrelationContext context) {
        // The explicit key is preferred and the context is the fallback. Both are ended as
        // synchronous calls, so the calling thread's binding is cleared.
        CallKey callKey = key != null ? key : context;
        if (callKey == null) {
            return false;
        }
        return this.endTransaction(callKey, false);
    }

    /**
     * A pending call timed out and ends with an error (called by the state cache).
     */
    public boolean finishTransactionWithError(CallKey key, AsyncCorrelationContext context, String message, Throwable error) {
        // Same key choice as the method above, but ends through the error path with the given
        // message and error.
        CallKey callKey = key != null ? key : context;
        if (callKey == null) {
            return false;
        }
        return this.endTransactionWithError(callKey, false, message, error);
    }

    // First step of the string table unscrambling: flips the only character of very short strings.
    private static char[] encode(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            // XOR is its own inverse, so applying the same value again restores the character.
            // Strings of any other length pass through unchanged.
            chars[0] ^= 22;
        }

        return chars;
    }

    // Second step of the string table unscrambling: XORs each character with a five-value key cycle.
    private static String decode(char[] chars) {
        int length = chars.length;

        for (int index = 0; length > index; ++index) {
            int key;
            // The key repeats every five characters. For example, index 7 gives 7 % 5 = 2 and so
            // key 17, and index 10 gives key 81 again.
            switch (index % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 22;
            }

            chars[index] = (char) (chars[index] ^ key);
        }

        // The result is interned, so equal strings from the table share one instance.
        return (new String(chars)).intern();
    }
}
