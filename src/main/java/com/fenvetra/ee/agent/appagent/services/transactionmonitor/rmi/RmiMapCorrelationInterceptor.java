/*
 * Writes a correlation header into a Map reached through the intercepted call's second argument.
 * onMethodBegin writes the header directly when the cache is enabled, as the cached-map
 * interceptor does. The entry is stored by calling a two-Object-parameter method on the Map
 * reflectively. The Map is never created here, and failing classes are not remembered, so each
 * call repeats the reflective attempt.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class RmiMapCorrelationInterceptor extends AbstractExitPointInterceptor {
    static Logger logger = Logger.getLogger(xorDecrypt(toXorChars("")));

    private static final String interceptorDescription = xorDecrypt(toXorChars(""));
    private static final String interceptorName = xorDecrypt(toXorChars(""));
    private static final String strings[] = {
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars(""))
    };

   /**
    * The lookup signature for the entry method: two Object parameters, holding the key and then
    * the value.
    */
   private static final Class<?>[] parameterTypes = new Class<?>[]{Object.class, Object.class};
   private static final String mapGetterName = xorDecrypt(toXorChars(""));
   private static final String entryMethodName = xorDecrypt(toXorChars(""));

    /**
     * When the cache is enabled the correlation data is written right away; the regular
     * handling only follows when the nesting depth is not zero.
     */
    @Override
    public void onMethodBegin(MethodExecutionEnvironment methodExecutionEnvironment) {
        // With the cache enabled, the header is written with a null context. At nesting depth
        // zero, the base handling is skipped.
        if (TransactionMonitorService.getTransactionMonitor().isCacheEnabled()) {
            startSnapshot(methodExecutionEnvironment, (TransactionContext2) null);
            if (JBossRemotingServerCorrelationInterceptor.nestingDepth == 0) {
                return;
            }
        }
        super.onMethodBegin(methodExecutionEnvironment);
    }

    @Override
    protected boolean isCollectingMetrics() {
        return false;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    protected boolean shouldResolveExitCall() {
        return false;
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext transactionContext) {
        throw new UnsupportedOperationException(strings[0]);
    }

    @Override
    protected boolean isSnapshotCapable() {
        return true;
    }

    @Override
    protected void startSnapshot(MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext2 transactionContext2) {
        try {
            // Index 1 selects the second argument. A missing or null argument is caught by the
            // outer catch and logged as an error.
            Object parameter = methodExecutionEnvironment.getParamValues()[1];
            Class<?> clazz = parameter.getClass();
            String correlationData;
            try {
                // the second argument exposes a Map through a no-arg method
                @SuppressWarnings("unchecked")
                Map<Object, Object> cache =
                        (Map<Object, Object>) ReflectionHelper.invokeNoArgMethod(parameter, mapGetterName);
                // A null context gives the empty header; otherwise the header is built from the
                // context and its call context.
                if( transactionContext2 != null ) {
                   correlationData = CorrelationHeaderBuilder.
                       createHeaderFromContext(transactionContext2, transactionContext2.getCallContext());
                } else
                   correlationData = CorrelationHeaderBuilder.emptyHeader();

                // Key strings[6] and the header are passed through invokeMethodChecked, so a
                // failed lookup or call surfaces as ReflectionException2 and reaches the inner
                // catch.
                ReflectionHelper.invokeMethodChecked(cache, entryMethodName, parameterTypes, new Object[]{strings[6], correlationData});

                if (logger.isDebugEnabled())
                    logger.debug(strings[2] + correlationData + "");
            } catch (ReflectionException2 e) {
                // The failure is only logged; with no skip cache, the same class is tried again on
                // every call.
                if (!e.isSilent())
                    logger.info(strings[5] + clazz.getName() + strings[1] + e);
                if (logger.isDebugEnabled())
                    logger.debug(strings[3] + clazz.getName(), e);
            }
        } catch (Exception e) {
            // Catches every other exception, including failures from reading the argument, so none
            // escapes onMethodBegin.
            logger.error(strings[4] + methodExecutionEnvironment, e);
        }
    }

    @Override
    protected void recordSnapshotCall(MethodExecutionEnvironment methodExecutionEnvironment, SnapshotExitCall snapshotExitCall) {
        throw new UnsupportedOperationException(strings[0]);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    // string decoding helpers
    private static char[] toXorChars(String string) {
        // A single-character input also gets an extra XOR with 105. xorDecrypt then cycles the
        // keys 25, 76, 61, 32, 105 by index mod 5.
        int xorConstant;
        char[] toXorChars = string.toCharArray();
        if (toXorChars.length == 1) {
            // strings shorter than two characters get an extra XOR on the first character
            xorConstant = 105;
            toXorChars[0] ^= xorConstant;
        }
        return toXorChars;
    }

    private static String xorDecrypt(char[] string) {
        int n;
        int length = string.length;
        for (n = 0; length > n; ++n) {
            char c = string[n];
            int n2 = 0;
            switch (n % 5) {
                case 0: {
                    n2 = 25;
                    break;
                }
                case 1: {
                    n2 = 76;
                    break;
                }
                case 2: {
                    n2 = 61;
                    break;
                }
                case 3: {
                    n2 = 32;
                    break;
                }
                default: {
                    n2 = 105;
                }
            }
            string[n] = (char) (c ^ n2);
        }
        String s = new String(string).intern();
        return s;
    }
}
