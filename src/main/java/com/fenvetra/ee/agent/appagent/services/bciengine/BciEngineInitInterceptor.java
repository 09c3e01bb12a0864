/*
 * Supplies an interceptor whose begin and end hooks do nothing, so it contributes only an
 * identifier and a name. The identifier is the ordinal of its entry in the registry's Id enum, and
 * one decoded string serves as both the name and the description.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;

public class BciEngineInitInterceptor extends AbstractBciInterceptor {

    private static final String name = decodeChars("".toCharArray());
    /**
     * Derived from the enum ordinal, so reordering the Id entries changes this value.
     */
    private static final int interceptorId = Id.BCIEngineInitInterceptor.ordinal();

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramVals,
                                int interceptorToken) {
        return null;
    }

    @Override
    public void onMethodEnd(Object invokedObject, Object actualReturn, String className, String methodName,
                            Object[] paramVals, Throwable exception, Object startActionObject, int interceptorToken) {
        // do nothing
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
        return name;
    }

    /**
     * XORs each char in place with a key picked by its index modulo 5 (index 7 takes the case 2
     * key, since 7 % 5 = 2), then interns the result so equal strings share one instance.
     */
    private static String decodeChars(char[] encoded) {
        for (int i = 0, length = encoded.length; i < length; i++) {
            encoded[i] = (char) (encoded[i] ^ (char) switch (i % 5) {
                case 0:
                    yield 124;
                case 1:
                    yield 81;
                case 2:
                    yield 76;
                case 3:
                    yield 36;
                default:
                    yield 28;
            });
        }

        return new String(encoded).intern();
    }

}
