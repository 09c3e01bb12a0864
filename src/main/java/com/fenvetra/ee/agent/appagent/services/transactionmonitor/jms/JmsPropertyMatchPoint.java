/*
 * Transaction definition that matches an intercepted JMS call by reading one string property from
 * the message. A null value means no match; any other value goes to the inherited
 * registerFromProperties. Matching rules come from a JmsMessageRuleMatcher that each constructor
 * creates and getMatcher exposes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Matches entry call based on a property existing and having a particular value.
 */
public class JmsPropertyMatchPoint extends AbstractJmsTransactionDefinition
{
    private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Set once in each constructor, so getMatcher never returns null for a constructed instance.
     */
    private TransactionMatcher propertyMatchSource;

    public JmsPropertyMatchPoint(AgentContext ominContext)
    {
        super(ominContext);
        propertyMatchSource = new JmsMessageRuleMatcher();
    }

    public JmsPropertyMatchPoint(AgentContext ominContext, AgentKernel agent)
    {
        super(ominContext, agent);
        propertyMatchSource = new JmsMessageRuleMatcher();
    }

    @Override
    protected TransactionMatcher getMatcher()
    {
        return this.propertyMatchSource;
    }

    /**
     * The context must be a JmsExitCallTracker. Any other TransactionContext3 makes the cast throw
     * ClassCastException.
     */
    @Override
    protected boolean matchesRequest(TransactionContext3 txg)
    {
        // The debug messages are only built when debug is on, because each one runs the decode
        // helpers and string concatenation.
        JmsExitCallTracker request = (JmsExitCallTracker) txg;
        if (log.isDebugEnabled())
        {
            log.debug(decodeString(decodeChars("")));
        }

        String valueStr = request.getStringProperty(decodeString(decodeChars("")));
        if (log.isDebugEnabled())
        {
            log.debug(decodeString(decodeChars("")) + valueStr + "");
        }

        // An absent property gives false directly. A present one, even if empty, is decided by
        // registerFromProperties.
        if (valueStr != null)
        {
            return this.registerFromProperties(valueStr);
        }
        return false;
    }

    /**
     * Changes the array only when it holds exactly one character, XORing that character with 112.
     * Arrays of any other length, empty included, come back unchanged.
     */
    private static char[] decodeChars(String originalString)
    {
        char[] chars = originalString.toCharArray();
        if (chars.length != 1)
        {
            return chars;
        }
        char hiddenKey = 112;
        chars[0] ^= hiddenKey;
        return chars;
    }

    /**
     * Overwrites the given array in place, XORing each character with a key chosen by index modulo
     * 5, and returns the interned string. The array passed in is no longer in its input form
     * afterwards.
     */
    private static String decodeString(char[] chars)
    {
        for (int i = 0, max = chars.length; i < max; i++)
        {
            char key = 0;
            switch(i % 5)
            {
                case 0 : key = 68; break;
                case 1 : key = 30; break;
                case 2 : key = 20; break;
                case 3 : key = 119; break;
                default: key = 112; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
