/*
 * Runs a configured custom activity rule when an instrumented method is entered or exited, and
 * records it against the current transaction or its open exit call. Each callback looks up the
 * rule by the interceptor config index. The rule's runsOnExit flag decides whether onMethodBegin
 * or onMethodEnd runs it, so a rule fires once per call. runAdvice takes the transaction context
 * from the transaction monitor's interception context and hands the recording to
 * CustomActivityHelper. Any Throwable from either callback is caught and sent to a rate-limited
 * logger instead of reaching the instrumented method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.RateLimitedLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor that runs custom activity rules on method entry or exit.
 */
public class ActivityProducerHook extends AbstractBciInterceptor {

    private static final Logger log = Logger.getLogger(decode(toChars("")));
    public static final String NAME = decode(toChars(""));
    public static final String DESCRIPTION = decode(toChars(""));
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.ActivityProducerInterceptor.ordinal();
    private static final RateLimitedLogger rateLimitedLog = new RateLimitedLogger(log, 10);
    /**
     * Passed to CustomActivityHelper so that errors it meets while applying a rule are reported
     * through this class's logger.
     */
    private LoggerAdapter errorReporter = new LoggerAdapter(log);
    private static final String[] LOG_MESSAGES = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    @Override
    public Object onMethodBegin(Object target, String className, String methodName, Object[] params, int interceptorConfigIndex) {
        try {
            // use the interceptor config index to find the mapper dynamically
            ActivityMonitorConfig configEntry = CustomActivityHelper.findRuleConfig(interceptorConfigIndex);
            // then execute this rule
            if (!configEntry.runsOnExit()) {
                // On entry the method has not finished, so the thrown value and the result are
                // both passed as null.
                runAdvice(configEntry, target, className, methodName, params, null, null, interceptorConfigIndex);
            }

        } catch (Throwable t) {
            // Catching Throwable also covers a null rule from findRuleConfig or a missing
            // interception context, not just the declared reflection and class-loading exceptions.
            rateLimitedLog.error(LOG_MESSAGES[0], t);
        }
        // onMethodEnd never reads its audit argument, so nothing needs to be carried over from
        // entry.
        return null;

    }

    @Override
    public void onMethodEnd(Object audit, Object target, String className, String methodName, Object[] params, Throwable thrown, Object returnVal, int interceptorConfigIndex) {
        try {
            // use the interceptor config index to find the mapper dynamically
            ActivityMonitorConfig configEntry = CustomActivityHelper.findRuleConfig(interceptorConfigIndex);
            // Exit rules run only here, because the thrown exception and the return value exist
            // only at this point.
            if (configEntry.runsOnExit()) {
                //runAdvice
                runAdvice(configEntry, target, className, methodName, params, thrown, returnVal, interceptorConfigIndex);
            }
        } catch (Throwable t) {
            rateLimitedLog.error(LOG_MESSAGES[0], t);
        }
    }


    /**
     * When flowControl is 0 and there is a transaction context, a rule that applies to the
     * transaction is recorded there and the method returns. Otherwise the activity goes to the
     * transaction's open exit call if there is one. If there is no open exit call, a rate-limited
     * warning naming the interception context is logged.
     */
    private void runAdvice(ActivityMonitorConfig mapper,
                           Object target, String className, String methodName, Object[] params,
                           Throwable error, Object result, int index)
            throws ClassNotFoundException, ReflectionException2 {

        int flowControl = ActivityMonitorConfig.flowControl;
        InterceptionContext interceptionContext = TransactionMonitorService.getTransactionMonitor().getInterceptionContext();
        TransactionContext2 txContext = interceptionContext.getTransactionContext();
        if (txContext != null) {
            if (mapper.appliesToTransaction()) {
               CustomActivityHelper.recordActivityCall(mapper.getActivityConfig(), txContext, mapper, target, className, methodName,
                       params, error, result, index, errorReporter);
               if (flowControl == 0) {
                   return;
               }
            }
            ExitCallContext exitCallContext = txContext.getExitCallContext();
            exitCallRecorded: {
                // A closed exit call is treated like a missing one, so activity is only added to
                // an exit call that is still open.
                if (null != exitCallContext && !exitCallContext.isClosed()) {
                   CustomActivityHelper.recordActivityForContext(mapper.getActivityConfig(), txContext,exitCallContext, target, className, methodName,
                           params, error, result, mapper, errorReporter);
                   if (flowControl == 0) {
                       // Leaving the labelled block skips the no-exit-call warning below.
                       break exitCallRecorded;
                   }
                }
                rateLimitedLog.warn(LOG_MESSAGES[2] + interceptionContext + LOG_MESSAGES[4]);
            }
            if (flowControl == 0) {
                return;
            }
        }
        // Reached with no transaction context when flowControl is 0; the new Exception makes the
        // warning carry the stack of the intercepted call.
        rateLimitedLog.warn(LOG_MESSAGES[3], new Exception(LOG_MESSAGES[1]));
    }

    /**
     * Parameters, the return value and the end callback are all requested so that rules can read
     * arguments on entry and the result or the thrown exception on exit.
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
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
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
     * A one-character input is XORed with 0x6d here before decode applies its own key; longer
     * inputs pass through unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6d;
        }
        return chars;
    }

    // Decodes an XOR-masked string constant.
    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its index modulo 5, so the keys repeat
        // every five characters; index 7 uses 119 because 7 % 5 = 2. The array is changed in place
        // and the result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
