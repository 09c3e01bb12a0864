/*
 * Decides, for each intercepted POJO method, whether a new transaction context should start.
 * onMethodBegin looks up the bindings registered under the opaque id and extracts an identifier
 * using each PojoInterceptorHandler's definition. It formats the identifier as a name and asks the
 * agent context whether that name is tracked. The superclass result is then wrapped with that
 * answer. When no identifier or no formatted name is found, it returns null without calling the
 * superclass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.BindingSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractInterceptor;
import com.fenvetra.ee.agent.util.ResultWrapper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PojoEntryPointInterceptor extends AbstractInterceptor implements Interceptor
{
    private static final Logger logger;

    private static final int interceptorId;

    private static final String name;

    private static final String description;
    
    /**
     * The agent context is read once, when the instance is built, so the holder must already be
     * set by then.
     */
    private final AgentContext agentContext = TransactionMonitorHolder.getTransactionMonitor();
    
    private final HandlerResolver handlerResolver = new HandlerResolver();
    
    private static final String[] messages;
    static {
        String[] s = new String[2];
        name = decode("");
        description = decode("");
        s[0] = decode("");
        s[1] = decode("");
        messages = s;
        logger = Logger.getLogger(decode(""));
        interceptorId = FastInterceptorClassRegistry.Id.SQSEntryPoint.ordinal();
    }
    
    @Override
    public Object onMethodBegin(Object source, String className, String methodName, Object[] args, int opaque)
    {
    	// The flag is read once, so the early-exit rule stays the same for the whole loop.
    	boolean microbench = AbstractCustomExitCall.controlFlag;
    	
		// The opaque value is the key of this call's binding set in the engine registry.
		BindingSet bindingSet = agentContext.getBciEngine().getRegistry().get(opaque);
		
		Object identifier = null;
		
		for(InterceptorBinding binding : bindingSet.getBindings()) {
			InterceptorHandler handler = binding.getHandler();
			// Handlers of other types are skipped and leave the current identifier as it is.
			if(handler instanceof PojoInterceptorHandler) {
				// A later PojoInterceptorHandler overwrites the earlier result, even with null.
				// With handlers A returning a value and B returning null, the identifier ends as
				// null unless the flag stopped the loop after A.
				identifier = MethodDataExtractor.extractValue(source, className, methodName, args, null,
						((PojoInterceptorHandler)handler).getDefinition());
			}
			// With the flag set, the loop stops at the first non-null identifier and flips the
			// shared toggle once.
			if(microbench && identifier != null) {
				AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
				break;
			}
		}

        // Without an identifier, the superclass onMethodBegin never runs, so no context is
        // started.
        if (identifier == null)
        {
            logger.debug(messages[0]);
            return null;
        }
        
        // convert to string
        String queueName = ValueFormatter.format(logger, identifier);
        
        // A value that formats to null is handled like a missing identifier.
        if (queueName == null)
        {
            logger.debug(messages[1]);
            return null;
        }

        // Only a tracked name sets the flag that asks for a new context; the superclass still runs
        // for untracked names.
        boolean createNewContext = agentContext.isTracked(queueName);
        
        return ResultWrapper.wrap(super.onMethodBegin(source, className, methodName, args, opaque), createNewContext);
    }
    
    @Override
    public TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.POJO;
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

    public InterceptorHandler resolveHandler(InterceptionContext interceptionContext)
    {
        // Handler resolution goes to this instance's own resolver.
        return handlerResolver.resolve(interceptionContext);
    }
    
    /**
     * Decodes a masked string constant.
     */
    private static String decode(String str) {
    	char[] temp = str.toCharArray();
    	// A one-character input is XORed with an extra value before the positional loop.
    	if(temp.length==1) temp[0] ^= 9;
        
        int key;
        for (int i = 0, l = temp.length; i < l; i++) {
        	switch(i%5) {
        	case 0: key = 125; break;
        	case 1: key = 72; break;
        	case 2: key = 1; break;
        	case 3: key = 53; break;
        	default: key = 9;
        	}
            temp[i] ^= key;
        }
        return new String(temp).intern();
    }
}
