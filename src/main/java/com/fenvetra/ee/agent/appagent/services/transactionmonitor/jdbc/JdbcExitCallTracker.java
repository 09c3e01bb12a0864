/*
 * Records JDBC exit calls per thread, keyed by the invoked object, in an ExitCallConfig held in
 * the ThreadLocalStore of one static instance. startCall or startSnapshotCall creates that config
 * lazily and opens an entry, while setCompleted and endCall mark the entry done and stamp its end
 * time. finishCall stores the time since the entry's start as its iteration time and reports the
 * entry once that time passes the snapshot threshold. reportError sends an error to the
 * transaction monitor and reports the call. Reports reach the transaction's snapshot candidate
 * only while a snapshot is in progress on a transaction that was not restarted.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.TimeUtil;

/**
 * Tracks JDBC exit calls per thread, including the time spent in result set iteration
 * and the number of rows iterated for a jdbc call.
 */
public class JdbcExitCallTracker {

    private static final String[] decodedStrings = {
            decode("".toCharArray()),
            decode("".toCharArray()),
            decode("".toCharArray()),
            decode("".toCharArray())
    };

    private static final JdbcExitCallTracker instance = new JdbcExitCallTracker();

    /**
     * The same array is passed to every exit call this class reports.
     */
    private static final NameValuePair[] defaultProperities =
            new NameValuePair[] {new NameValuePair(decodedStrings[2], decodedStrings[3])};
    private final ThreadLocalStore<ExitCallConfig> threadState = new ThreadLocalStore<ExitCallConfig>();


    /**
     * Checked only when a call starts; the completion, end, error and finish methods still act on
     * entries that already exist.
     */
    public static boolean disabled = false;

    /**
     * The first call on a thread creates and stores that thread's ExitCallConfig; later calls
     * reuse it.
     */
    public static void startCall(Object invokedObj, String className, String methodSignature) {
        if (disabled)
            return;

        ExitCallConfig ts = instance.threadState.get();
        if(null == ts) {
            ts = new ExitCallConfig();
            instance.threadState.set(ts);
        }
        ts.beginEntry(invokedObj, className, methodSignature);
    }

    public static void startSnapshotCall(Object invokedObj, SnapshotExitCall sec) {
        if (disabled)
            return;

        ExitCallConfig ts = instance.threadState.get();
        if(null == ts) {
            ts = new ExitCallConfig();
            instance.threadState.set(ts);
        }
        ts.beginExitCall(invokedObj, sec);
    }

    /**
     * Does nothing on a thread that never started a call, or after clear.
     */
    public static void setCompleted(Object invokedObj, boolean isExecuteBatch) {
        ExitCallConfig ts = instance.threadState.get();

        if(null != ts) {
            ts.endEntry(invokedObj, isExecuteBatch);
        }
    }

    public static void endCall(Object invokedObj) {
        ExitCallConfig ts = instance.threadState.get();

        if(null != ts) {
            ExitCallEntry entry = ts.getEntry(invokedObj);
            if(entry != null) {
                long endTime = TimeUtil.now();
                entry.setEndTime(endTime);
            }
        }
    }

    /**
     * The error message is the decodedStrings[0] prefix plus the entry's detail string. The exit
     * call is then reported with the time since the entry started, narrowed to int, and with a
     * null ErrorInfo, so the snapshot exit call itself gets no error count from this path.
     */
    public static void reportError(Object invokedObj, String originalSignature, String className, Object error) {
        ExitCallConfig ts = instance.threadState.get();

        if(ts != null) {
            ExitCallEntry entry = ts.getEntry(invokedObj);
            if(null != entry) {
                final StringBuilder builder = new StringBuilder();
                builder.append(decodedStrings[0]).append(entry.getDetailString()).append("");
                ErrorInfo errorInfo = ErrorFactory.createError(error, builder.toString());

                TransactionMonitor tmService = TransactionMonitorService.getTransactionMonitor();
                tmService.getErrorHandler().reportError(errorInfo);
                reportExitCall(originalSignature, className, entry, (int) (TimeUtil.now() - entry.getStartTime()), null);
            }
        }
    }

