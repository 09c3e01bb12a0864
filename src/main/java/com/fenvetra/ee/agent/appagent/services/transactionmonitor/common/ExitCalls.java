/*
 * Static helpers that tie POJO and asynchronous work to business transactions and exit calls.
 * Entry-point lookup registers an unknown name as a POJO business transaction unless the
 * transaction limit is reached or the name is excluded. createPojoTransaction reads a correlation
 * header through HeaderBuilder, turns its parallel lists into exit points and asks the transaction
 * monitor for a TransactionContext2. For each exit call, getExitCallCorrelation takes a sequence
 * number and builds the outgoing header. When the transaction is snapshotting, it also parks a
 * SnapshotExitCall in a per-thread holder, which setDetailString and endExitCall later complete on
 * the same thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.matchrule.BackendIdUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.Entry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.agent.util.ThreadLocalPropagator;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExitCalls {

    private static final Logger LOG;
    public static final String scrambledKey;
    /**
     * Holds at most one pending SnapshotExitCall per thread. getExitCallCorrelation sets it,
     * endExitCall removes it, and attachThread hands it to a child thread.
     */
    private static final ThreadLocalStore<SnapshotExitCall> snapshotCallHolder;

    /**
     * Indexed table of strings used both as log text and as the field names looked up in
     * correlation headers, so an index must keep its meaning wherever it is used.
     */
    private static final String[] messages;

    static {
        messages = new String[36];
        scrambledKey = decodeString(toXorChars(""));
        messages[0] = decodeString(toXorChars(""));
        messages[1] = decodeString(toXorChars(""));
        messages[2] = decodeString(toXorChars(""));
        messages[3] = decodeString(toXorChars(""));
        messages[4] = decodeString(toXorChars(""));
        messages[5] = decodeString(toXorChars(""));
        messages[6] = decodeString(toXorChars(""));
        messages[7] = decodeString(toXorChars(""));
        messages[8] = decodeString(toXorChars(""));
        messages[9] = decodeString(toXorChars(""));
        messages[10] = decodeString(toXorChars(""));
        messages[11] = decodeString(toXorChars(""));
        messages[12] = decodeString(toXorChars(""));
        messages[13] = decodeString(toXorChars(""));
        messages[14] = decodeString(toXorChars(""));
        messages[15] = decodeString(toXorChars(""));
        messages[16] = decodeString(toXorChars(""));
        messages[17] = decodeString(toXorChars(""));
        messages[18] = decodeString(toXorChars(""));
        messages[19] = decodeString(toXorChars(""));
        messages[20] = decodeString(toXorChars(""));
        messages[21] = decodeString(toXorChars(""));
        messages[22] = decodeString(toXorChars(""));
        messages[23] = decodeString(toXorChars(""));
        messages[24] = decodeString(toXorChars(""));
        messages[25] = decodeString(toXorChars(""));
        messages[26] = decodeString(toXorChars(""));
        messages[27] = decodeString(toXorChars(""));
        messages[28] = decodeString(toXorChars(""));
        messages[29] = decodeString(toXorChars(""));
        messages[30] = decodeString(toXorChars(""));
        messages[31] = decodeString(toXorChars(""));
        messages[32] = decodeString(toXorChars(""));
        messages[33] = decodeString(toXorChars(""));
        messages[34] = decodeString(toXorChars(""));
        messages[35] = decodeString(toXorChars(""));
        LOG = Logger.getLogger(decodeString(toXorChars("")));
        // The holder is created after the message table and LOG, and the static block finishes
        // before any static method of the class can run.
        snapshotCallHolder = new ThreadLocalStore<SnapshotExitCall>();
    }

    private ExitCalls() {
    }

    /**
     * Failures from the store are logged only when the ReflectionException2 is not ignorable, and
     * no exception reaches the caller either way.
     */
    public static void clearSnapshotCalls() {
        try {
            snapshotCallHolder.clearAll();
        } catch (ReflectionException2 ex) {
            if (!ex.isIgnorable()) LOG.warn(messages[0] ,ex);
        }
    }

    /*
     * Find or create an entry point
     */
    public static BusinessTransaction2 findOrCreateEntryPoint(String key) {
        // Tries a registry lookup as a POJO entry point first; only an unknown name goes on to the
        // limit and exclusion checks and then to registration, which uses this application's id
        // and this component's id.
        final AgentContext monitor = TransactionMonitorService.getTransactionMonitor();
        BusinessTransaction2 ctx = monitor.getBusinessTransactionRegistry().find(key, TransactionEntryPointType.POJO, null);

        if (ctx == null) {
    		/* If needed, enforce business transaction limit*/
    		int btCount = monitor.getBusinessTransactionRegistry().getRegisteredCount() + monitor.getBusinessTransactionRegistry().getPendingCount();
    		// Registered and pending transactions both count toward the limit. With a limit of
    		// 200, 198 registered and 2 pending gives 200 >= 200, so the name is rejected,
    		// reportFailure runs and null is returned. The limit is checked before exclusion, so
    		// an excluded name can still trigger the report.
    		if (btCount >= TransactionMonitorService.getTransactionMonitor().businessTransactionLimit.get()) {
				LOG.warn(messages[1] + key + "");
				LOG.warn(messages[2] + TransactionMonitorService.getTransactionMonitor().businessTransactionLimit.get() + messages[4]);
				reportFailure(key);
				return null;
			} 
    		if (monitor.isExcluded(key, TransactionEntryPointType.POJO)) {
    			if(LOG.isDebugEnabled()) {
    				LOG.debug(messages[3] + key + messages[5] + TransactionEntryPointType.POJO + "");
    			}
    			return null;
    		}
    		/* Create entry point */
            ctx = monitor.getBusinessTransactionRegistry().register(key, TransactionEntryPointType.POJO, BusinessTransactionType.POJO, TransactionMonitorService.getTransactionMonitor().getApplicationId(), TransactionMonitorService.getComponentId());
        }
		return ctx;
    }

    /*
     * Find the business transaction named by a correlation header, registering
     * it as a POJO entry point when it is not yet known. Null when the name is
     * missing, excluded or over the business transaction limit.
     */
    public static BusinessTransaction2 findBusinessTransaction(String header) {
        // Null or empty names return null before any registry access, so they are never
        // registered.
        if (header == null || header.length() == 0) {
            return null;
        }
        return findOrCreateEntryPoint(header);
    }

    /*
     * Create a POJO TransactionContext2
     */
    public static TransactionContext2 createPojoTransaction(String header, boolean isJmsEnabled) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(messages[25] + header + messages[21] + isJmsEnabled);
        }

        // Every value read below comes from this one parsed header; a field that is absent is
        // handled by splitList and the null checks further down.
        final HeaderBuilder builder = new HeaderBuilder(header);
        // A true value in this field makes the whole header be ignored, so no context is created.
        if (Boolean.parseBoolean(builder.getValue(messages[20]))) {
            return null;
        }

        final String correlationSessionId = builder.getValue(messages[17]);
        final String componentInstances = builder.getValue(messages[30]);
        final String localSession = builder.getValue(messages[19]);
        final String tierIds = builder.getValue(messages[26]);
        final String businessTransactionIds = builder.getValue(messages[18]);
        final String snapshotEnabled = builder.getValue(messages[34]);

        // Each comma-style field becomes a list through StringUtils.splitToList, and the lists are
        // passed unchanged to createTransactionContext.
        final List<String> correlationSessionIds = splitList(correlationSessionId);
        final List<String> componentEntities = splitList(componentInstances);
        final List<String> localSessionIds = splitList(localSession);
        final List<String> componentTierIds = splitList(tierIds);
        final List<String> businessTransactionIdList = splitList(businessTransactionIds);
        final String dataCollectorsList = builder.getValue(messages[35]);
        final List<String> dataCollectors = splitList(dataCollectorsList);

        /* Parse exit points from the correlation header */
        List<ComponentEntry> exitPoints = parseExitPoints(builder);

        /** Check to see if the limit has been met **/
        if (CorrelationHeaderBuilder.exceedsExitCallLimit(exitPoints)) {
            // The exit points are logged only here, when the header already carries more exit
            // calls than CorrelationHeaderBuilder allows, and the method then returns null.
            if (LOG.isDebugEnabled()) {
                LOG.debug(messages[31] +  CollectionUtil.join(exitPoints));
            }
            return null;
        }

        final String sessionId = builder.getValue(messages[9]);
        final List<String> sessionIds = splitList(sessionId);
        // The session id list feeds both the exit points and the JMS step below, so a header
        // without one yields no context.
        if (sessionIds.size() == 0) {
			/* Without an ID we can't create a transaction. */
            return null;
        }

        /*
         * Check to see if the last exit point child is instrumented for JMS
         */
        if (isJmsEnabled) {
            // Only the last tag is checked. With tags HTTP,JMS and session ids a,b, an entry (b,
            // this component, JMS) is appended. exitPoints is a ThreadSafeList, so it accepts the
            // append.
            List<String> tags = splitList(builder.getValue(messages[7]));
            if (tags.size() > 0) {
                String tag = tags.get(tags.size() - 1);
                if (tag.equals(EnumUtils.nameOf(TransactionExitPointType.JMS, TransactionExitPointType.JMS))) {
                    String id = sessionIds.get(sessionIds.size() - 1);
                    exitPoints.add(new ComponentEntry(id, TransactionMonitorService.getComponentIdString(), TransactionExitPointType.JMS));
                }
            }
        }

        // Runs after the JMS append, so the entry it inspects is the final last one.
        addCorrelationHeader(exitPoints);

        // The monitor may refuse and return null, and that null is passed on to the caller.
        TransactionContext2 ctx = TransactionMonitorService.getTransactionMonitor().createTransactionContext(correlationSessionIds, componentEntities, localSessionIds,
                componentTierIds, businessTransactionIdList, dataCollectors, BusinessTransactionType.POJO, TransactionEntryPointType.POJO, exitPoints);
        if (ctx == null) {
            return null;
        }

        // Requires the exact lowercase text true, because it compares with
        // Boolean.TRUE.toString(). The snapshot flag below uses parseBoolean instead, which
        // ignores case.
        if (snapshotEnabled != null && Boolean.TRUE.toString().equals(snapshotEnabled)) {
            ctx.setSnapshotEnabled(true);
        }

        final String http = builder.getValue(messages[28]);
        final boolean snapshot = Boolean.parseBoolean(builder.getValue(messages[27]));
        if (snapshot) {
            ctx.setSnapshotRequested(true);
        }

        // Set even when the field is absent, so the guid may be null.
        ctx.setRequestGuid(builder.getValue(messages[24]));

        ctx.setHttpHeader(http);

        // The raw header is kept on the context along with the parsed values.
        ctx.setCorrelationHeader(header);

        final String entryDetail = builder.getValue(messages[22]);
        if (entryDetail != null) {
            ctx.setEntryDetail(entryDetail);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(messages[33] + correlationSessionId + "" + dataCollectorsList + "");
            LOG.debug(messages[29] + ComponentEntry.describe(exitPoints));
            LOG.debug(messages[32] + http + "");
            LOG.debug(messages[23] + ctx.getBusinessTransaction() + ']');
        }

        return ctx;
    }

    /*
     * Create a transaction context from an async correlation context
     */
    public static TransactionContext2 createTransactionFromContext(AsyncCorrelationContext context, BusinessTransaction2 businessTransaction) {
        // Builds the context only from the async correlation context and the given transaction. It
        // never consults the registry, and it always marks the result as async.
        AsyncTransactionContext ctx = new AsyncTransactionContext(businessTransaction);
        ctx.setAsync(true);
        ctx.setSnapshotRequested(context.isSnapshotRequested());
        ctx.setSnapshotSequence(context.getSnapshotSequence());
        ctx.setEntryDetail(context.getEntryDetail());
        ctx.setRequestGuid(context.getRequestGuid());
        ctx.setAsyncContext(context);
        return ctx;
    }

    /**
     * Zips four parallel header lists by index. The count is the smallest list size, so with sizes
     * 3, 3, 2 and 3 only two entries are built and the extras are dropped. Each tag is mapped to a
     * TransactionExitPointType through EnumUtils.valueOf.
     */
    public static List<ComponentEntry> parseExitPoints(HeaderBuilder builder) {
        boolean isDebugEnabled = TransactionMonitor.pc;

        List<ComponentEntry> exitPoints = new ThreadSafeList<ComponentEntry>();
        List<String> entryCallerIds = splitList(builder.getValue(messages[6]));
        List<String> tags = splitList(builder.getValue(messages[7]));
        List<String> urlTags = splitList(builder.getValue(messages[8]));
        List<String> sessionIds = splitList(builder.getValue(messages[9]));

        int count = Math.min(Math.min(entryCallerIds.size(), sessionIds.size()), Math.min(tags.size(), urlTags.size()));
        for (int i = 0; i < count; i++) {
            String callerId = entryCallerIds.get(i);
            String componentId = sessionIds.get(i);
            TransactionExitPointType entryPointType = EnumUtils.valueOf(TransactionExitPointType.class, tags.get(i));
            String url = urlTags.get(i);
            exitPoints.add(new ComponentEntry(callerId, componentId, entryPointType, url));
            if (isDebugEnabled)
                break;
        }
        return exitPoints;
    }

    /**
     * Registers the ID carried by the last exit point when its detail contains the marker.
     *
     * @param exitPoints list of to componentIds
     */
    public static void addCorrelationHeader(List<ComponentEntry> exitPoints) {
        // Only the last exit point is inspected, and an empty list does nothing.
        int jdbcCallCount = exitPoints.size();
        if (jdbcCallCount == 0) {
            return;
        }
        ComponentEntry componentEntry = exitPoints.get(jdbcCallCount - 1);
        String detail = componentEntry.getDetail();
        // When the detail holds the marker, the id taken from it must parse as a long. A
        // non-numeric id ends the method silently; a numeric one is added to the registry's seen
        // ids.
        if (detail != null && detail.contains(messages[16])) {
            String transactionID = BackendIdUtil.extractId(detail);
            long parsedId;
            try {
                parsedId = Long.parseLong(transactionID);
            } catch (NumberFormatException e) {
                return;
            }
            TransactionMonitorService.getTransactionMonitor().getBusinessTransactionRegistry().getSeenIds().add(Long.valueOf(parsedId));
        }
    }

    /**
     * Every header field in this class is split through this one helper.
     */
    private static List<String> splitList(String string) {
        return StringUtils.splitToList(string);
    }

    /**
     * Unwraps the ExitCall to its entry context and uses the TransactionContext2 overload.
     */
    public static String getExitCallCorrelation(ExitCall exitCall, String detail, TransactionExitPointType exitPointType) {
        return getExitCallCorrelation(exitCall.getEntryContext(), detail, exitPointType);
    }

    /**
     * Same unwrapping as above, for the end of the call.
     */
    public static void endExitCall(ExitCall exitCall, int timeTaken, TransactionExitPointType exitPointType, boolean uniqueId) {
        endExitCall(exitCall.getEntryContext(), timeTaken, exitPointType, uniqueId);
    }

    /**
     * Get the exit call
     *
     * @param tx     - transaction
     * @param detail - detail string for the snapshot call
     * @param exitPointType type of call
     * @return Correlation value
     */
    public static String getExitCallCorrelation(TransactionContext2 tx, String detail, TransactionExitPointType exitPointType) {
        // The sequence number is taken before the snapshot check, so every exit call uses one even
        // when no snapshot is recorded. The same number is then used both in the snapshot counter
        // and in the header.
        int callSequenceNumber = tx.nextCallSequence();
        String correlation;

        //check if snapshot required
        if (tx.isSnapshotting() && !tx.isExitCallLimitReached()) {
            // Snapshot data is built only when the transaction is snapshotting and its exit-call
            // limit has not been reached.
            SnapshotExitCall call = new SnapshotExitCall();
            String existingCounter = tx.getSnapshotSequenceCounter();
            //create composite counter if required
            if (existingCounter != null) {
                // A nested counter is formed by prefixing the transaction's existing counter to
                // this call's sequence number. Without an existing counter, the number alone is
                // used.
                call.setSnapshotSequenceCounter(existingCounter + "" + callSequenceNumber);
                if (TransactionMonitor.pc) {
                    call.setSnapshotSequenceCounter(String.valueOf(callSequenceNumber));
                }
            } else {
                call.setSnapshotSequenceCounter(String.valueOf(callSequenceNumber));
            }

            // The target component is set to this agent's own component id.
            call.setToComponentId(TransactionMonitorService.getTransactionMonitor().getAgentIdentity().getComponentIDString());
            call.setType(exitPointType);
            if (detail != null) {
                call.setDetailString(detail);
            }

            //call data collectors while holding the transaction's lock
            synchronized (tx) {
                // Data collectors run under the transaction's lock, the same lock that guards
                // header creation below.
                TransactionMonitorService.getTransactionMonitor().getDataCollectorManager().collect(tx, call);
            }
            // The call is stored for this thread, so endExitCall and setDetailString must run on
            // the same thread (or one given it by attachThread).
            snapshotCallHolder.set(call);
        }

        String callerComponent = TransactionMonitorService.getTransactionMonitor().getAgentIdentity().getComponentIDString();
        synchronized (tx) {
            // The header is built under the transaction's lock, so concurrent exit calls on one
            // transaction do not interleave while it is built.
            correlation = CorrelationHeaderBuilder.createHeaderForSequence(tx, exitPointType, callerComponent, callSequenceNumber, false);
            if (LOG.isDebugEnabled()) {
                LOG.debug(messages[15] + correlation + "");
            }
        }
        return correlation;
    }


    /**
     * End exit call
     *
     * @param tx         - transaction
     * @param exitPointType type of call
     */

    public static void endExitCall(TransactionContext2 tx, int timeTaken, TransactionExitPointType exitPointType, boolean uniqueId) {
        //check for snapshot calls
        if (tx.isSnapshotting()) {
            // The holder is read only while the transaction is snapshotting.
            SnapshotExitCall call = snapshotCallHolder.get();
            //add stack trace if no detail available
            if (call != null) {
                // An empty detail is replaced by the current thread's stack trace, so a recorded
                // call always has some detail.
                if (StringUtils.isEmpty(call.getDetailString())) {
                    call.setDetailString(StackTraceCapture.captureStackTrace(Thread.currentThread()));
                }
                call.setTimeTakenInMillis(timeTaken);
                // Removed so that the next exit call on this thread does not reuse this entry.
                snapshotCallHolder.remove();
            }
        }

        BusinessTransaction2 businessTransaction = tx.getBusinessTransaction();
        // Metrics are recorded only when a business transaction exists and is active; otherwise
        // nothing is recorded.
        if (businessTransaction != null) {
            if (businessTransaction.isActive()) {
                TransactionMonitorService.getTransactionMonitor().getExitCallMetrics().record(businessTransaction, timeTaken, TransactionMonitorService.getComponentIdString(), exitPointType, tx.getCorrelationId(), false, true, uniqueId);
            }
        }
    }

    /**
     * Set any additional details
     *
     * @param detail Additional details
     */
    public static boolean setDetailString(String detail) {
        // Returns false when the detail is null or no snapshot call is pending on this thread.
        // Otherwise it overwrites any existing detail, which also stops endExitCall from adding a
        // stack trace.
        if (detail == null)
            return false;
        SnapshotExitCall call = snapshotCallHolder.get();
        if (call == null)
            return false;
        call.setDetailString(detail);
        return true;
    }

    /*
     * Handle a limit violation
     */
    public static void reportFailure(String messageKey) {
        // Nothing is reported or logged unless the event reporter's shouldReport agrees for this
        // key. The message includes the current limit, and the one argument carries the rejected
        // name.
        final AgentContext monitor = TransactionMonitorService.getTransactionMonitor();
        if (monitor.getServices().getEventReporter().shouldReport(scrambledKey)) {
            String errorMessage = messages[14] + TransactionMonitorService.getTransactionMonitor().businessTransactionLimit.get() + messages[11] + messages[12] + messages[13];
            Map<String, Object> args = new HashMap<String, Object>(1);
            args.put(messages[10], messageKey);
            monitor.getServices().getEventReporter().report(scrambledKey, errorMessage, args);
            LOG.warn(messages[1] + messageKey + "");
            LOG.warn(messages[2] + TransactionMonitorService.getTransactionMonitor().businessTransactionLimit.get() + messages[4]);
        }
    }

    /**
     * Get the current thread's snapshot call
     *
     * @return Current snapshot call
     */
    public static SnapshotExitCall currentSnapshotCall() {
        // Null when no snapshot call is pending on the current thread.
        return snapshotCallHolder.get();
    }

    /**
     * Hand the snapshot call holder over to the given thread.
     *
     * @param child Child thread
     */
    public static void attachThread(Thread child) {
        // Hands the holder to the child through ThreadLocalPropagator, which is given LOG.
        ThreadLocalPropagator.propagate(child, LOG, snapshotCallHolder);
    }

    /**
     * Returns false when the rule engine or the context is missing. Any non-null context still has
     * its recording flag set, to false when there is no engine.
     */
    public static boolean markRecording(TransactionContext2 transactionInfo) {
        final Entry ruleEngine = TransactionMonitorService.getRuleEngine();
        boolean snapshot = false;
        if (ruleEngine != null && transactionInfo != null) {
            snapshot = ruleEngine.shouldRecord(transactionInfo);
        }
        if (transactionInfo != null) {
            transactionInfo.setRecording(snapshot);
        }
        return snapshot;
    }

    /**
     * Apply business trackers
     *
     * @param transactionInfo Transaction context to decorate
     * @param context         context for business data
     */
    public static void applyBusinessContext(TransactionContext2 transactionInfo, AsyncCorrelationContext context) {
        // Nothing here is null-checked: the rule engine, the context and its business transaction
        // must all be present.
        context.setBusinessData(TransactionMonitorService.getRuleEngine().getBusinessData(transactionInfo.getBusinessTransaction().getId()));
    }

    /**
     * Only a one-character string is XORed here, with 13; longer strings pass through unchanged to
     * decodeString.
     */
    private static char[] toXorChars(final String a) {
        final char[] ret = a.toCharArray();
        if (ret.length == 1) {
            ret[0] ^= 13;
        }
        return ret;
    }

    /**
     * XORs the array in place, with index i using key[i % 5], then interns the result, so equal
     * outputs share one String instance.
     */
    private static String decodeString(final char[] ret) {
        final char[] key = new char[5];
        key[0] = '5';
        key[1] = '>';
        key[2] = '\t';
        key[3] = '\u0016';
        key[4] = '\r';

        for (int i = 0, length = ret.length; i < length; i++) {
            ret[i] ^= key[i % key.length];
        }

        return new String(ret).intern();
    }
}
