/*
 * Before the intercepted method runs, hands the call's first argument to
 * ExitCallCorrelator.takeCorrelation, logging it at debug level first. Nothing happens at exit,
 * and no state passes from begin to end. Name, description, debug prefix and logger name are built
 * once at class load by running literals through decodeChars and then decodeString. The id is the
 * ordinal of this class's constant in FastInterceptorClassRegistry.Id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class Akka220HeaderPropagationInterceptor
extends AbstractBciInterceptor {
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final int interceptorId;
    private static Logger log;
    private static final String debugPrefix;

    /**
     * Assumes paramValues holds at least one element, or paramValues[0] throws. The debug guard
     * skips the string concatenation when debug is off. Returns null, so onMethodEnd always
     * receives a null state.
     */
    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (log.isDebugEnabled()) {
            log.debug(debugPrefix + paramValues[0]);
        }
        ExitCallCorrelator.takeCorrelation(paramValues[0]);
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
    }

    @Override
    public int getInterceptorId() {
        return Akka220HeaderPropagationInterceptor.interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * onMethodBegin reads paramValues[0], so this must stay true.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    static {
        debugPrefix = Akka220HeaderPropagationInterceptor.decodeString(Akka220HeaderPropagationInterceptor.decodeChars(""));
        interceptorDescription = decodeString(decodeChars(""));
        interceptorName = decodeString(decodeChars(""));
        // Depends on enum order: adding or moving constants ahead of this one in
        // FastInterceptorClassRegistry.Id changes the id.
        interceptorId = FastInterceptorClassRegistry.Id.Akka220HeaderPropagationInterceptor.ordinal();
        log = Logger.getLogger(decodeString(decodeChars("")));
    }

    /**
     * Changes only single-character input, XORing that char with a fixed value; longer input
     * passes through unchanged to decodeString.
     */
    private static char[] decodeChars(String string) {
        char[] charArray = string.toCharArray();
        int n = charArray.length;
        if (n == 1) {
            charArray[0] = (char)(charArray[0] ^ 66);
        }
        return charArray;
    }

    // XOR with a repeating five-value key
    private static String decodeString(char[] charArray) {
        int n = charArray.length;
        char[] charArray2 = charArray;
        int n2 = 0;
        while (n > n2) {
            char[] arrc = charArray2;
            int n3 = n2;
            // The index modulo five picks the key value, so index 7 uses the same value as index
            // 2. The array is changed in place, which leaves the literal untouched because
            // toCharArray returned a new array.
            arrc[n3] = (char)(arrc[n3] ^ (n2 % 5 != 0 ? (n2 % 5 != 1 ? (n2 % 5 != 2 ? (n2 % 5 != 3 ? 66 : 17) : 96) : 20) : 21));
            ++n2;
        }
        return new String(charArray2).intern();
    }
}
