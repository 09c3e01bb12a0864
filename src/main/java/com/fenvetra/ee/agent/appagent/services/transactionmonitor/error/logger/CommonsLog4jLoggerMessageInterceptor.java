/*
 * Adapts the Log4j message interceptor to Commons Logging call sites. It keeps the parent's
 * message and level handling and changes only how the logger name is found. Its name, description
 * and diagnostic logger name are stored encoded and rebuilt once during static initialization by
 * running decodeChars and then decodeString. Its numeric id is the ordinal of its entry in the
 * fast interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CommonsLog4jLoggerMessageInterceptor
        extends Log4jLoggerMessageInterceptor
{
    private static final String name;
    private static final String description = decodeString(decodeChars(""));
    private static final int interceptorId;
    private static final Logger logger;

    static
    {
        name = decodeString(decodeChars(""));
        // The id is an enum ordinal, so reordering the constants in that registry enum changes the
        // value this interceptor reports.
        interceptorId = Id.CommonsLog4jLoggerMessageInterceptor.ordinal();
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    @Override
    protected String extractLoggerName(Object o, Object[] args)
    {
        // The logger name is read from the target object with the Commons-specific extractor
        // instead of the getLoggerName used by the Log4j parent.
        return LoggerNameExtractor.extractCommonsLoggerName(o);
    }

    @Override
    protected String extractMessage(Object o, String m, Object[] args, int flags)
    {
        return super.extractMessage(o, m, args, flags);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    // Strings are stored XOR-encoded
    private static char[] decodeChars(String s)
    {
        // Only a one-character input is changed here, by an XOR with 57, before decodeString
        // applies its own key. Longer inputs pass through unchanged. toCharArray returns a fresh
        // array, so the source literal is never altered.
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ 57);
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        // Each character is XORed with a key chosen by index mod 5, cycling 26, 77, 82, 90, 57.
        // For example, index 7 gives 7 % 5 = 2 and so uses key 82. The result is interned, so
        // equal decoded strings share one instance.
        for (int i = 0; i < chars.length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] = (char) (chars[i] ^ 26);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 77);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 82);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 90);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 57);
                    break;
            }
        }
        return new String(chars).intern();
    }
}
