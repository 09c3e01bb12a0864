/*
 * Supplies web-service call details from an intercepted call. Its first argument is a name,
 * reported as the SOAP action, and its second is a parameter object. Operation and service names
 * are read lazily by reflection on the invoked object and the parameter object, cached after the
 * first read, and replaced by an empty string when reflection fails. The method names used for
 * reflection are built once in the static block by an XOR transform.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

public class ServletRegistry implements WebServiceCallInfo {

	private static final String nameField;
	private static final String valueField;
	
	static final String typeField;	
	private static final String encodedStrings = decode(toDecodedChars(""));
	
	/**
	 * This array and parameterNames together describe the single String parameter of the checked
	 * reflective call made in readTypeFrom.
	 */
	private static final Class[] parameterTypes;
	
	private static final String[] parameterNames;
	/**
	 * Returned whenever a value cannot be read. Because the caches test for null, this empty
	 * fallback is cached, while a read that yields null is repeated on the next call.
	 */
	private static final String emptyValue = ""; 
	
	private final Object invokedObject;	
	private final Object paramObject;
	
	private final String name;
	
	private String cachedValue;
	private String cachedType;
	
	public static boolean flag;

	static {
		typeField = decode(toDecodedChars(""));
		
		valueField = decode(toDecodedChars(""));
		nameField = decode(toDecodedChars(""));
		parameterTypes = new Class[] { String.class };
		parameterNames = new String[] { decode(toDecodedChars("")) };
	}

	/**
	 * Expects at least two arguments with a String first; otherwise the constructor throws an
	 * exception.
	 */
	public ServletRegistry(MethodExecutionEnvironment env) {
		boolean flagSet = ServletRegistry.flag;
		cachedValue = null;
		cachedType = null;
		invokedObject = env.getInvokedObject();
		
		paramObject = env.getParamValues()[1];
		name = (String) env.getParamValues()[0];		
		if (flagSet) {
			AFastMethodInterceptor.flowFlag = !AFastMethodInterceptor.flowFlag;
		}
	}
	
	public String getSoapAction() {
		return name;
	}

	public String getOperationName() {
		
		if (cachedValue == null)
			cachedValue = readNameFrom(invokedObject);
		
		return cachedValue;
	}

	public String getServiceName() 
	{
		if (cachedType == null)
			cachedType = readTypeFrom(paramObject);
		
		return cachedType;
	}

	public String getEndpointUrl()
	{
		return null;
	}

	/**
	 * Returns empty when the nameField method yields null, and otherwise casts the valueField
	 * result. A result that is not a String would throw ClassCastException, which this method does
	 * not catch.
	 */
	private String readNameFrom(Object object) {
				
		try {
			String key = null;
			if (ReflectionHelper.invokeNoArgMethod(object, nameField) == null)
			    key = emptyValue;
			else {
			    key = (String)ReflectionHelper.invokeNoArgMethod(object, valueField);
			}
			return key;
		} catch (ReflectionException2 e) {
			return emptyValue;
		}
	}
	
	private String readTypeFrom(Object object) {
		
		try {
			if (object == null)
				return emptyValue;
			
			// Both the type object and the checked one-String call on it must be non-null. Only
			// then is the value read, and it is read from the invoked object, not the parameter
			// object; every other outcome gives the empty string.
			Object type = ReflectionHelper.invokeNoArgMethod(object, typeField);
			
			if (type != null && ReflectionHelper.invokeMethodChecked(type, encodedStrings, parameterTypes, parameterNames) != null)
			{
			    return (String)ReflectionHelper.invokeNoArgMethod(invokedObject, valueField);
			} 
			return emptyValue;
		} catch (ReflectionException2 e) {
			return emptyValue;
		}
	}
	
    /**
     * A one-character input gets an extra XOR with a fixed mask before decode runs.
     */
    private static final char[] toDecodedChars(final String s)
    {
     final char[] chars = s.toCharArray();
     // single-character strings get an extra mask on their only char
     if (chars.length==1)
      chars[0]^='\u0023';
     return chars;
    }
	
    /**
     * Works in place: each character is XORed with one of five keys cycling by index modulo 5, and
     * the result is interned.
     */
    private static String decode(final char[] chars)
    {
    	final char[] cr = chars;
    	
        for(int loop = 0, n = chars.length; loop < n; loop++)
        {
         cr[loop] = (char)(cr[loop]^((loop%5)==0?125:((loop%5)==1?73:((loop%5)==2?74:((loop%5)==3?33:35)))));
        }
        
        return (new String(cr).intern());
    }
}
