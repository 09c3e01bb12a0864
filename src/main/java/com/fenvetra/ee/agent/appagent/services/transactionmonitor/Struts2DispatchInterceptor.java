/*
 * Interceptor registered under the Struts2ResultInterceptor id, with both the begin and end
 * callbacks enabled. onMethodBegin returns this interceptor as the state when
 * shouldIntercept(true) is true, and null otherwise. onMethodEnd calls shouldIntercept(false) only
 * for a non-null instance and discards the result. The name and description come from the two
 * strings decoded at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

public class Struts2DispatchInterceptor extends AbstractBciInterceptor
{
    /**
     * Decoded once at class load; index 0 is the name and index 1 is the description.
     */
    private static final String[] strings = { decode(""), decode("") };

    @Override
    public Object onMethodBegin(Object instance, String className, String methodName, Object[] x, int callType)
    {
        if (shouldIntercept(true)) {
            return this;
        }
        return null;
    }

    private boolean shouldIntercept(boolean dispatch) {
        return false;
    }

    @Override
    public void onMethodEnd(Object instance, Object retVal, String className, String methodName, Object[] x, Throwable t, Object state, int callType)
    {
        if (instance != null) {
            shouldIntercept(false);
        }
    }

    @Override
    public int getInterceptorId()
    {
      // Looked up on each call; the value follows the declaration order of
      // FastInterceptorClassRegistry.Id.
      return FastInterceptorClassRegistry.Id.Struts2ResultInterceptor.ordinal();
    }

    @Override
    public String getName()
    {
      return strings[0];
    }

    @Override
    public String getDescription() {
      return strings[1];
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
      // True, so the engine invokes onMethodEnd after onMethodBegin.
      return true;
    }

    // XOR-decodes an obfuscated string constant with a repeating five-value key.
    private static String decode(String value) {
        char[] enc_chars = value.toCharArray();
        for (int pos = 0, size = enc_chars.length; pos < size; pos++) {
            int key;
            switch (pos % 5) {
            case 0:
                key = 110; break;
            case 1:
                key = 103; break;
            case 2:
                key = 76; break;
            case 3:
                key = 88; break;
            default:
                key = 101; break;
            }
            enc_chars[pos] = (char) (enc_chars[pos] ^ key);
        }

        return new String(enc_chars).intern();
    }
}
