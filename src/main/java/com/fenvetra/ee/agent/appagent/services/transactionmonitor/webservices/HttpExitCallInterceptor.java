/*
 * Builds HTTP exit-call records and adds a correlation header for an intercepted connection
 * object, reaching every value through reflection by member names held in static fields.
 * createExitCall reads a nested connection object from a field of the intercepted object and calls
 * three no-arg getters on it for host, port and URI. When a current transaction context with a
 * correlation id exists, that id is attached to the exit call. addCorrelationHeader reads a
 * request object from another field and calls a two-String setter on it with the header name and
 * the built header value. Both methods log failures instead of rethrowing them, but createExitCall
 * does so only for ReflectionException2.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpInterceptorBase;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * This interceptor reads the host, port and uri from the intercepted connection object for exit call monitoring.
 * It then injects a transaction correlation header into the request object.
 *
 */
public class HttpExitCallInterceptor extends HttpInterceptorBase
{
	public static final String hostFieldName;
	public static final String uriFieldName;
	public static final String connectionFieldName;
	public static final String setterMethodName;
	public static final String requestFieldName;
	public static final String description;
	private static final String name;
	public static final String portFieldName;
    /**
     * Taken from the enum constant's ordinal, so the value shifts if that enum's constants are
     * reordered.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.GlueHTTPCorrelationInterceptor.ordinal();
    
    static Logger logger;
    
    /**
     * Indexed by position: [1] is the header name passed to the setter, [0] and [5] prefix
     * warnings, and [2], [3] and [4] prefix debug lines.
     */
    private final static String lookupStrings[];
    
	@Override
	protected HttpExitCall createExitCall(Object thiz, String className, String methodName, Object[] methodParms)
	{
    	try
    	{
    		// Pick up some exit call properties from the intercepted object
    		Object httpUrlConnection = thiz;
    		// The field is looked up on the runtime class of the intercepted object, so subclasses
    		// resolve against their own class.
    		Object retrievedConnectionObj = ReflectionHelper.getFieldValueOf(httpUrlConnection.getClass(),
    																		httpUrlConnection,
    																		connectionFieldName);
    		
    		// The values of hostFieldName, portFieldName and uriFieldName are used as no-arg
    		// method names on the connection object, not as field names.
    		String connectedHost = (String)ReflectionHelper.invokeNoArgMethod(retrievedConnectionObj,hostFieldName);
    		// A null or non-Integer return fails on this cast with an exception that is not a
    		// ReflectionException2, so the catch below does not handle it.
    		int connectedPort = (Integer)ReflectionHelper.invokeNoArgMethod(retrievedConnectionObj,portFieldName);
    		String connectedUri = (String)ReflectionHelper.invokeNoArgMethod(retrievedConnectionObj,uriFieldName);
    		
    		//Access the current Transaction Context
			TransactionContext2 currentTransactionContext = TransactionMonitorService.getInstance().getCurrentTransactionContext();
			
    		// With no context or no correlation id, the exit call still carries the connection
    		// details, but its correlation id is an empty string rather than null.
    		if (null != currentTransactionContext){
        		String currentCorrelationId = currentTransactionContext.getCorrelationId();
        		if(null != currentCorrelationId){
        			HttpExitCall currentExitCall = new HttpExitCall(connectedUri,connectedHost,connectedPort,retrievedConnectionObj,currentCorrelationId);
        			if (logger.isDebugEnabled()){
        				logger.debug(lookupStrings[4] + currentExitCall.describe()); 
        			}
        			return currentExitCall;
        		}
    		}
    		
    		return new  HttpExitCall(connectedUri,connectedHost,connectedPort,retrievedConnectionObj,"");
        	
    	}
    	catch (ReflectionException2 re)
    	{
    	     // Exceptions already marked as logged are not logged a second time.
    	     if (!re.isAlreadyLogged()) {
    	    	 logger.warn( lookupStrings[5] + thiz, re);
    	     }
    	     
    	     // Create an empty exit call
    	     return new HttpExitCall("","",0,"","");
        }
    	
		
	}

	@Override
	protected void addCorrelationHeader(Object thiz, String className, String methodName, Object[] methodParms, Throwable thrown, Object returnValue, TransactionContext2 currentCtx, int propertyFlags)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug( lookupStrings[2] + currentCtx );
		}
		
    	Object source = thiz;
    	
    	// Try to set the correlation header on the request object.
    	try
    	{   		
    		// Any Throwable from this point on, including a missing field or setter, ends in the
    		// catch below.
    		Object requestObject = ReflectionHelper.getFieldValueOf(source.getClass(), source, requestFieldName);
    		
    		String correlationHeader = null;
    		
    		// A context supplies its own correlation settings to the header; without one, a header
    		// is built that needs no context.
    		if(currentCtx != null){
    			correlationHeader = 
    					CorrelationHeaderBuilder.build(currentCtx,currentCtx.getCorrelationSettings());	
    		}
    		else
    		{
    			correlationHeader = CorrelationHeaderBuilder.buildWithoutContext();
    		}
    		
    		// The setter is resolved with the two-String signature in parameterTypes and receives
    		// the header name first and the header value second.
    		ReflectionHelper.invokeMethodChecked(requestObject,setterMethodName,parameterTypes , 
    											new Object[]{lookupStrings[1],correlationHeader} );
    		
    		if( logger.isDebugEnabled() )
    			logger.debug( lookupStrings[3] + correlationHeader + "" );
    	}
    	catch(Throwable t)
    	{ // Don't throw an exception to the container if we can't inject exit call headers
    		logger.warn( lookupStrings[0] + t.getMessage(), t );
    	}
		
	}
	
	@Override
	protected boolean shouldCorrelate()
	{
		// Returns true unconditionally, so this interceptor requests correlation for every call it
		// handles.
		return true;
	}

	@Override
	public String getDescription()
	{
        return description;
        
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
	
	/**
	 * Runs once at class load and sets every name, message prefix and the logger before any
	 * interceptor method can read them.
	 */
	static
	{
		connectionFieldName = "".intern();
				
		logger = Logger.getLogger("".intern());
		
    	hostFieldName = "".intern();
    	uriFieldName = "".intern();
    	portFieldName = "".intern();
    	setterMethodName = "".intern();
    	requestFieldName = "".intern();
    	description = "".intern();
        name = "".intern();
        
		lookupStrings = new String[6];
    	lookupStrings[0]  = "".intern();

    	lookupStrings[1] = "".intern();

    	lookupStrings[2] = "".intern();

    	lookupStrings[3] = "".intern();

    	lookupStrings[4] = "".intern();

    	lookupStrings[5] = "".intern();

    }
	
	/**
	 * The static block does not read this field; only addCorrelationHeader does, at call time,
	 * after class initialisation has finished.
	 */
	public static final Class[] parameterTypes = new Class[] { String.class, String.class };
  
}
