/*
 * Extends ServletTransactionInterceptor to propose a transaction name before a transaction starts
 * and to resolve lazy metadata after one does. beforeWebServiceCall does nothing when a
 * transaction is already current. Otherwise it calls a no-argument method (strings[1]) on the
 * first argument and, when that yields a non-null name, stores it with setPendingName.
 * onTransactionStarted runs the superclass logic first, then calls resolve on the metadata when it
 * is a LazyServiceMetadata.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.LazyServiceMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ServletTransactionInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceNameInterceptor extends ServletTransactionInterceptor{
	
	/**
	 * Looked up once per instance and used by beforeWebServiceCall.
	 */
	private final AgentContext transactionRegistry = TransactionMonitorService.getTransactionMonitor();
	
	
	
	private static final int interceptorId3 = FastInterceptorClassRegistry.Id.SynapseWebServiceInterceptor.ordinal();

	private static final String name3 = decodeChars(encodeChars(""));

	private static final String description4 = decodeChars(encodeChars(""));
	private static final Logger logger = Logger.getLogger(decodeChars(encodeChars("")));	
	
	@Override
	public int getInterceptorId() {
		return interceptorId3;
	}

	@Override
	public String getName() {
		return name3;
	}

	@Override
	public String getDescription() {
		return description4;
	}	
		
	@Override
	protected void beforeWebServiceCall(InterceptionContext interceptionContext, Object instance,
			String instanceClass, String instanceMethod, Object[] params)
	{
		TransactionContext2 txInfo = transactionRegistry.getCurrentTransaction();
		// An already-current transaction keeps its own name, so no pending name is set.
		if (txInfo != null)
            return;
        // params[0] is read without a length check, so this hook expects the intercepted method to
        // take at least one argument.
        String resolvedName = resolveName(params[0]);
		
        // A failed or null lookup leaves any pending name as it was.
        if (resolvedName == null){
        	return;
        }    
        transactionRegistry.setPendingName(resolvedName);	
	}

	private String resolveName(Object target)
	{
        String resolvedName = null;
        try {
        	// A reflection failure is logged and turned into null, so no exception reaches
        	// beforeWebServiceCall.
        	resolvedName = (String)ReflectionHelper.invokeMethodChecked(target, strings[1], ReflectUtil.NO_PARAMS, HeaderBuilder.NO_ARGS);
        } catch (ReflectionException2 e) {
        	logger.warn(strings[0], e);
        }
        return resolvedName;
	}
	
	@Override
	protected void onTransactionStarted(InterceptionContext interceptionContext, String transactionName, TransactionContext3 lazyServiceMetadata) {
		// super runs first so its start handling is complete before the metadata is resolved.
		super.onTransactionStarted(interceptionContext, transactionName, lazyServiceMetadata);

        // Only LazyServiceMetadata is resolved; other TransactionContext3 values are left as they
        // were passed.
        if (lazyServiceMetadata != null && lazyServiceMetadata instanceof LazyServiceMetadata) {
            ((LazyServiceMetadata) lazyServiceMetadata).resolve();
        }
    }

    /**
     * Static initializers run in textual order, so this array is filled only after name3,
     * description4 and logger, none of which use it.
     */
    private static final String strings[] = { decodeChars(encodeChars("")), decodeChars(encodeChars("")) };

    private static char[] encodeChars(String str)
    {
        char ret[] = str.toCharArray();
        // Only a one-character string is changed, by XOR with 67; others pass through unchanged.
        if(ret.length == 1)
            ret[0] ^= 67;
        return ret;
    }

    // XORs each char with a key that repeats every five positions
    private static String decodeChars(char str[])
    {
        // dest aliases the fresh input array and is overwritten in place; the key repeats on i %
        // 5, so i = 5 reuses the key for case 0.
        int len = str.length;
        char dest[] = str;
        for(int i = 0; i < (len = len); i++)
        {
            char c = dest[i];
            char key;
            switch(i % 5)
            {
            default:
                key = '\103';
                break;

            case 0: // '\0'
                key = 'V';
                break;

            case 1: // '\001'
                key = 'l';
                break;

            case 2: // '\002'
                key = '3';
                break;

            case 3: // '\003'
                key = '4';
                break;
            }
            dest[i] = (char)(c ^ key);
        }

        return (new String(dest)).intern();
    }
}
