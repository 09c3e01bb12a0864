/*
 * Plugs POJO transaction detection into the shared discoverer base. It reports POJO as both the
 * business transaction type and the entry point type, and supplies a RuleMatchHandler as the
 * matcher. It never accepts a request through matchesRequest, which returns false for every input.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 *
 * Intercepting POJO based applications.
 *
 */
public class PojoTransactionDetector extends BaseTransactionDiscoverer
{
    private static final Logger LOGGER = Logger.getLogger( unmask(""));
    /**
     * One matcher instance is created per detector, and getMatcher returns that same instance on
     * every call.
     */
    private TransactionMatcher namingStrategy = new RuleMatchHandler();

    public static int counter;

    public PojoTransactionDetector(AgentContext em)
    {
        super(em);
    }

    @Override
    protected BusinessTransactionType getTransactionType()
    {
        return BusinessTransactionType.POJO;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.POJO;
    }

    @Override
    protected TransactionMatcher getMatcher()
    {
        return this.namingStrategy;
    }

    @Override
    protected boolean matchesRequest(TransactionContext3 requestData)
    {
        // No request data is accepted through this check, whatever its contents.
        return false;
    }

    private static String unmask(String s) { char[] c = s.toCharArray(); for(int i=0,l=c.length;l>i;i++) switch(i%5) { case 0:c[i]^=56;break;case 1:c[i]^=6;break;case 2:c[i]^=48;break;case 3:c[i]^=118;break;default:c[i]^=114;}return new String(c).intern();}
}
