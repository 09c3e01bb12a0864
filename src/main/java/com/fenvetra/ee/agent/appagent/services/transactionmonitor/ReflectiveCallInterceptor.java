/*
 * Interceptor that, on entry to the instrumented method, reflectively calls the method named by
 * methodName on the first intercepted argument. It passes that method a one-element String array
 * holding strings[0]. It requests the arguments but not the end callback, and always returns null
 * as its state. Reflection failures are swallowed; only those the ReflectionException reports as
 * unexpected are logged with strings[1]. Its id is the ordinal of
 * SQSRequestSingularityMessageAttributeInterceptor in the fast-interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveCallInterceptor extends AbstractBciInterceptor
{
    private static final Logger logger;
    private static final int interceptorId;
    private static final String interceptorName;
    private static final String description;
    private static final Class[] parameterTypes;
    private static final String methodName;
    private static final String[] strings;

    static {
        String[] names = new String[2];
        interceptorName = decode(xorChars(""));
        description = decode(xorChars(""));
        methodName = decode(xorChars(""));
        names[0] = decode(xorChars(""));
        names[1] = decode(xorChars(""));
        strings = names;
        logger = Logger.getLogger(decode(xorChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.SQSRequestSingularityMessageAttributeInterceptor.ordinal();
        // A single parameter of type String[], matching the argument that onMethodBegin builds for
        // the reflective call.
        parameterTypes = new Class[]{String[].class};
    }

    @Override
    public Object onMethodBegin(Object obj, String cname, String mname, Object[] x, int callType)
    {
        try
        {
            // The outer Object[] is the argument list of the reflective call, and its only element
            // is the String[] parameter itself. x[0] is read without a length check.
            ReflectionHelper.invokeMethodChecked(x[0], methodName, parameterTypes, new Object[] { new String[] { strings[0] } });
        }
        catch (ReflectionException e) {
          // Expected reflection failures are ignored without logging; in either case the method
          // still returns null.
          if (!e.isExpected())
            logger.error(strings[1], e);
        }
        return null;
    }

    /**
     * Left empty because shouldCallOnMethodEnd returns false.
     */
    @Override
    public void onMethodEnd(Object obj, Object retVal, String cname, String mname, Object[] x, Throwable t, Object state, int callType)
    {
    }

    @Override
    public int getInterceptorId()
    {
      return interceptorId;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
      // onMethodBegin reads x[0], so it needs the intercepted parameters passed in.
      return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
      return false;
    }

    @Override
    public String getName()
    {
      return interceptorName;
    }

    @Override
    public String getDescription() {
      return description;
    }

    private static char[] xorChars(String target)
    {
        char[] enc_chars = target.toCharArray();
        if (enc_chars.length == 1) {
            // Only a one-character input is XORed with 117 here; longer input reaches decode
            // unchanged.
            enc_chars[0] ^= 117;
        }

        return enc_chars;
    }

    // XOR-decodes an obfuscated string constant with a repeating five-value key.
    private static String decode(char[] enc_chars)
    {
        for (int pos = 0, size = enc_chars.length; pos < size; pos++)
        {
            int key;
            switch (pos % 5) {
            case 0:
                key = 35; break;
            case 1:
                key = 30; break;
            case 2:
                key = 116; break;
            case 3:
                key = 100; break;
            default:
                key = 117; break;
            }
            enc_chars[pos] = (char) (enc_chars[pos] ^ key);
        }

        return new String(enc_chars).intern();
    }
}
