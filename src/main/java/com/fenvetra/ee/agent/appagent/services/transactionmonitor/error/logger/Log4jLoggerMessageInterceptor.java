/*
 * Reads messages and levels from calls into Log4j 1 loggers. resolveLevel maps the string m,
 * compared without case, to a level string. extractMessage turns the first argument into text
 * unless the class-wide enabled flag is set. Encoded text is rebuilt once during static
 * initialization through decodeChars and decodeString. CommonsLog4jLoggerMessageInterceptor
 * extends this class and reuses its message and level logic.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.util.org.apache.log4j.Logger;

public class Log4jLoggerMessageInterceptor
        extends AbstractLoggerInterceptor
{
    private static final Logger logger;
    private static final String description = decodeString(decodeChars(""));
    private static final String name = decodeString(decodeChars(""));
    /**
     * Entries 0 to 3 are level pairs for resolveLevel (0 maps to 1, 2 maps to 3). Entry 4 is the
     * fallback message, and entry 5 is the error-log text.
     */
    private static final String[] strings = new String[]{decodeString(decodeChars("")),
                                                         decodeString(decodeChars("")),
                                                         decodeString(decodeChars("")),
                                                         decodeString(decodeChars("")),
                                                         decodeString(decodeChars("")),
                                                         decodeString(decodeChars(""))};
    private static boolean enabled = false;
    private static final int interceptorId;

    static
    {
        logger = Logger.getLogger(decodeString(decodeChars("")));
        interceptorId = Id.Log4jLoggerMessageInterceptor.ordinal();
    }

    @Override
    protected String extractLoggerName(Object o, Object[] args)
    {
        return getLoggerName(o);
    }

    @Override
    protected String resolveLevel(Object o, String klassName, String m, Object[] args, int flags)
    {
        // Any m that matches neither strings[0] nor strings[2] yields null.
        if (m.equalsIgnoreCase(strings[0]))
        {
            return strings[1];
        }
        else
        {
            return m.equalsIgnoreCase(strings[2]) ? strings[3] : null;
        }
    }

    @Override
    protected String extractMessage(Object o, String m, Object[] args, int i)
    {
        if (enabled)
        {
            return null;
        }
        else
        {
            // args[0] is read without a length check, so an empty array throws
            // ArrayIndexOutOfBoundsException.
            Object arg = args[0];
            if (arg != null)
            {
                if (arg instanceof String)
                {
                    return (String) arg;
                }
                else
                {
                    // toString on the application's object may throw. Any Throwable is logged and
                    // replaced by the fallback, so the intercepted logging call is not disturbed.
                    try
                    {
                        return arg.toString();
                    }
                    catch (Throwable e)
                    {
                        logger.error(strings[5], e);
                        return strings[4];
                    }
                }
            }
            else
            {
                // A null first argument gets the same fallback text as a failing toString.
                return strings[4];
            }
        }
    }

    /**
     * The flag is static and shared by every instance, including
     * CommonsLog4jLoggerMessageInterceptor.
     */
    public static void setEnabled(boolean b)
    {
        enabled = b;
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
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            // Only one-character input is changed here, with key 52, before decodeString runs.
            chars[0] = (char) (chars[0] ^ 52);
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        // The key cycles by index mod 5 through 92, 59, 2, 19, 52. For example, index 6 gives 6 %
        // 5 = 1 and so uses 59.
        for (int i = 0; i < chars.length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] = (char) (chars[i] ^ 92);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 59);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 2);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 19);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 52);
                    break;
            }
        }
        return new String(chars).intern();
    }
}
