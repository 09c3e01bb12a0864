/*
 * Records the SOAP endpoint of an outgoing call on the current thread's transaction context. When
 * an instrumented method begins, onMethodBegin looks up the transaction context. If one exists, it
 * reflectively reads a field of the first argument, then a field of that value, and stores the
 * resulting string as the endpoint. The flag methods ask the engine to pass parameters to
 * onMethodBegin and not to call onMethodEnd, so all the work happens at method entry. The logger,
 * name, description and message texts are built once at class load by passing literals through
 * toXorChars and then decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class GlueSoapCallInterceptor extends AbstractBciInterceptor {
    /**
     * Static fields are initialized in textual order. The two helper methods are static, so these
     * initializers can call them even though the methods are declared further down.
     */
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    /**
     * The ordinal of this interceptor's registry enum entry serves as its numeric id, so
     * reordering that enum changes the value returned by getInterceptorId.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.GlueJavaToSOAPCallInterceptor.ordinal();
    private static final String description = decodeString(toXorChars(""));
    private static final String name = decodeString(toXorChars(""));

    /**
     * Texts are used by position: index 0 prefixes the debug message and index 1 is the warning
     * text. Indexes 3 and 2 are the two field names read by extractString, in that order.
     */
    private static final String[] strings = {decodeString(toXorChars("")),
                                             decodeString(toXorChars("")),
                                             decodeString(toXorChars("")),
                                             decodeString(toXorChars(""))};


    @Override
    public Object onMethodBegin(Object invokedObject,
                                String invokedClassName,
                                String methodName,
                                Object[] params,
                                int methodId) {
        // Without an active transaction context there is nothing to attach the endpoint to, so the
        // call is ignored.
        TransactionContext2 ctx = TransactionMonitorService.getInstance().getTransactionContext();
        if (ctx != null) {
            // params[0] is read directly. This relies on shouldPassParamsToOnMethodBegin returning
            // true and on the intercepted method taking at least one argument.
            String soapEndpoint = extractString(params[0]);
            ctx.setSoapEndpoint(soapEndpoint);
            // The guard avoids building the concatenated message when debug logging is off.
            if(logger.isDebugEnabled())
              logger.debug(strings[0] + soapEndpoint);
        }
        // No state is handed on, since shouldCallOnMethodEnd returns false and nothing is needed
        // at method end.
        return null;
    }

    @Override
    public void onMethodEnd(Object returnValue,
                            Object invokedObject,
                            String invokedClassName,
                            String methodName,
                            Object[] params,
                            Throwable thrownException,
                            Object existingReturnValue,
                            int methodId) {
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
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
     * Performs two reflective field reads: first the field named by strings[3] on o, then the
     * field named by strings[2] on that result. It returns the inner value's toString. A null
     * outer value yields an empty string. A ReflectionException2 is logged as a warning unless
     * marked ignorable, and it also yields an empty string.
     */
    String extractString(Object o) {
        try {
            Object inner = ReflectionHelper.getFieldValue(o,strings[3]);
            if (inner == null) {
                return "";
            }
            return ReflectionHelper.getFieldValue(inner,strings[2]).toString();
        } catch (ReflectionException2 e) {
            if (!e.isIgnorable()) {
              logger.warn(strings[1],e);
            }
        }
        return "";
    }


    /**
     * First step of the string decoding: flips the first character of short strings.
     * @param input the encoded string
     * @return the characters of the string
     */
    private static char[] toXorChars(final String input) {
        char[] chars = input.toCharArray();
        // Only a single-character input has its one character XORed with 86 before the
        // per-position pass; empty and longer inputs pass through unchanged.
        if (chars.length == 1) {
            chars[0] = (char) (86 ^ chars[0]);
        }
        return chars;
    }

    /**
     * Second step of the string decoding: XORs each character with a rotating key.
     * @param input the characters to decode
     * @return the decoded string
     */
    private static String decodeString(char[] input) {
        // Each character is XORed with one of five key values chosen by its index modulo 5. For
        // example, index 0 uses 56, index 1 uses 8, and index 5 wraps back to 56. The array is
        // changed in place and the result is interned.
        int len = input.length;
        for ( int i = 0; len > i; ++i ) {
            char xn = input[i];
            int xi;
            switch (i % 5) {
                case 0:
                    xi = 56;
                    break;
                case 1:
                    xi = 8;
                    break;
                case 2:
                    xi = 71;
                    break;
                case 3:
                    xi = 81;
                    break;
                default:
                    xi = 86;
                    break;
            }
            input[i] = (char) (xn ^ xi);
        }
        return new String(input).intern();
    }
}
