/*
 * Interceptor that, on top of ExitPointInterceptor, begins handling only when the thread has no
 * current transaction, and ends the current transaction once the method completes. Both hooks
 * delegate to the superclass and, at debug level, log the transaction state before and after.
 * onMethodBegin and onMethodEnd use the monitor captured in the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionStateLogger;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ScalaEntryInterceptor extends ExitPointInterceptor {
    /**
     * Fetched once per instance in the constructor and reused by both hooks.
     */
    private final TransactionMonitor monitor;
    private static final String interceptorName;
    private static final String interceptorDescription;

    /**
     * Indexes 2 and 3 label the before and after state logs in onMethodBegin; indexes 0 and 1 do
     * the same in onMethodEnd.
     */
    private static final String[] lookupStrings;

    private static Logger log;

    static {
        String[] string = new String[4];
        interceptorName = decodeString(decodeChars(""));
        interceptorDescription = decodeString(decodeChars(""));
        string[0] = decodeString(decodeChars(""));
        string[1] = decodeString(decodeChars(""));
        string[2] = decodeString(decodeChars(""));
        string[3] = decodeString(decodeChars(""));

        lookupStrings = string;
        log = Logger.getLogger(decodeString(decodeChars("")));
    }

    /**
     * Declared after the static block, so it is initialized later in class initialization; neither
     * depends on the other.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.AkkaConsumerInterceptor.ordinal();

    public ScalaEntryInterceptor() {
        monitor = TransactionMonitorService.getTransactionMonitor();
    }

    @Override
    public Object onMethodBegin(Object instrumentedObject, String methodName, String methodDesc, Object[] params, int methodCallId) {
        // If the thread already has a context, don't instrument
        if (monitor.getCurrentTransaction() != null) {
            // Returns before the superclass hook, so an already running transaction is left
            // untouched.
            return null;
        }

        // Log entry
        if (log.isDebugEnabled()) {
            TransactionStateLogger.logState(log, lookupStrings[2], monitor);
        }

        // Call super
        Object rval = super.onMethodBegin(instrumentedObject, methodName, methodDesc, params, methodCallId);

        // Log exit
        if (log.isDebugEnabled()) {
            TransactionStateLogger.logState(log, lookupStrings[3], monitor);
        }

        // Return rval
        return rval;
    }

    @Override
    public void onMethodEnd(Object instrumentedObject, Object returnValue, String methodName, String methodDesc, Object[] params,
        Throwable throwable, Object returnValueWrapper, int methodCallId) {
        // Nothing to do without an instrumented object
        if (instrumentedObject == null) {
            // The only early exit; it does not check whether onMethodBegin returned early.
            return;
        }

        // Log entry
        if (log.isDebugEnabled()) {
            TransactionStateLogger.logState(log, lookupStrings[0], monitor);
        }

        // Call super
        super
            .onMethodEnd(instrumentedObject, returnValue, methodName, methodDesc, params, throwable, returnValueWrapper, methodCallId);

        // Log exit
        if (log.isDebugEnabled()) {
            TransactionStateLogger.logState(log, lookupStrings[1], monitor);
        }

        // End the transaction
        monitor.getTransactionControl().endTransaction();
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    /**
     * In-place XOR with keys cycled by position; for example index 4 gives 4 % 5 = 4 and key 126.
     * The result is interned.
     */
    private static String decodeString(char[] charArray) {
        int len = charArray.length;
        char[] result = charArray;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 126;
                    break;
            }
            result[i] = (char) (result[i] ^ key);
        }
        return (new String(result)).intern();
    }

    /**
     * A one-char input is XORed with '~' and then with 18 at index 0.
     */
    private static char[] decodeChars(String text) {
        char[] result = text.toCharArray();
        if (result.length == 1) {
            result[0] = (char) (result[0] ^ '~');
        }
        return result;
    }
}