    public static void finishCall(Object invokedObj, String originalSignature, String className) {
        ExitCallConfig ts = instance.threadState.get();

        if(ts != null) {
            ExitCallEntry entry = ts.getEntry(invokedObj);
            if(entry != null) {
                long endTime = TimeUtil.now();
                // A start of 1000 and a current time of 1250 give 250, which is stored as the
                // iteration time. The entry is marked finished whatever the result, and it is
                // reported only when 250 is strictly greater than the snapshot threshold and it
                // has not been reported before.
                int duration = (int)((endTime - entry.getStartTime()));
                entry.setIterationTime(duration);
                entry.markFinished();
                if(!entry.isReported()) {
                    if(entry.getIterationTime() > TransactionMonitorService.getTransactionMonitor().getConfig().getSnapshotThreshold())
                        reportExitCall(originalSignature, className, entry, duration, null);
                }
            }
        }
    }

    private static void reportExitCall(final String originalSignature, final String className, ExitCallEntry entry, final int duration, final ErrorInfo errorInfo) {
        final boolean verboseSnapshotFlagEnabled = DebugFlags.verbose;

        TransactionMonitor tmService = TransactionMonitorService.getTransactionMonitor();
        final TransactionContext2 txn = tmService.getCurrentContext();
        // Without an active, unrestarted snapshot and a candidate, nothing is recorded and the
        // entry stays unreported.
        if (txn != null && txn.isSnapshotInProgress() && !txn.isRestarted()){
            Candidate candidate = txn.getCandidate();
            if(null != candidate) {
                final StringBuilder builder = new StringBuilder();
                SnapshotExitCall txnCall = new SnapshotExitCall();
                if(errorInfo != null) {
                    txnCall.setErrorCount(1);
                    txnCall.setErrorDetails(errorInfo.getDetails().toString());
                }
                builder.append(originalSignature).append("").append(className);
                txnCall.setCallingMethod(builder.toString());
                txnCall.setTimeTakenInMillis(duration);
                // set the snapshot sequence counter
                String prefix = txn.getSequencePrefix();
                // With a prefix, the counter is the prefix followed by the count, so a prefix of p
                // and a count of 3 give p3; when verbose is on, it is replaced by the plain count.
                // Without a prefix it is the plain count.
                int totalTxnCount = txn.getTotalTxnCount();
                if(prefix != null) {
                    builder.setLength(0);
                    builder.append(prefix).append("").append(totalTxnCount);
                    txnCall.setSnapshotSequenceCounter(builder.toString());
                    if(verboseSnapshotFlagEnabled)
                        txnCall.setSnapshotSequenceCounter(String.valueOf(totalTxnCount));

                } else {
                    txnCall.setSnapshotSequenceCounter(String.valueOf(totalTxnCount));
                }

                txnCall.setToComponentId(entry.getToComponentId());

                // set the entry specific details
                txnCall.setType(TransactionExitPointType.JDBC);
                txnCall.setExitPointName(decodedStrings[1]);
                txnCall.setProperties(defaultProperities);
                txnCall.setDetailString(entry.getDetailString());
                txnCall.addResultSetIterationTime(entry.getIterationTime());
                txnCall.addResultSetRowsCount(entry.getRowsCount());
                // The entry keeps a reference to the exit call only when the candidate reports
                // true from addExitCall.
                boolean containChild = candidate.addExitCall(txnCall);
                if(containChild) {
                    entry.setExitCall(txnCall);
                }
                // With an error and verbose off, the method returns before marking the entry
                // reported, so a later finishCall can still report it.
                if(errorInfo != null) {
                    txnCall.setErrorCount(1);
                    txnCall.setErrorDetails(errorInfo.getDetails().toString());
                    if(!verboseSnapshotFlagEnabled)
                        return;
                }

                entry.setReported(true);
            }
        }
    }

    /**
     * Empties only the calling thread's slot; its next startCall creates a fresh ExitCallConfig.
     */
    public static void clear() {
        instance.threadState.set(null);
    }

    /**
     * Clears state for all threads; a ReflectionException from the store is swallowed.
     */
    public static void clearQuietly() {
        try {
            instance.threadState.clearAll();
        } catch(ReflectionException e) {}
    }

                /**
                 * XORs each character in place with 120, 64, 93, 109 or 95 by position modulo 5,
                 * and interns the result. Callers here pass raw characters with no
                 * single-character step first.
                 */
                private static String decode(char[] chars) {
                                int length = chars.length;
                                for (int i = 0; i < length; i++ ) {
                                    chars[i] ^= switch (i%5) {
                                    case 0 -> 120;
                                    case 1 -> 64;
                                    case 2 -> 93;
                                    case 3 -> 109;
                                    default -> 95;
                                    };
                                }
                                return new String(chars).intern();
                            }
}
