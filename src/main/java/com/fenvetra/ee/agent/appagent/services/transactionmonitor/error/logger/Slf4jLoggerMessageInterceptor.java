/*
 * Reads SLF4J logger calls. Every call gets the same fixed level string, and the message is the
 * last argument turned into text. A class-wide enabled flag switches message extraction off. The
 * name, description, level text and diagnostic logger name are stored encoded and rebuilt once
 * during static initialization through decodeChars and decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.util.org.apache.log4j.Logger;

public class Slf4jLoggerMessageInterceptor
        extends AbstractLoggerInterceptor
{
    private static final Logger logger;
    private static final String name;
    private static final String description;
    private static final int interceptorId;
    private static final String message = decodeString(decodeChars(""));

    static
    {
        name = decodeString(decodeChars(""));
        description = decodeString(decodeChars(""));
        logger = Logger.getLogger(decodeString(decodeChars("")));
        interceptorId = Id.SLF4JLoggerMessageInterceptor.ordinal();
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
    protected String extractLoggerName(Object o, Object[] args)
    {
        return getLoggerName(o);
    }

    @Override
    protected String resolveLevel(Object o, String klassName, String m, Object[] args, int flags)
    {
        // The level does not depend on the method name or the arguments.
        return message;
    }

    @Override
    protected String extractMessage(Object o, String m, Object[] args, int flags)
    {
        // For example, args ("x", 5) gives "5". A null last argument gives "null". With no
        // arguments, or with enabled set, the result is null.
        return args.length < 1 || enabled ? null : String.valueOf(args[args.length - 1]);
    }

    /**
     * The flag is static, so it affects every instance of this class.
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
            // Only one-character input is changed here, with key 38, before decodeString applies
            // its own key.
            chars[0] = (char) (chars[0] ^ 38);
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        // The key cycles by index mod 5 through 100, 41, 98, 60, 38. For example, index 4 uses 38
        // and index 5 wraps back to 100.
        for (int i = 0; i < chars.length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] = (char) (chars[i] ^ 100);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 41);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 98);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 60);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 38);
                    break;
            }
        }
        return new String(chars).intern();
    }

    /**
     * This is declared after the static block but still initialized in textual order, and it sets
     * the default false value.
     */
    private static boolean enabled = false;
}
