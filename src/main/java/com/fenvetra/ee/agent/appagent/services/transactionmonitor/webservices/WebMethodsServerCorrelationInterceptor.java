/*
 * Fast interceptor that, on entry to an intercepted method, reads a correlation value from the
 * method's first argument by reflection and sets it on the ComponentIdentity singleton, then
 * clears it on exit. onMethodBegin returns a non-null state object only when it has set a
 * correlation, and onMethodEnd uses that state to decide whether to clear it, which pairs the two
 * calls for each invocation. When the primary reflective call throws, a field-then-method fallback
 * is tried. The static lookupFailed flag is shared by all instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.FastInterceptorBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CommonConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebMethodsServerCorrelationInterceptor extends FastInterceptorBase {

    /**
     * Taken from the position of this interceptor's entry in the registry's Id enum, so reordering
     * that enum changes the id.
     */
    private static final int interceptorId =
      FastInterceptorClassRegistry.Id.WebMethodsServerCorrelationInterceptor.ordinal();

    private static final String description =
      decodeString(toXorChars(""));

    /**
     * Created before the static block below fills its fourteen slots; each slot is set exactly
     * once there.
     */
    private static final String[] encodedStrings = new String[14];

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Must stay true because onMethodBegin reads methodArguments[0].
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // require parameter data
        return true;
    }

    /**
     * Needed so that a correlation set in onMethodBegin is cleared when the method ends.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    // Static initializer
    static {
        encodedStrings[12] = decodeString(toXorChars(""));
        encodedStrings[5] = decodeString(toXorChars(""));
        encodedStrings[3] = decodeString(toXorChars(""));
        encodedStrings[8] = decodeString(toXorChars(""));
        encodedStrings[7] = decodeString(toXorChars(""));
        encodedStrings[10] = decodeString(toXorChars(""));
        encodedStrings[0] = decodeString(toXorChars(""));
        encodedStrings[6] = decodeString(toXorChars(""));
        encodedStrings[1] = decodeString(toXorChars(""));
        encodedStrings[9] = decodeString(toXorChars(""));
        encodedStrings[4] = decodeString(toXorChars(""));
        encodedStrings[11] = decodeString(toXorChars(""));
        encodedStrings[13] = decodeString(toXorChars(""));
        encodedStrings[2] = decodeString(toXorChars(""));
    }

    @Override
    public Object onMethodBegin(Object ticket, String className, String methodName, Object[] methodArguments, int type) {
        Object relationship = null;

        String soapwebserviceinvoke = "";

        // Assumes a non-null argument array with at least one element; an empty array would throw
        // ArrayIndexOutOfBoundsException before any try block is reached.
        Object soapwebservice = methodArguments[0];
        // A null first argument is logged at info level and yields null state, so onMethodEnd does
        // nothing for this invocation.
        if (soapwebservice == null) {
            logger.info(encodedStrings[11]);
            return null;
        }

        try {
            // Primary lookup: calls a no-argument method on the first argument, and its result,
            // which may be null, becomes the correlation value.
            relationship = ReflectionUtil.invokeMethod(soapwebservice, encodedStrings[4], ReflectConstants.NO_PARAMETER_TYPES, CommonConstants.NO_ARGUMENTS);

            // if we are in debug logging, we might do more reflective stuff
            if (logger.isDebugEnabled()) {
                // Debug-only detail for the log line below: an expected reflection failure is
                // silent and any other is warned. Neither outcome changes relationship.
                try {
                    Object realsoapinvocation = ReflectionUtil.getFieldValue(soapwebservice, encodedStrings[6]);
                    if (realsoapinvocation != null) {
                        soapwebserviceinvoke = realsoapinvocation.toString();
                    }
                }
                catch (ReflectionException reflectionEx) {
                    if (!reflectionEx.isExpected()) {
                        logger.warn(encodedStrings[8] + reflectionEx);
                    }
                }
            }
        }
        catch (Exception ex) {
            // Reached by any exception from the primary call or from the debug block beyond the
            // ReflectionException it catches itself.
            logger.error(encodedStrings[5] + soapwebservice.getClass() + encodedStrings[12] + MethodExecutionEnvironment.toString(ticket, className, methodName, methodArguments) + encodedStrings[1] + ex);

            // attempt a totally different access before giving up.
            try {
                // Fallback lookup: reads a different field of the argument and, if it is non-null,
                // calls a no-argument method on it.
                Object realsoapinvocation = ReflectionUtil.getFieldValue(soapwebservice, encodedStrings[0]);
                if (realsoapinvocation != null) {
                    relationship = ReflectionUtil.invokeMethod(realsoapinvocation, encodedStrings[10], ReflectConstants.NO_PARAMETER_TYPES, CommonConstants.NO_ARGUMENTS);
                    // Returns null here, so the debug log and correlation steps below are skipped
                    // and onMethodEnd receives null state.
                    return null;
                } else {
                    logger.debug(encodedStrings[7]);
                }
            }
            catch (ReflectionException reflectionEx) {
                if (!reflectionEx.isExpected()) {
                    logger.error(encodedStrings[3] + reflectionEx);
                }
                // Static and shared by every instance; it is set on a failed fallback and nothing
                // here resets it.
                lookupFailed = true;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[2] + relationship + encodedStrings[9] + soapwebserviceinvoke);
        }

        // A correlation is set only for a non-null result, using its toString form.
        if (relationship != null) {
            ComponentIdentity.getInstance().setCorrelation(relationship.toString());

            // The boxed Byte 1 serves only as a non-null marker that tells onMethodEnd to clear
            // the correlation.
            return (byte) 1;
        }

        return null;
    }

    @Override
    public void onMethodEnd(Object stateObj, Object outgoingData, String className, String methodName, Object[] methodArguments, Throwable thrownExceptionClass, Object thrownException, int type) {
        // onMethodBegin indicated with null return that this should not be excercised.
        if (stateObj == null) {
            return;
        }

        ComponentIdentity.getInstance().clearCorrelation();
    }

    @Override
    public String getName() {
        return encodedStrings[13];
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getPriority() {
        return 9901;
    }

    /**
     * Its initializer runs after the static block above, which does not use it.
     */
    private static boolean lookupFailed = false;

    private static Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    /**
     * A single-character literal is XORed with 1 here and then with key 127 in decodeString.
     */
    private static char[] toXorChars(final String aa) {
        final char[] bb = aa.toCharArray();
        if (bb.length == 1) bb[0] = (char)(bb[0] ^ 1);
        return bb;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5: 127, 57, 35, 124, 1.
     * For example, index 9 gives 9 % 5 = 4 and uses key 1. The result is interned.
     */
    private static String decodeString(final char[] aa) {
        int ll = aa.length;

        for (int ii = 0; ii < ll; ii++) {
            aa[ii] = (char)(aa[ii] ^ (((ii % 5)==0) ? 127 : (((ii % 5)==1) ? 57 : (((ii % 5)==2) ? 35 : (((ii % 5) == 3) ? 124 : 1)))));
        }

        return (new String(aa)).intern();
    }

}
