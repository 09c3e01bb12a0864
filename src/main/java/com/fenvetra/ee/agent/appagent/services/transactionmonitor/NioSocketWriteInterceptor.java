/*
 * Registers as an interceptor that accepts every method offered to it but does no work when a call
 * begins or ends. Its id comes from a registry enum ordinal. Its name and description are decoded
 * during class initialization by a private helper that XORs each character with a key chosen by
 * index modulo 5. Whether arguments are passed to onMethodBegin depends on the global interceptor
 * registry's enabled flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorFactory2;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;

public class NioSocketWriteInterceptor extends BaseInterceptor {
    private static final int interceptorId;
    private static final String interceptorName = decodeString("".toCharArray());
    private static final String interceptorDescription = decodeString("".toCharArray());

    static {
        // The id is the enum constant's ordinal, so it changes if the constants of
        // FastInterceptorClassRegistry.Id are reordered.
        interceptorId = FastInterceptorClassRegistry.Id.NIOSocketWriteIntInterceptor.ordinal();
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int callerMarker) {
        // The null returned here is the state object that onMethodEnd later receives.
        return null;
    }

    @Override
    public void onMethodEnd(Object invokedObject, Object returnVal, String className, String methodName, Object[] paramValues, Throwable exception, Object state, int callerMarker) {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Arguments are requested only while the interceptor registry reports itself disabled.
        // Once it is enabled, this returns false.
        return !InterceptorRegistry.getInstance().isEnabled();
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldIntercept(int classModifiers, int methodModifiers, long classSerialNumber, long _classloaderHash, String className, String methodName, String methodDesc) {
        // No modifier, class, loader or descriptor filtering is done, so every candidate method is
        // accepted.
        return true;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    public InterceptorInfo getInterceptorInfo() {
        // The info object is built from this interceptor itself by the factory.
        return InterceptorFactory2.createInfo(this);
    }

    /**
     * Unlike the other decoders in this package, this one has no separate single-character step.
     * Each character is XORed with a key chosen by its index modulo 5, in place, and the result is
     * interned.
     */
    private static String decodeString(final char[] chars) {
        final int lenValueToDecode = chars.length;
        char[] valueToDecode = chars;
        for (int index = 0; index < lenValueToDecode; index++) {
            final char c = valueToDecode[index];
            int key;
            switch (index % 5) {
                case 0: key = 110; break;
                case 1: key = 82; break;
                case 2: key = 91; break;
                case 3: key = 119; break;
                default: key = 3; break;
            }
            valueToDecode[index] = (char) (c ^ key);
        }
        return new String(valueToDecode).intern();
    }
}
