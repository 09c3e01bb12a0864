/*
 * Intercepts instrumented methods and records a custom activity for a call when the rule found by
 * its config id matches and the thread is inside a transaction. Both onMethodBegin and onMethodEnd
 * look the rule up and hand off to recordActivity. recordActivity records in only one of the two
 * phases, the one picked by the rule's isOnMethodEnd setting. The recording itself goes to
 * CustomActivityHelper.recordActivityCall, together with the current transaction context and this
 * instance's logger adapter. Any failure in either callback is caught and logged rather than
 * leaving the interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InterceptorBase extends AbstractBciInterceptor {
    private static final Logger logger = Logger.getLogger(InterceptorBase.xorDecode(InterceptorBase.xorChars("")));
    public static final String NAME = InterceptorBase.xorDecode(InterceptorBase.xorChars(""));
    public static final String DESCRIPTION = InterceptorBase.xorDecode(InterceptorBase.xorChars(""));
    /**
     * Global switch shared by all instances and checked first in recordActivity; volatile, so a
     * change made on one thread is seen by the next callback on any other thread.
     */
    public static volatile boolean disabled = false;
    /**
     * Per-instance wrapper around the shared static logger, handed to recordActivityCall with each
     * recorded call.
     */
    private LoggerAdapter loggerAdapter = new LoggerAdapter(logger);
    /**
     * Message constants: index 3 is the error message for caught failures, 1 is the prefix for the
     * non-match debug line, and 2 and 0 are the message and exception text of the closing debug
     * log in recordActivity.
     */
    private static final String[] strings = {InterceptorBase.xorDecode(InterceptorBase.xorChars("")), InterceptorBase.xorDecode(InterceptorBase.xorChars("")), InterceptorBase.xorDecode(InterceptorBase.xorChars("")), InterceptorBase.xorDecode(InterceptorBase.xorChars("")) };

    /**
     * Returns null as its state, because onMethodEnd looks the rule up again by configId and does
     * not use the state; end=false marks the begin phase, before any throwable or return value
     * exists.
     */
    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramArgs, int configId) {
        // Catching Throwable keeps any failure inside this callback, where it is only logged; that
        // includes a NullPointerException in recordActivity if the rule is null.
        try {
            ActivityMonitorConfig rule = CustomActivityHelper.findRuleConfig(configId);
            recordActivity(rule, invokedObject, className, methodName, paramArgs, null, null, configId, false);
        } catch (Throwable e) {
            logger.error(strings[3], e);
        }
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramArgs, Throwable throwable, Object returnValue, int configId) {
        try {
            ActivityMonitorConfig rule = CustomActivityHelper.findRuleConfig(configId);
            recordActivity(rule, invokedObject, className, methodName, paramArgs, throwable, returnValue, configId, true);
        } catch (Throwable e) {
            logger.error(strings[3], e);
        }
    }

    /**
     * Checks run in order: skip when disabled or on a bootstrap thread, skip when the match
     * conditions fail, skip the phase the rule does not ask for, then record only if a transaction
     * context is current.
     */
    protected void recordActivity(ActivityMonitorConfig rule, Object invokedObject, String className, String methodName, Object[] paramArgs, Throwable throwable, Object returnValue, int configId, boolean end) throws ReflectionException2, ClassNotFoundException {
        if (disabled || CustomActivityHelper.isBootstrapThread()) {
            return;
        }
        boolean debug = logger.isDebugEnabled();
        // The two trailing arguments are null in both phases, so the condition check never
        // receives this call's throwable or return value.
        if (!CustomActivityHelper.matchesActivityConditions(rule.getMatchConditions(), invokedObject, className, methodName, paramArgs, null, null)) {
            if (debug) {
                logger.debug(strings[1] + className + "" + methodName);
                return;
            }
            return;
        }
        // Passes only when rule.isOnMethodEnd() equals end. Example: for a rule set to method end,
        // a begin call (end=false) gives (false || true) && (true || false), which is true, so it
        // returns; at end both operands of the first half are false and recording goes on.
        if ((!rule.isOnMethodEnd() || !end) && (rule.isOnMethodEnd() || end)) {
            return;
        }
        // Without a current transaction context nothing is recorded and control goes straight to
        // the closing debug log.
        TransactionContext2 txContext = TransactionMonitorService.getTransactionMonitor().getCurrentTransactionContext();
        if (null != txContext) {
            CustomActivityHelper.recordActivityCall(rule.getActivityConfig(), txContext, rule, invokedObject, className, methodName, paramArgs, throwable, returnValue, configId, this.loggerAdapter);
            // A zero flowState returns right after recording; any other value falls through to the
            // same debug log as the no-context case.
            if (ActivityMonitorConfig.flowState == 0) {
                return;
            }
        }
        if (debug) {
            // The Exception is never thrown; it only makes the debug entry carry the current stack
            // trace.
            logger.debug(strings[2], new Exception(strings[0]));
        }
    }

    @Override
    public int getInterceptorId() {
        int i = FastInterceptorClassRegistryBoot.getActivityProducerInProcessCorrelationInterceptorId();
        return i;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * This flag and the two below ask for parameters, an onMethodEnd callback and the return
     * value, which the begin and end paths pass on to matching and recording.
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
        return 5000;
    }

    // First step of decoding an obfuscated string constant: single-character strings get an extra XOR.
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7b;
        }
        return chars;
    }

    // Second step: XOR each character with a repeating five-value key.
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
