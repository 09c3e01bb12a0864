/*
 * Reads messages and levels from calls into Log4j 2 loggers. resolveLevel maps the string m,
 * compared without case, to a level string. extractMessage pulls the message from the last
 * argument unless the class-wide enabled flag is set, in which case it returns null. Text and the
 * diagnostic logger name are kept encoded and rebuilt once during static initialization through
 * decodeChars and decodeString. messageFromArgs is static and protected, so subclasses share its
 * argument rule.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class Log4j2LoggerMessageInterceptor
        extends AbstractLoggerInterceptor
{
    private static final Logger logger;
    private static final String description = decodeString(decodeChars(""));
    private static final String name = decodeString(decodeChars(""));
    /**
     * Entries 0 to 2 serve messageFromArgs (debug text, accessor name, type name). Entries 3 to 6
     * serve resolveLevel, where 5 maps to 4 and 3 maps to 6.
     */
    private static final String[] strings = new String[]{decodeString(decodeChars("")),
                                                         decodeString(decodeChars("")),
                                                         decodeString(decodeChars("")),
                                                         decodeString(decodeChars("")),
                                                         decodeString(decodeChars("")),
                                                         decodeString(decodeChars("")),
                                                         decodeString(decodeChars(""))};
    private static final int interceptorId;

    static
    {
        logger = Logger.getLogger(decodeString(decodeChars("")));
        interceptorId = Id.Log4j2LoggerMessageInterceptor.ordinal();
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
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
    protected String extractMessage(Object o, String m, Object[] args, int flags)
    {
        // When enabled is true, no message is produced for any instance, since the flag is static.
        if (enabled)
        {
            return null;
        }
        else
        {
            return messageFromArgs(args, false);
        }
    }

    @Override
    protected String resolveLevel(Object o, String klassName, String m, Object[] args, int flags)
    {
        // Any m that matches neither strings[5] nor strings[3] yields null.
        if (m.equalsIgnoreCase(strings[5]))
        {
            return strings[4];
        }
        else
        {
            return m.equalsIgnoreCase(strings[3]) ? strings[6] : null;
        }
    }

    @Override
    protected String extractLoggerName(Object o, Object[] args)
    {
        return getLoggerName(o);
    }

    // Takes the message from the last argument, or the one before it when severe is set
    protected static String messageFromArgs(Object[] args, boolean severe)
    {
        // For example, with three arguments, severe false reads args[2] and severe true reads
        // args[1]. With zero arguments, or one argument and severe set, nothing is read and null
        // is returned.
        int skip = severe ? 2 : 1;
        if (args.length >= skip)
        {
            Object o = args[args.length - skip];
            if (o instanceof String)
            {
                return (String) o;
            }
            else
            {
                // Only objects whose class has a type named strings[2] get the no-arg accessor
                // strings[1] invoked, and its result is cast to String.
                if (o != null && ReflectionHelper.hasTypeNamed(o.getClass(), strings[2]))
                {
                    try
                    {
                        return (String) ReflectionHelper.invokeNoArgMethod(o, strings[1]);
                    }
                    catch (ReflectionException2 e)
                    {
                        logger.debug(strings[0], e);
                        // When the accessor call fails, null is returned unless debugEnabled is
                        // set. In that case execution falls through to String.valueOf.
                        if (!AbstractErrorInterceptor.debugEnabled)
                        {
                            return null;
                        }
                    }
                }
                // A null argument reaches here and becomes the text "null", because
                // String.valueOf(Object) maps null to that string.
                return String.valueOf(o);
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * The flag is static and shared by every instance of this class.
     */
    public static void setEnabled(boolean e)
    {
        enabled = e;
    }

    // Strings are stored XOR-encoded
    private static char[] decodeChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            // Only one-character input is changed here, with key 20. decodeString then applies its
            // own key on top.
            chars[0] = (char) (chars[0] ^ 20);
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        // The key cycles by index mod 5 through 26, 65, 6, 120, 20, so index 3 and index 8 both
        // use 120.
        for (int i = 0; i < chars.length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] = (char) (chars[i] ^ 26);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 65);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 6);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 120);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 20);
                    break;
            }
        }
        return new String(chars).intern();
    }

    /**
     * This initializer runs after the ones above in textual order, and it sets the same false
     * value a static boolean would already hold.
     */
    private static boolean enabled = false;
}
