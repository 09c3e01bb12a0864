/*
 * Decides whether an intercepted HTTP request should start a servlet-type business transaction,
 * and registers servlet match rules with the agent. shouldDiscover first rejects requests whose
 * servlet name is in a static exclusion set, then defers to the base discoverer and, on success,
 * pushes the current thread context's state to the agent's state manager. The overridden hooks
 * supply the servlet types, the matcher and a URI-based match check. The static register methods
 * fall back to the global agent context when given null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DetectionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Detects servlet entry points.
 */
public class ServletEntryPointDetector extends BaseTransactionDiscoverer
{
	private static Logger logger18;
	
	/**
	 * Servlet names for which discovery is skipped; it holds the single name added in the static
	 * block.
	 */
	private static final Set<String> servletNames;
	
	static {
				logger18 = Logger.getLogger(xorDecodeString(xorDecodeChars("")));
				servletNames = new HashSet<String>(1);
				servletNames.add(xorDecodeString(xorDecodeChars("")));
	}
    /**
     * Built once per detector from the constructor's agent context and handed out unchanged by
     * getMatcher.
     */
    private final TransactionMatcher requestMatcher;

    public ServletEntryPointDetector(AgentContext agentContext)
    {
        super(agentContext);
        requestMatcher = new ServletMatchPointMatcher(agentContext);
    }

    /**
     * Skips requests whose servlet name is excluded; otherwise defers to the base discovery and,
     * on success, hands the current thread context's state to the agent context.
     *
     * @param request The incoming request
     * @param offset The interceptor offset
     * @param context The detection context
     * @return True/False
     */
    @Override
    public boolean shouldDiscover(TransactionContext3 request, int offset, DetectionContext context)
    {
        // The cast assumes every request given to this detector is an HttpRequestInfo; any other
        // type throws ClassCastException before the base logic runs.
        if (isExcluded((HttpRequestInfo) request))
        {
            return false;
        } else {
        	
            boolean should = super.shouldDiscover(request, offset, context);
            if (should) {
            	// pass the current thread context's state on to the agent context's state manager
                ThreadContext interceptionContext = TransactionMonitorService.getAgentContext().getCurrentThreadContext();
                // Without a current thread context there is no state to pass on, so the base
                // result is returned as is.
                if (interceptionContext != null) {
                TransactionMonitorService.getAgentContext().getStateManager().update(interceptionContext.getState());
                }
            }
            return should;
        }
    }

    /**
     * Checks whether the request's servlet name is excluded.
     *
     * @param request The request to check
     */
    private boolean isExcluded(HttpRequestInfo request)
    {
        String servlet = request.getServletName();
        // HashSet.contains accepts null, so a request with no servlet name is never excluded.
        if (servletNames.contains(servlet))
        {
            return true;
        }
        return false;
    }

    @Override
    protected BusinessTransactionType getTransactionType()
    {
        return BusinessTransactionType.SERVLET;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.SERVLET;
    }

    /**
     * Returns the matcher used for servlet requests.
     *
     * @return The request matcher.
     */
    @Override
    protected TransactionMatcher getMatcher()
    {
        return requestMatcher;
    }

    @Override
    protected boolean matchesRequest(TransactionContext3 request)
    {
        if (logger18.isTraceEnabled())
        {
            logger18.trace(stringTable[2]);
        }
        // A missing URI ends matching with false, so registerFromProperties is only reached with a
        // non-null URI.
        String uri = ((HttpRequestInfo) request).getValue(stringTable[0]);

        if (uri != null)
        {
            if (logger18.isDebugEnabled())
            {
                logger18.debug(stringTable[1] + uri + "");
            }
            return registerFromProperties(uri);
        }
        else
        {
            if (logger18.isDebugEnabled())
            {
                logger18.debug(stringTable[3]);
            }
            return false;
        }
    }
    
    public static void registerServletRule(AgentContext agentContext, ServletMatchRule servletMatchRule, String servletName, boolean isAsync) {
    	// A null context falls back to the global agent context, so callers without one can still
    	// register.
    	if (agentContext == null) {
    		agentContext = TransactionMonitorService.getAgentContext();
    	}
    	agentContext.registerEntryPoint(TransactionEntryPointType.SERVLET,
				BusinessTransactionType.HTTP, servletMatchRule, servletName);
    	
		InterceptionContext ic= agentContext.getInterceptionContext();
		// The interception context is marked active and its thread context gets the async flag;
		// both are assumed non-null here.
		ic.setActive(true);
		ThreadContext it = ic.getThreadContext();		
		it.setAsync(isAsync);
		// For sync registrations this method does not set the thread context's match rule.
		if (isAsync) {
			it.setMatchRule(servletMatchRule);
		}
    }
    
    public static void registerServletRuleForRequest(AgentContext agentContext, ServletMatchRule servletMatchRule, String servletName, boolean isAysnc, HttpRequestInfo httpRequestInfo) {
    	if (agentContext == null) {
    		agentContext = TransactionMonitorService.getAgentContext();
    	}
    	InterceptionContext ic= agentContext.getInterceptionContext();
    	// Unlike registerServletRule, nothing is registered or flagged here directly; the rule,
    	// name, async flag and request all go to the interception context.
    	ic.registerServletRule(servletMatchRule, servletName, isAysnc, httpRequestInfo);
    }
    
    
	/**
	 * Used by matchesRequest: index 0 is the key for the URI lookup, indexes 1 to 3 are log
	 * messages.
	 */
	private static final String[] stringTable = {
				xorDecodeString(xorDecodeChars("")),
				xorDecodeString(xorDecodeChars("")),
				xorDecodeString(xorDecodeChars("")),
				xorDecodeString(xorDecodeChars("")),
			};
	
	private static char[] xorDecodeChars(String encoded) {
		// Only a one-character input is changed here, XORed with a fixed value; longer inputs are
		// returned as their plain char array.
		char[] decoded = encoded.toCharArray();
		if (decoded.length == 1) 
			decoded[0] ^= 19;
		return decoded;
	}
				
				private static String xorDecodeString(char[] enc) {
					final int cycleSize = 5;
					int len = enc.length;
					// dec is the same array as enc, so the caller's array is overwritten in place;
					// the XOR key repeats every five positions, so positions 0 and 5 use the same
					// key char.
					char[] dec = enc;
					for (int i =0; i < len; i++)
						dec[i] ^=  (char) (  (i%cycleSize==0) ? ((int)'k') : ( (i%cycleSize==1) ? ((int)'Y') : ( (i%cycleSize==2) ? ((int)'x') : ( (i%cycleSize==3) ? ((int)'N') :19))));
					// Interning makes equal decoded strings share one instance.
					return new String(dec).intern();
				}


}
