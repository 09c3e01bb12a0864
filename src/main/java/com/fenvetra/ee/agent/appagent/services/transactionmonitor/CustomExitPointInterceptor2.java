/*
 * Fills the properties of a custom exit call from an intercepted call. addProperties gets the
 * current exit-call context, sets its name from a method chain on the source when
 * TransactionMonitorBase is disabled, and adds the first argument's text value as a property. How
 * that text is read depends on the argument's runtime type, which classifyArgument picks by
 * reflection. The static initializer resolves every string, the logger and the registry id before
 * any instance is used. Each started exit call gets a fresh CustomExitCallContext.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CustomExitPointInterceptor2 extends ThriftExitCallInterceptor {

	private static final int interceptorId;
	
	private static final Logger logger;
	
	/**
	 * These are the kinds classifyArgument returns; it returns -1 when the type matches none of
	 * them.
	 */
	private static final int KIND_CHAIN = 0;
	private static final int KIND_FIELD = 1;
	private static final int KIND_STRING = 2;
	
    private static final String name;
    private static final String description;
    
    private static final String fieldName;

    private static final String[] methodNames;
    private static final String[] lookupNames;
    
    private static final String[] messages;
    static {
        // The slots are used by index: 0 is the query property name, 1 the debug message, 2 and 6
        // error prefixes, 3 and 4 type names for classification, and 5 the default context name.
        String[] s = new String[7];
        fieldName = decode("");
        name = decode("");
        description = decode("");
        s[0] = decode("");
        s[1] = decode("");
        s[2] = decode("");
        s[3] = decode("");
        s[4] = decode("");
        s[5] = decode("");
        s[6] = decode("");
        messages = s;
        // The id is an enum ordinal, so it depends on the declaration order of that enum.
        interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingExitPointInterceptor.ordinal();
        logger = Logger.getLogger(decode(""));
        // The last element of the chain is the same method name that KIND_FIELD invokes directly
        // on the argument.
        methodNames = new String[]{
        	decode(""), fieldName
        };
        lookupNames = new String[]{decode(""), decode(""),
                decode("")};
    }

    /**
     * Extracts a string value from the given argument, depending on its type.
     */
    private String extractString(Object source) {
    	int kind;
        String value = null;
        try {
            // The kind is assigned inside the condition; a kind of -1 matches no branch and leaves
            // the value null.
            if ((kind = classifyArgument(source)) == KIND_CHAIN) {
                value = (String) ReflectionHelper.resolveMethodChain(
                        source,
                        methodNames);
            }
            else if (kind == KIND_FIELD) {
                value = (String) ReflectionHelper.invokeNoArg(source, fieldName);
            } else if (kind == KIND_STRING) {
                // A plain cast is enough here, because KIND_STRING is only returned when the
                // runtime class is exactly String.
                value = (String) source;
            }
        } catch (ReflectionException e) {
            // Ignorable failures are dropped without a log, other failures are logged at error
            // level and with the stack trace at debug level, and either way the method returns
            // null.
            if (!e.isIgnorable()) {
                logger.error(messages[2] + e);
                logger.debug(messages[1], e);
            }
        }
        return value;
    }
    
    /**
     * Reads the name for the exit call context from the source object.
     */
    private String extractStringField(Object source) {
        // The value is preset to the default, so a failed lookup still yields a name for the
        // context.
        String value = messages[5];
        try {
                value = (String)
                        ReflectionHelper.resolveMethodChain(
                                source,
                                lookupNames);
        } catch (ReflectionException e) {
            if (!e.isIgnorable()) {
                logger.error(messages[6] + e);
                logger.debug(messages[1], e);
            }
        }
        return value;
    }
    
    private int classifyArgument(Object source) {
    	// The counter is read once, so every check in this call uses the same mode.
    	int toggle = TransactionMonitorBase.counter;
        
        int retVal = -1;
        Class<?> sourceClass = source.getClass();
        if (sourceClass.equals(String.class)) {
            retVal = KIND_STRING;
            // When the counter is zero, the first match wins, checked in the order String, chain
            // type, field type. Otherwise every check runs and the last match wins: a class
            // matching both type names yields KIND_FIELD.
            if (toggle == 0)
            	return retVal;
        }
        if (ReflectionHelper.hasTypeNamed(sourceClass,
                messages[4])) {
            retVal = KIND_CHAIN;
            if (toggle == 0)
            	return retVal;
        }
        if (ReflectionHelper.hasTypeNamed(sourceClass,
                messages[3])) {
            retVal = KIND_FIELD;
        }
        return retVal;
    }
    
    @Override
    protected void addProperties(Object source, Object[] args, List<NameValuePair> list) {
    	
    	CustomExitCallContext context = 
    			(CustomExitCallContext) TransactionMonitorHolder.getTransactionMonitor().getInterceptionContext().getExitCall();
        
        // With no exit call in progress, nothing is added, not even the pairs from
        // appendNameValuePairs.
        if (context == null)
            return;
        /*
         Set the Operation Name from CQL
         */
        if(!TransactionMonitorBase.isEnabled())
        	context.setName(extractStringField(source));
        
        // Only the first argument is read, so args must have at least one element.
        String query = extractString(args[0]); // this is in args[0]
        
        // A null query, whether from an unknown type or a reflection failure, adds no pair.
        if (query != null) 
            list.add(new NameValuePair(messages[0], query));
        
        // This runs whether or not a query pair was added.
        TransactionMonitorBase.appendNameValuePairs(list);
    }
    
	@Override
	protected boolean isCallTracked(ExitCallContext context) {
		return false;
	}


	protected boolean shouldCaptureInput(ExitCallContext context) {
		return false;
	}

	@Override
	protected ExitCallContext startExitCall(InterceptionContext invocationContext,
			ExitCallInterceptor interceptor, 
			Object source, 
			String className, 
			String methodName, 
			Object[] args, 
			int opaque
			) {
        // The arguments are not used; each call gets a new context that holds this interceptor.
        return new CustomExitCallContext(this);
	}
	
	@Override
	protected ExitCallHandler createExitCallHandler(Object source,
			String className, String methodName, Object[] args, Throwable exception,
			Object retVal, TransactionContext btContext, ExitCallContext context) {
		return null;
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM;
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return name;
	}
	
    @Override
    public String getDescription() {
        return description;
    }
    
    /**
     * Decodes a masked string constant.
     */
    private static String decode(String str) {
    	char[] temp = str.toCharArray();
    	if(temp.length==1) temp[0] ^= 0x7e;
        
        int key;
        for (int i = 0, l = temp.length; i < l; i++) {
        	switch(i%5) {
        	case 0: key = 125; break;
        	case 1: key = 74; break;
        	case 2: key = 116; break;
        	case 3: key = 8; break;
        	default: key = 126;
        	}
            temp[i] ^= key;
        }
        return new String(temp).intern();
    }
}
