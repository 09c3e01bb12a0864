/*
 * Writes a correlation header into an outgoing RMI request before it is sent. onMethodBegin
 * continues only when the transaction monitor has a current transaction whose current exit call
 * has the RMI exit point type. It builds a header string from that transaction and exit call with
 * CorrelationHeaderBuilder. It then calls a two-argument method on the first instrumented
 * parameter, passing the fixed correlationType and the header. onMethodEnd is empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WLSRMIClientCorrelationInterceptor extends AbstractBciInterceptor {
    private static final int interceptorId = FastInterceptorClassRegistry.Id.WLSRMIClientCorrelationInterceptor.ordinal();

    private static final Logger logger = Logger.getLogger(xorToString(toCharArrayXor("")));

    private static final String description = xorToString(toCharArrayXor(""));

    /**
     * Signature (int, Object), matching the type code and header string that onMethodBegin passes.
     */
    private static final Class<?> paramTypes[] = new Class[] { int.class, Object.class };

    private static final String strings[] = {
        xorToString(toCharArrayXor("")), 
        xorToString(toCharArrayXor("")), 
        xorToString(toCharArrayXor("")), 
        xorToString(toCharArrayXor("")), 
        xorToString(toCharArrayXor("")), 
    };

    /**
     * Passed as the int argument of the reflective call; the same value is used for every request.
     */
    public static final int correlationType = 31;

    @Override
    public String getName() {
        return strings[0];
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Turn on passing parameters to onMethodBegin.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBegin(Object instrumentedObject, String className, String methodName,
            Object[] bciParameters, int methodHashCode)
    {
        TransactionContext2 activeTransaction = TransactionMonitorService
        .getTransactionMonitor().getCurrentTransaction();

        // With no transaction, the request is left untouched and null is returned.
        if (activeTransaction == null) {
            return null;
        }

        ExitCallContext exitCall = activeTransaction.getCurrentExitCall();
        // Checking the type keeps RMI headers off requests whose current exit call belongs to
        // another exit point type.
        if (exitCall == null || exitCall.getExitPointType() != TransactionExitPointType.RMI) {
            return null;
        }

        Object wlsReqObj = bciParameters[0];

        try {
            // The header is built fresh on every call from the current transaction and exit call
            // state; it is not cached.
            String target = CorrelationHeaderBuilder.createHeaderFromContext(activeTransaction, exitCall);
            int reqType = correlationType;

            // reqType is boxed into an Integer inside the Object array. Because paramTypes
            // declares int.class, reflection unboxes it when invoking.
            ReflectionHelper.invokeMethodChecked(wlsReqObj, strings[1],
                    paramTypes, new Object[] { reqType, target });

            if (logger.isDebugEnabled()) {
                logger.debug(strings[3] + target
                        + strings[4] + exitCall + "");
            }
        } catch (ReflectionException2 e) {
            // Expected reflection failures are dropped silently, and only unexpected ones are
            // logged as errors. Either way the method returns null. Exception types other than
            // ReflectionException2 are not caught here.
            if (!e.isExpected()) {
                logger.error(strings[2], e);
            }
        }
        return null;
    }

    @Override
    public void onMethodEnd(Object returnValue, Object instrumentedObject,
            String className, String methodName,
            Object[] bciParameters, Throwable throwable, Object context,
            int methodHashCode)
    {

    }

    // Decodes the obfuscated string constants.
    private static char[] toCharArrayXor(String s) {
        // Only a single-character input is XORed with one fixed key. Any other string is returned
        // unchanged as a char array.
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x2c;
        }
        return c;
    }

    private static String xorToString(char[] c) {
        // Each character is XORed in place with one of five keys chosen by index modulo 5, and the
        // resulting string is interned.
        for (int i = 0; i < c.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 44;
                    break;
            }
            c[i] ^= key;
        }
        return new String(c).intern();
    }
}
