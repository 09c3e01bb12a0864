/*
 * Starts or joins a transaction on the thread that receives handed-off work, when
 * TransactionMonitorService.experimentalMode is set. onMethodBegin uses the TransactionManager to
 * look up an AsyncCorrelationContext keyed by identity(target, args). If the thread already has a
 * transaction, it marks the context's snapshot exit call invalid. Otherwise it rewrites the
 * correlation key and either adds the thread to the existing transaction (state Boolean.TRUE) or
 * starts a continuing transaction. onMethodEnd reads that state back and undoes it: a Boolean
 * removes the thread, and any other non-null state is cast to AsyncCorrelationContext, its
 * hand-off is completed and its continuing transaction is ended.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncCorrelationContext;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class AsyncHandOffInterceptor extends AbstractBciInterceptor
        implements ExecutionInterceptor {
    public static final Logger logger;
    private static final int interceptorId;
    public static final String name;
    public static final String description;
    private final AgentContext context;
    /**
     * Maps a call key to the id of the thread that recorded it; propagateCorrelation uses it to
     * compare and rewrite thread ids.
     */
    private final DiagnosticSampler correlationIdService;
    /**
     * Log message texts, read by index; the order of assignment in the static block does not
     * matter.
     */
    private static final String[] decodedStrings;

    @Override
    public int getPriority() {
        return 9700;
    }

    public AsyncHandOffInterceptor() {
        // Binds to the shared transaction monitor that TransactionMonitorService returns.
        this(TransactionMonitorService.getTransactionMonitor());
    }

    /**
     * The DiagnosticSampler is read once here, so a later change on the context is not seen by
     * this instance.
     */
    protected AsyncHandOffInterceptor(AgentContext context) {
        this.context = context;
        this.correlationIdService = context.getDiagnosticSampler();
    }

    @Override
    public Object onMethodBegin(Object target, String timerName, String timerKey, Object[] args, int method) {
        // The demarcator is cast to TransactionManager on every call, so it must be one.
        return onMethodBeginInternal(target, timerName, timerKey, args, method, (TransactionManager)TransactionMonitorService.getDemarcator());
    }

    protected Object onMethodBeginInternal(Object target, String timerName, String timerKey, Object[] args, int method, TransactionManager tm) {
        Object cc = null;
        // Outside experimental mode cc stays null, and onMethodEnd then has nothing to undo.
        if (TransactionMonitorService.experimentalMode) {
            // The suppression flag is one-shot: it is cleared here, so only the hand-off that sees
            // it is skipped.
            if (this.context.isHandOffSuppressed()) {
                this.context.clearHandOffSuppressed();
                if (logger.isTraceEnabled()) {
                    logger.trace((Object)decodedStrings[4]);
                }
                return null;
            }
            Object corrId = this.identity(target, args);
            AsyncCorrelationContext cxt = tm.getCorrelationContext(corrId);
            TransactionContext2 txCxt = this.context.getCurrentTransactionContext();
            // A thread that already has a transaction gets no continuation; at most the snapshot
            // exit call is invalidated. null is returned so onMethodEnd does no cleanup.
            if (txCxt != null) {
                if (cxt != null) {
                    SnapshotExitCall snapshotCall = cxt.getSnapshotExitCall();
                    if (null != snapshotCall) {
                        snapshotCall.setValid(false);
                        txCxt.onExitCallInvalidated();
                        if (logger.isDebugEnabled()) {
                            logger.debug((Object)(decodedStrings[3] + snapshotCall.getCallElement() + decodedStrings[2] + decodedStrings[1] + txCxt + ""));
                        }
                    }
                }
                return null;
            }
            // With no stored context for this key, cc stays null.
            if (cxt != null) {
                if (logger.isDebugEnabled()) {
                    int transactionNumber = cxt.getTransactionNumber();
                    logger.debug((Object)(decodedStrings[0] + transactionNumber));
                }
                // The call type comes from the rule payload of the interceptor registered under
                // this method id.
                ExitCallType regCall = this.getRegisteredCallType(method);
                this.propagateCorrelation(target, timerName, timerKey, args, regCall, cxt);
                if (regCall.joinsExistingTransaction()) {
                    // The thread joins only if the sink still knows the transaction and the add
                    // succeeds; otherwise cc stays null and nothing is undone later.
                    if (TransactionMonitorService.getDemarcatorSink().findTransaction(cxt.getTransactionId()) != null && tm.addCurrentThreadToTransaction(cxt.getTransactionId(), cxt.getCallKey(), null)) {
                        cc = Boolean.TRUE;
                    }
                } else {
                    // Whatever startContinuingTransaction returns becomes the state; onMethodEnd
                    // casts any non-Boolean state to AsyncCorrelationContext.
                    cc = tm.startContinuingTransaction(cxt);
                    if (logger.isDebugEnabled()) {
                        logger.debug((Object)(decodedStrings[5] + cc));
                    }
                }
            }
        }
        return cc;
    }

    /**
     * Only the payload of the first match rule is read, so each entry is expected to carry at
     * least one rule.
     */
    private ExitCallType getRegisteredCallType(int method) {
        return (ExitCallType)this.context.getInstrumentationManager().getInterceptorRegistry().getInterceptorEntry(method).getMatchRules()[0].getPayload();
    }

    /**
     * Example: the stored key K1 maps to thread 41, the last component entry holds "41" and the
     * new key K2 maps to 57. The entry becomes "57" and the call key becomes K2. If the last entry
     * held "12", it is left as it is, but the key still becomes K2.
     */
    protected void propagateCorrelation(Object target, String timerName, String timerKey, Object[] args, ExitCallType exitCall, AsyncCorrelationContext correlationContext) {
        boolean debugLogging = logger.isDebugEnabled();
        if (!this.context.isAsyncCorrelationEnabled()) {
            return;
        }
        int exitCallType = exitCall.getType();
        // only exit call types 5 and 6 carry a correlation key to rewrite
        if (exitCallType == 5 || exitCallType == 6) {
            String callKey = TransactionMonitorConfigurer2.describeTarget(target, timerName, timerKey, args, exitCall);
            if (debugLogging) {
                logger.debug((Object)(decodedStrings[10] + callKey + decodedStrings[9]));
            }
            String existingCallKey = correlationContext.getCallKey();
            // A null or unchanged key leaves nothing to rewrite.
            if (existingCallKey == null || existingCallKey.equals(callKey)) {
                logger.debug((Object)decodedStrings[8]);
                return;
            }
            Long existingCallThreadId = this.correlationIdService.getThreadId(existingCallKey);
            // String.valueOf on a null Long gives "null", so the null check just below guards the
            // later string compare.
            String threadId = String.valueOf(existingCallThreadId);
            if (existingCallThreadId == null) {
                logger.debug((Object)decodedStrings[7]);
                return;
            }
            List<ComponentEntry> entries = correlationContext.getComponentEntries();
            // get(size - 1) would throw on an empty list.
            if (entries.isEmpty()) {
                logger.debug((Object)decodedStrings[11]);
                return;
            }
            ComponentEntry lastEntry = entries.get(entries.size() - 1);
            if (lastEntry == null) {
                logger.debug((Object)decodedStrings[14]);
                return;
            }
            // Only an entry recorded on the old key's thread is moved to the new key's thread.
            if (lastEntry.getThreadId().equals(threadId)) {
                Long callThreadId = this.correlationIdService.getThreadId(callKey);
                // Returning here skips setCallKey, so the context keeps the old key.
                if (callThreadId == null) {
                    if (debugLogging) {
                        logger.debug((Object)(decodedStrings[6] + callKey + decodedStrings[13]));
                    }
                    return;
                }
                lastEntry.setThreadId(String.valueOf(callThreadId));
                if (debugLogging) {
                    logger.debug((Object)(decodedStrings[12] + callThreadId));
                }
            }
            correlationContext.setCallKey(callKey);
        }
    }

    @Override
    public void onMethodEnd(Object state, Object returnValue, String timerName, String timerKey, Object[] args, Throwable t, Object target, int method) {
        if (logger.isDebugEnabled()) {
            logger.debug((Object)(decodedStrings[17] + state + decodedStrings[15]));
        }
        if (state != null) {
            // If experimental mode was turned off after begin, the state is dropped without
            // cleanup.
            if (!TransactionMonitorService.experimentalMode) {
                return;
            }
            TransactionManager txManager = (TransactionManager)TransactionMonitorService.getDemarcator();
            // Boolean.TRUE marks the join case, which only needs the thread removed.
            if (state instanceof Boolean) {
                txManager.removeCurrentThreadFromTransaction(t);
                return;
            }
            AsyncCorrelationContext correlationContext = (AsyncCorrelationContext)state;
            if (correlationContext.isAsyncTransaction()) {
                long correlationThreadId = this.context.getAsyncTransactionTracker().registerHandOff(correlationContext);
                // The config is logged only when registerHandOff returns a non-negative thread id.
                if (correlationThreadId >= 0L && logger.isDebugEnabled()) {
                    AsyncTransactionConfig asyncConfig = correlationContext.getAsyncTransactionConfig();
                    if (asyncConfig != null) {
                        TransactionContext2 txContext = this.context.getCurrentTransactionContext();
                        if (txContext != null) {
                            logger.debug((Object)String.format(decodedStrings[16], txContext.getBusinessTransaction().getName(), asyncConfig));
                        }
                    }
                }
            }
            // completeHandOff runs for every non-Boolean state, async or not, before the
            // continuing transaction is ended.
            this.context.getAsyncTransactionTracker().completeHandOff((AsyncCorrelationContext)state);
            txManager.endContinuingTransactionAndRemoveCurrentThread(t);
        }
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * By default the target object is the correlation key; subclasses can override this to key by
     * an argument.
     */
    public Object identity(Object target, Object[] args) {
        return target;
    }

    /**
     * A one-character input has its only char XORed once before xorDecode applies the positional
     * keys.
     */
    private static char[] toXorChars(String rawString) {
        char[] rawChars = rawString.toCharArray();
        if (rawChars.length == 1) {
            rawChars[0] = (char)(rawChars[0] ^ 102);
        }
        return rawChars;
    }

    /**
     * Changes the given array in place, XORing each char with one of five keys chosen by index mod
     * 5, then interns the result.
     */
    private static String xorDecode(char[] encoded) {
        int len = encoded.length;
        for (int i = 0; len > i; ++i) {
            int xorKey;
            switch (i % 5) {
                case 0: {
                    xorKey = 95;
                    break;
                }
                case 1: {
                    xorKey = 67;
                    break;
                }
                case 2: {
                    xorKey = 78;
                    break;
                }
                case 3: {
                    xorKey = 108;
                    break;
                }
                default: {
                    xorKey = 102;
                }
            }
            encoded[i] = (char)(encoded[i] ^ xorKey);
        }
        return new String(encoded).intern();
    }

    static {
        // Fills the message table, logger, interceptor id, name and description once, at class
        // load.
        String[] array = new String[18];
        array[2] = xorDecode(toXorChars(""));
        array[1] = xorDecode(toXorChars(""));
        array[0] = xorDecode(toXorChars(""));
        array[3] = xorDecode(toXorChars(""));
        array[4] = xorDecode(toXorChars(""));
        array[5] = xorDecode(toXorChars(""));
        array[10] = xorDecode(toXorChars(""));
        array[8] = xorDecode(toXorChars(""));
        array[14] = xorDecode(toXorChars(""));
        array[9] = xorDecode(toXorChars(""));
        array[15] = xorDecode(toXorChars(""));
        array[11] = xorDecode(toXorChars(""));
        array[6] = xorDecode(toXorChars(""));
        array[12] = xorDecode(toXorChars(""));
        array[7] = xorDecode(toXorChars(""));
        array[17] = xorDecode(toXorChars(""));
        array[16] = xorDecode(toXorChars(""));
        array[13] = xorDecode(toXorChars(""));
        decodedStrings = array;
        logger = Logger.getLogger((String)xorDecode(toXorChars("")));
        // The id is an enum ordinal, so reordering FastInterceptorClassRegistry.Id changes it.
        interceptorId = FastInterceptorClassRegistry.Id.AsyncHandOffExecutionInterceptor.ordinal();
        name = xorDecode(toXorChars(""));
        description = xorDecode(toXorChars(""));
    }
}
