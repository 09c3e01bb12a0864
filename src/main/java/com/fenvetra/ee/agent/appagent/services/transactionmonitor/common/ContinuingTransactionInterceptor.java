/*
 * Resumes a transaction stored under a name by the transaction monitor, rebinding it to the thread
 * that runs the intercepted method. On entry it first ends any continuing transaction on the
 * current thread through the demarcator. If the thread is then free, it asks the rule for a name
 * and looks up the stored transaction state under that name. When a state is found, the
 * transaction takes the current thread and the new entry class and method, and the thread state
 * gets the transaction and its thread context. Any snapshot candidate is then resumed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ContinuingTransactionInterceptor extends BaseTransactionInterceptor2 {
    private static final Logger CONTINUING_LOGGER;
    private static final LoggerAdapter HELPER;
    public static final String CONTINUING_NAME;
    public static final String CONTINUING_DESCRIPTION;
    private static final String[] strings;

    static {
        String[] stringArray = new String[3];
        char[] cArray = decodeChars("");
        stringArray[0] = decodeString(cArray);
        cArray = decodeChars("");
        stringArray[1] = decodeString(cArray);
        cArray = decodeChars("");
        stringArray[2] = decodeString(cArray);
        strings = stringArray;
        CONTINUING_NAME = decodeString(decodeChars(""));
        CONTINUING_DESCRIPTION = decodeString(decodeChars(""));
        cArray = decodeChars("");
        CONTINUING_LOGGER = Logger.getLogger(decodeString(cArray));
        HELPER = new LoggerAdapter(CONTINUING_LOGGER);
    }

    @Override
    public Object onMethodBegin(Object objectIntercepted, String className, String methodName, Object[] paramValues, int customActivityConfigIndex) {
        TransactionMonitor transactionMonitor = TransactionMonitorService.getTransactionMonitor();
        TransactionContext2 transaction = transactionMonitor.getCurrentTransaction();
        // A transaction already on this thread is ended first. If no demarcator is available, that
        // transaction stays and the method returns null without resuming anything.
        if (null != transaction) {
            ITransactionDemarcator demarcator = TransactionMonitorService.getDemarcator();
            if (demarcator != null) {
                demarcator.endContinuingTransactionAndRemoveCurrentThread();
                // The transaction is read again after ending, because ending may clear it from the
                // thread. Resumption goes ahead only if it is now gone.
                transaction = transactionMonitor.getCurrentTransaction();
            }
        }
        if (null == transaction) {
            ActivityMonitorConfig config = CustomActivityHelper.findRuleConfig(customActivityConfigIndex);
            // The rule's naming logic yields the lookup key. The thrown and return-value arguments
            // are null because this runs at method begin.
            Object txName = CustomActivityHelper.invokeAndRecord(config, objectIntercepted, className, methodName, paramValues, null, null, HELPER);
            if (null != txName) {
                TransactionState transactionState = transactionMonitor.getContinuingState(txName);
                // No state under that name means there is nothing to resume, so the call is logged
                // and passes through with a null state.
                if (transactionState == null) {
                    if (CONTINUING_LOGGER.isDebugEnabled()) {
                        CONTINUING_LOGGER.debug(strings[1] + txName + strings[2] + strings[0]);
                    }
                    return null;
                }
                transaction = transactionState.getTransaction();
                ThreadContext definition = transactionState.getDefinition();
                transactionState.getAttachment();
                if (null != transaction) {
                    transaction.setThread(Thread.currentThread());
                    transaction.setEntryClassName(className);
                    transaction.setEntryMethodName(methodName);
                    // The thread state is filled in before the candidate lookup below. That lookup
                    // fetches the transaction again through getCurrentTransaction rather than
                    // using the local variable.
                    transactionMonitor.getThreadState().setTransaction(transaction);
                    transactionMonitor.getThreadState().setThreadContext(definition);
                    Candidate candidate = transactionMonitor.getCurrentTransaction().getSnapshotCandidate();
                    if (null != candidate) {
                        candidate.resume();
                    }
                    // State 3 has bit 0 set, the same bit the base class ORs in for snapshots.
                    // onMethodEnd is inherited, and a non-null state makes it hand the end to the
                    // parent interceptor.
                    return (byte) 3;
                }
            }
        }
        return null;
    }

    /**
     * These three overrides ask for arguments at begin, for an onMethodEnd call, and for the
     * return value there. The inherited onMethodEnd passes that return value to the rule's
     * condition check.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public int getPriority() {
        return 9701;
    }

    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getContinuingTransactionInterceptorId();
    }

    @Override
    public String getName() {
        return CONTINUING_NAME;
    }

    @Override
    public String getDescription() {
        return CONTINUING_DESCRIPTION;
    }

    // Encoded literals of length one get an extra XOR step before decoding.
    private static char[] decodeChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2c;
        }
        return chars;
    }

    // XOR-decodes the characters in place with a repeating five-value key.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
