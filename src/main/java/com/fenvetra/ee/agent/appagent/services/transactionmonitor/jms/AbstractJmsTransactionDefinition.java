/*
 * JMS business-transaction discovery built on the shared transaction discoverer: it fixes the
 * transaction and entry point types to JMS and extends exit-point parsing with a JMS entry taken
 * from message headers. Subclasses supply the matching logic; JmsPropertyMatchPoint is one of
 * them. Header names are held as encoded literals and turned into strings by the private
 * decodeString helper each time a header is read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.List;

public abstract class AbstractJmsTransactionDefinition extends BaseTransactionDiscoverer
{
    public AbstractJmsTransactionDefinition(AgentContext ominContext)
    {
        super(ominContext);
    }

    public AbstractJmsTransactionDefinition(AgentContext ominContext, AgentKernel agent)
    {
        super(ominContext, agent);
    }

    /**
     * Starts from the exit points the base class parses and appends at most one JMS entry to that
     * same list. When the flag header reads as true, it returns before the JMS header is read.
     */
    @Override
    protected List<ComponentEntry> parseExitPoints(HeaderBuilder httpHeaderBuilder)
    {
        List<ComponentEntry> exitPoints = super.parseExitPoints(httpHeaderBuilder);

        // A missing or unparsable flag header counts as false, so only an explicit true value
        // skips the JMS exit point.
        if (StringUtils.getBoolean(httpHeaderBuilder.getHeader(
                                             decodeString("")), false))
        {
            // Flagged messages report no exit point
            return exitPoints;
        }

        // A null or empty split result adds nothing, and the base list is returned as it is.
        List<String> jms  = splitList(httpHeaderBuilder.getHeader(
                                             decodeString("")));
        if (jms != null && jms.size() > 0)
        {
            // Only the last element is used. For example, if the split gives [a, b, c], the added
            // entry's id is c, and a and b are dropped.
            String exitString = jms.get(jms.size() - 1);
            exitPoints.add(new ComponentEntry(exitString, getExitPointName(), TransactionExitPointType.JMS));
        }

        return exitPoints;
    }

    /**
     * Subclasses may override this to name the exit point differently. By default it is the
     * agent's component id string.
     */
    protected String getExitPointName()
    {
        return TransactionMonitorService.getComponentIdString();
    }

    @Override
    protected BusinessTransactionType getTransactionType()
    {
        return BusinessTransactionType.JMS;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.JMS;
    }

    /**
     * XORs each character with one of five keys, picked by its position modulo 5, so index 0, 5,
     * 10 share one key. It then interns the result. Empty input gives an empty string.
     */
    private static String decodeString(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0, max = chars.length; i < max; i++)
        {
            char key = 0;
            switch(i % 5)
            {
                case 0 : key = 102; break;
                case 1 : key = 34; break;
                case 2 : key = 62; break;
                case 3 : key = 54; break;
                default: key = 39; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
