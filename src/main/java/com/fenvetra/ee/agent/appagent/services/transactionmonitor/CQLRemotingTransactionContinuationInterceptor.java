/*
 * Registers the intercepted class as a MESSAGE call in the transaction monitor's call registry,
 * keyed by a fixed prefix joined to the class name, and then lets
 * AbstractTransactionContinuationInterceptor continue the transaction. isEnabled returns false
 * whatever the state. Name, description, the prefix and the logger name are built at class load by
 * passing constants through toChars and decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ContinuationContext;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CQLRemotingTransactionContinuationInterceptor
        extends AbstractTransactionContinuationInterceptor
{
    private static final String name;
    private static final String description;
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingTransactionContinuationInterceptor
            .ordinal();
    private static final Logger logger;
    /**
     * This field initializer runs before the static block below, because static initialization
     * follows source order; toChars and decode use no static state, so that order does not affect
     * them.
     */
    private static final String messagePrefix = decode(toChars(""));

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
    protected void continueTransaction(InterceptionContext ctx, String targetClass, ContinuationContext continuationContext)
    {
        // Registration comes before the super call, so the class is already in the registry when
        // the superclass continues the transaction.
        TransactionMonitorService.getTransactionMonitor().getCallRegistry().register(targetClass, CallType.MESSAGE, messagePrefix+targetClass);
        super.continueTransaction(ctx, targetClass, continuationContext);
    }

    @Override
    protected boolean isEnabled()
    {
        return false;
    }

    // Prepares an encoded string constant for decoding.
    private static char[] toChars(String value)
    {
        // A one-character value is first XORed with 0x64; with decode's first key 46, the net key
        // for that character is 74. Longer values are left unchanged.
        char[] chars = value.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x64;
        }
        return chars;
    }

    // Decodes an encoded string constant with a rotating XOR key.
    private static String decode(char[] chars)
    {
        // Keys cycle 46, 118, 26, 104, 100 by index % 5, so index 5 wraps back to 46; the array is
        // modified in place and the interned result is returned.
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static
    {
        description = decode(toChars(""));

        name = decode(toChars(""));

        logger = Logger.getLogger(decode(toChars("")));
    }
}
