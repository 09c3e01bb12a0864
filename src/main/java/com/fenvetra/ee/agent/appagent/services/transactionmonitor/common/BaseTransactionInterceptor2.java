/*
 * Names business transactions from intercepted methods according to custom activity rules. Each
 * callback looks up the rule config by index and checks its conditions against the target and
 * arguments, plus the exception and return value at method end. It then tags the transaction at
 * begin, or at end when the rule asks for that. Tagging runs the rule's naming logic through
 * CustomActivityHelper and passes the resulting name to the transaction monitor. When the rule
 * starts a transaction, begin also delegates to the parent interceptor, and the byte state it
 * returns decides whether onMethodEnd delegates the end too.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractInterceptor;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class BaseTransactionInterceptor2 extends AbstractInterceptor {
    private static final Logger LOGGER;
    public static final String NAME;
    public static final String DESCRIPTION;
    private static final long NO_VALUE = -1;
    /**
     * Volatile, so a change made on one thread is seen by intercepted calls on every thread
     * without locking. While it is true, both callbacks return immediately.
     */
    public static volatile boolean disabled;
    private final LoggerAdapter helper = new LoggerAdapter(LOGGER);
    private static final String[] strings;

    static {
        String[] stringArray = new String[4];
        char[] cArray = decodeChars("");
        stringArray[0] = decodeString(cArray);
        cArray = decodeChars("");
        stringArray[1] = decodeString(cArray);
        cArray = decodeChars("");
        stringArray[2] = decodeString(cArray);
        cArray = decodeChars("");
        stringArray[3] = decodeString(cArray);
        strings = stringArray;
        NAME = decodeString(decodeChars(""));
        DESCRIPTION = decodeString(decodeChars(""));
        cArray = decodeChars("");
        LOGGER = Logger.getLogger(decodeString(cArray));
        disabled = false;
    }

    @Override
    public Object onMethodBegin(Object objectIntercepted, String className, String methodName, Object[] paramValues, int customActivityConfigIndex) {
        byte snapshotReason;
        // Bootstrap threads also return here, before any rule lookup, so no transaction work is
        // done on them.
        if (disabled || CustomActivityHelper.isBootstrapThread()) {
            return null;
        }
        boolean isDebug = LOGGER.isDebugEnabled();
        ActivityMonitorConfig config = CustomActivityHelper.findRuleConfig(customActivityConfigIndex);
        if (!CustomActivityHelper.matchesActivityConditions(config.getConditions(), objectIntercepted, className, methodName, paramValues, null, null)) {
            if (isDebug) {
                LOGGER.debug(strings[1]);
            }
            return null;
        }
        // Rules that tag on method end do nothing at begin. Returning null sends onMethodEnd into
        // its tag-on-end branch rather than delegating to the parent.
        if (config.isTagOnMethodEnd()) {
            return null;
        }
        boolean successFullyTagged = this.tagTransaction(config, objectIntercepted, className, methodName, paramValues, null, null, customActivityConfigIndex);
        // The snapshot decision is made even when tagging failed. The decider gets the tagging
        // outcome together with the rule, its parent rule and the monitor.
        boolean reportTxAsSnapshot = TransactionSnapshotDecider.shouldReportAsSnapshot(successFullyTagged, config, config.getParent(), TransactionMonitorService.getTransactionMonitor());
        Byte returnValue = null;
        // The parent interceptor is called only when the rule starts a transaction and tagging
        // succeeded. Its result is cast to a Byte state flag.
        if (config.isStartTransaction() && successFullyTagged) {
            returnValue = (Byte)super.onMethodBegin(objectIntercepted, className, methodName, paramValues, customActivityConfigIndex);
            TransactionContext2 txContext = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
            if (txContext != null && txContext.isActive() && LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[3] + txContext);
            }
        }
        if (reportTxAsSnapshot) {
            // Bit 0 marks snapshot reporting and is ORed into any flags the parent returned. With
            // no parent state the base is 0: a null parent result gives 1, and a parent result of
            // 2 gives 3.
            byte b = null == returnValue ? 0 : returnValue;
            snapshotReason = (byte)(b | 1);
            returnValue = this.createState(snapshotReason);
        }
        return returnValue;
    }

    @Override
    public void onMethodEnd(Object state, Object c, String className, String methodName, Object[] params, Throwable thrown, Object returnVal, int customActivityRule) {
        if (disabled || CustomActivityHelper.isBootstrapThread()) {
            return;
        }
        boolean isDebug = LOGGER.isDebugEnabled();
        ActivityMonitorConfig config = CustomActivityHelper.findRuleConfig(customActivityRule);
        if (!CustomActivityHelper.matchesActivityConditions(config.getConditions(), c, className, methodName, params, thrown, returnVal)) {
            if (isDebug) {
                LOGGER.debug(strings[1]);
            }
            return;
        }
        TransactionMonitor tm = TransactionMonitorService.getTransactionMonitor();
        // A non-null state means begin started a transaction or flagged a snapshot. In that case
        // the end goes to the parent and no end-time tagging is attempted.
        if (null != state) {
            TransactionContext2 txContext = tm.getCurrentTransaction();
            if (txContext != null && txContext.isActive() && LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[0] + txContext);
            }
            super.onMethodEnd(state, c, className, methodName, params, thrown, returnVal, customActivityRule);
            return;
        }
        if (config.isTagOnMethodEnd()) {
            boolean successFullyTagged = this.tagTransaction(config, c, className, methodName, params, thrown, returnVal, customActivityRule);
            // Unlike in onMethodBegin, the decider's answer is discarded here, so method end never
            // produces snapshot state.
            TransactionSnapshotDecider.shouldReportAsSnapshot(successFullyTagged, config, config.getParent(), tm);
        }
    }

    /**
     * Returns true only when the rule yields a non-null name that checkStringMatch does not flag.
     * A non-null name must be a String, or the cast throws.
     */
    private boolean tagTransaction(ActivityMonitorConfig config, Object objectIntercepted, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnVal, int customActivityRule) {
        Object txName = CustomActivityHelper.invokeAndRecord(config, objectIntercepted, className, methodName, paramValues, thrown, returnVal, this.helper);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(strings[2] + txName);
        }
        if (null == txName || CustomActivityHelper.checkStringMatch((String) txName, this.helper)) {
            return false;
        }
        // The name is recorded together with the rule index and this interceptor.
        TransactionMonitorService.getTransactionMonitor().tagTransaction((String) txName, customActivityRule, this);
        return true;
    }

    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getBaseTransactionInterceptorId();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    // Encoded literals of length one get an extra XOR step before decoding.
    private static char[] decodeChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 6;
        }
        return chars;
    }

    // XOR-decodes the characters in place with a repeating five-value key.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
