/*
 * Interceptor that, before each instrumented call, resets the state of
 * ThriftCorrelationInterceptor and optionally logs a debug line. beforeCall returns null, so
 * afterCall receives no before-call data, and afterCall does nothing. The interceptor id is the
 * ordinal of ThriftMessageWriteBeginInterceptor, and the name and description are decoded in the
 * closing static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ThriftWriteBeginInterceptor extends AbstractBciInterceptor {

    private static final String debugMessage = decodeString(toChars(""));

    private static final String name;
    private static final String description;

    private static final Logger LOGGER = Logger.getLogger(decodeString(toChars("")));
    private static final int interceptorId = FastInterceptorClassRegistry.Id.ThriftMessageWriteBeginInterceptor.ordinal();

    @Override
    public Object beforeCall(Object invokedObject, String className, String methodName, Object[] params, int callIdentifier) {
        // The reset runs on every call whatever the log level; only the message below depends on
        // debug being enabled.
        ThriftCorrelationInterceptor.resetState();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(debugMessage);
        }
        return null;
    }

    @Override
    public void afterCall(Object invokedObject, Object retval, String className, String methodName, Object[] params, Throwable exceptionThrownByMethodOrNull, Object beforeCallReturn, int callIdentifier) {

    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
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
     * Applies an extra XOR with 0x29 only to a one-character input before decodeString.
     */
    private static char[] toChars(String x) {
        final char[] result = x.toCharArray();
        if (result.length == 1) {
            result[0] = (char) (result[0] ^ 0x29);
        }
        return result;
    }


    /**
     * XORs each character in place with a key chosen by its position modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 0x69 : (i % 5 == 1 ? 0x60 : (i % 5 == 2 ? 0x72 : (i % 5 == 3 ? 0x3F : 0x29)))));
        }
        return new String(chars).intern();
    }

    static {
        // This block runs last among the static initialisers, after debugMessage, LOGGER and
        // interceptorId are set.
        description = decodeString(toChars(""));
        name = decodeString(toChars(""));
    }
}
