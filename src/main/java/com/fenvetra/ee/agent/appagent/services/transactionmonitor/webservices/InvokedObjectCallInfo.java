/*
 * Captures a web service's name, operation name and SOAP action from the first argument of an
 * intercepted call. All three are read eagerly by reflection in the constructor and then returned
 * by plain getters. The operation comes from passing primaryFieldNames to invokeFirstMethod, and
 * the SOAP action comes from passing secondaryFieldNames the same way. getEndpointUrl returns
 * null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InvokedObjectCallInfo implements WebServiceCallInfo {
   
	private String serviceName;
	private String operationName;
	private String soapAction;

	/**
	 * Index use: 0 is the warning logged on failure; 1, 4 and 3 prefix the debug messages for
	 * service name, operation and SOAP action; 2 is the no-arg method that yields the service
	 * name.
	 */
	private static final String[] encodedStrings = new String[] {
		decode(toDecodedChars("")),
		decode(toDecodedChars("")),
		decode(toDecodedChars("")),
		decode(toDecodedChars("")),
		decode(toDecodedChars(""))
	};
	  
	public static final Logger logger = Logger.getLogger(decode(toDecodedChars("")));
	
	public static final String[] primaryFieldNames = new String[] 
		{ decode(toDecodedChars("")), decode(toDecodedChars("")), decode(toDecodedChars("")) };

	
	public static final String[] secondaryFieldNames = new String[] 
		{ decode(toDecodedChars("")), decode(toDecodedChars("")), decode(toDecodedChars("")) };

	public static boolean enabled;
	
	/**
	 * Any exception is caught here, including a missing first argument or a result that is not a
	 * String. Fields read before the failure keep their values, the rest stay null, and the object
	 * is still constructed.
	 */
	public InvokedObjectCallInfo(MethodExecutionEnvironment env)
	{
		try
		{
			Object target = env.getParamValues()[0];
			serviceName = (String)ReflectionHelper.invokeNoArgMethod(target, encodedStrings[2]);
			if (logger.isDebugEnabled()) logger.debug(encodedStrings[1]+serviceName);

			this.operationName = (String)ReflectionHelper.invokeFirstMethod(target, InvokedObjectCallInfo.primaryFieldNames);
			if (logger.isDebugEnabled()) logger.debug(encodedStrings[4] + operationName);			
			
			this.soapAction = (String)ReflectionHelper.invokeFirstMethod(target, secondaryFieldNames);
			if (logger.isDebugEnabled()) logger.debug(encodedStrings[3] + soapAction);			
		}
		catch(Exception e)
		{
		  e.printStackTrace();
		  logger.warn(encodedStrings[0], e);
		}
	}
	
	public String getOperationName() {
		return operationName;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getEndpointUrl() {
		return null;
	}
	
    /**
     * A one-character input gets an extra XOR with 'h' before decode applies its positional key.
     */
    private static final char[] toDecodedChars(final String s)
    {
    	final char[] chars = s.toCharArray();
    	// single-character strings get an extra mask on their only char
    	if (chars.length==1)
    		chars[0]^='h';
    	
    	return chars;
    }
	
    /**
     * Works in place: each character is XORed with one of five keys chosen by its index modulo 5,
     * and the result is interned.
     */
    private static String decode(final char[] chars)
    {
    	final char[] cr = chars;
    	
		for(int loop = 0, n = chars.length; loop < n; loop++)
		{
			cr[loop] = (char)(cr[loop]^((loop%5)==0?5:((loop%5)==1?51:((loop%5)==2?85:((loop%5)==3?121:104)))));
		}
    	
    	return (new String(cr).intern());
    }

}
