/*
 * A concrete EUM context interceptor whose unwrapArgs passes the intercepted parameters through
 * unchanged, so the base class reads parameter 0 as the request and parameter 1 as the response.
 * Null params come back as null, which the base class treats as no request. The name and
 * description are decoded once in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class ServletEumContextInitInterceptor extends AbstractEumInterceptor {
    @Override
    protected Object[] unwrapArgs(Object[] params) {
        return params;
    }

    @Override
    public int getInterceptorId() {
        // The id is the enum constant's ordinal, so reordering the enum changes this id.
        return FastInterceptorClassRegistry.Id.ServletEUMContextInitInterceptor.ordinal();
    }

    @Override
    public String getName() {
        return strings[1];
    }

    @Override
    public String getDescription() {
        return strings[0];
    }

    private static final String[] strings;
    static {
        strings = new String[]{
                xorDecode("".toCharArray()),
                xorDecode("".toCharArray())
        };
    }
    private static String xorDecode(char[] array) {
        char[] chars = array;
        for (int i = 0; i < chars.length; i++) {
            final char Stringskey[] = {
                    '`', '@', 'r', '/', '0'
            };
            chars[i] = ((char) (chars[i] ^ Stringskey[(i % Stringskey.length)]));
        }
        return new String(chars).intern();
    }
}
