/*
 * Intercepts a method so that, when the method completes, listeners registered with the app agent
 * kernel are notified; the begin hook does nothing and returns null. The logger name, the name and
 * the description each come from toXorChars followed by decodeChars.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.AppAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.util.org.apache.log4j.Logger;

public class GlassfishLifecycleEventInterceptor extends AbstractBciInterceptor {
    private static final Logger logger = Logger.getLogger(decodeChars(toXorChars("")));

    private static final String name = decodeChars(toXorChars(""));
    private static final String description = decodeChars(toXorChars(""));

    private final int interceptorId = Id.GlassfishLifecycleEventInterceptor.ordinal();

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramVals,
                                int interceptorToken) {
        return null;
    }

    /**
     * The return value, the exception and the parameters are all ignored; every call only notifies
     * listeners.
     */
    @Override
    public void onMethodEnd(Object invokedObject, Object actualReturn, String className, String methodName,
                            Object[] paramVals, Throwable exception, Object startActionObject, int interceptorToken) {
        AppAgentKernel.notifyListeners();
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
     * Answers true, since onMethodEnd is the only hook in this class that does any work.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * Only a single-char input is altered, by an XOR with 0x6a, before decodeChars runs on it.
     */
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0]  ^= 0x6a;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key picked by index modulo 5 and interns the result.
     */
    private static String decodeChars(char[] encoded) {
        for (int i = 0, length = encoded.length; i < length; i++) {
            encoded[i] = (char) (encoded[i] ^ (char) switch (i % 5) {
                case 0:
                    yield 98;
                case 1:
                    yield 81;
                case 2:
                    yield 53;
                case 3:
                    yield 86;
                default:
                    yield 106;
            });
        }

        return new String(encoded).intern();
    }
}
