/*
 * Web-service exit point for servlet invocations. It builds a ClassFilter on each onMethodBegin
 * and uses it both as the call details and as input to the ExecutionFlags exit call. When
 * AbstractWebServiceExitCall.hasBackendCondition() holds, onMethodBegin reads a field of the
 * invoked object reflectively and tests whether its class name contains a given text. It also
 * matches the second argument's class against the filter before deciding whether to run the base
 * handling. createDetails and createExitCallFor read the filter from an instance field, so they
 * depend on a prior onMethodBegin.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServletInvocationInterceptor extends WebServiceExitPoint {

    /**
     * Replaced on every onMethodBegin and read by createDetails and createExitCallFor; it stays
     * null until the first call.
     */
    ClassFilter exitHelper = null;
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    /**
     * Texts are used by position: 0 is the description, 1 the name, 2 the error message and 3 the
     * debug message. 4 is the class-name fragment tested, and 5 is the field read from the invoked
     * object.
     */
    private static final String[] strings = {decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))};

    @Override
    public void onMethodBegin(final MethodExecutionEnvironment env) {
        // The mode is read once, so a single call acts on one value throughout.
        int mode = ExecutionFlags.errorMode;
        exitHelper = new ClassFilter(env);

        if (AbstractWebServiceExitCall.hasBackendCondition()) {
            boolean matchServlet = false;
            try {
                // A reflection failure leaves matchServlet false, which sends the call to the else
                // branch and the base handling.
                Object endpoint = ReflectionHelper.getFieldValue(env.getInvokedObject(),strings[5]);
                matchServlet = endpoint != null && endpoint.getClass().getName().contains(strings[4]);
            } catch (ReflectionException2 e) {
                if (!e.isIgnorable())
                    logger.error(strings[2], e);
            }

            // The length check guards the read of params[1]. The debug branch is taken only when
            // the field matched and the filter returns null for the second argument's class;
            // otherwise the base handling runs.
            if (matchServlet && env.getParamValues() != null && env.getParamValues().length >= 2
                    && exitHelper.match(env.getParamValues()[1].getClass()) == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[3]);
                    if (mode != 0)
                        super.onMethodBegin(env);
                }
            } else {
                super.onMethodBegin(env);
            }

            // With mode 0 the method ends here. The base call below therefore runs only for a
            // non-zero mode or when no backend condition holds.
            if (mode == 0)
                return;
        }

        super.onMethodBegin(env);
    }

    @Override
    public String getName() {
        return strings[1];
    }

    @Override
    public String getDescription() {
        return strings[0];
    }

    @Override
    protected ExitCall createExitCallFor(final MethodExecutionEnvironment methodExecutionEnvironment,
                                         final WebServiceCallInfo context) {
        // Uses the filter built by the most recent onMethodBegin on this instance.
        return new ExecutionFlags(methodExecutionEnvironment, exitHelper);
    }


    @Override
    protected WebServiceCallInfo createDetails(final MethodExecutionEnvironment env) {
        // The filter doubles as the call details, so both the details and the exit call see the
        // same object.
        return exitHelper;
    }

    /**
     * First step of the string decoding: flips the first character of short strings.
     * @param input the encoded string
     * @return the characters of the string
     */
    private static char[] toXorChars(final String input) {
        char[] chars = input.toCharArray();
        // Only a single-character input has its character XORed with 61 first; other lengths pass
        // through.
        if (chars.length == 1) {
            chars[0] = (char) (61 ^ chars[0]);
        }
        return chars;
    }

    /**
     * Second step of the string decoding: XORs each character with a rotating key.
     * @param input the characters to decode
     * @return the decoded string
     */
    private static String decodeString(char[] input) {
        // Each character is XORed with the key at its index modulo 5 (74, 107, 122, 117, 61 in
        // turn), in place, and the result is interned.
        int len = input.length;
        for ( int i = 0; len > i; ++i ) {
            char xn = input[i];
            int xi;
            switch (i % 5) {
                case 0:
                    xi = 74;
                    break;
                case 1:
                    xi = 107;
                    break;
                case 2:
                    xi = 122;
                    break;
                case 3:
                    xi = 117;
                    break;
                default:
                    xi = 61;
                    break;
            }
            input[i] = (char) (xn ^ xi);
        }
        return new String(input).intern();
    }
}
