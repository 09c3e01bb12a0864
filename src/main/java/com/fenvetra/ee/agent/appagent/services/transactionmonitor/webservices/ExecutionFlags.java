/*
 * A web-service exit call that reports itself enabled on every call and takes its vendor name from
 * a fixed string table. Its static helper extractUri pulls a java.net.URI from an intercepted
 * call's arguments. It first tries to parse the first argument as a string; when that is not
 * possible, or when a parse fails and errorMode is nonzero, it reflectively calls a no-arg method
 * on the second argument. Log texts, the vendor name and the method name are all built once at
 * class load by an XOR transform.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;
import java.net.URISyntaxException;

public class ExecutionFlags extends AbstractWebServiceExitCall {
	/**
	 * Chooses what happens when the first argument fails to parse: 0 returns null at once, and any
	 * other value falls through to reading the URI from the second argument.
	 */
	public static int errorMode;

	private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
	
	/**
	 * Index use below: 0 and 2 wrap a debug message, 1 is the method called on the request object,
	 * 3 prefixes a reflection error, 4 follows a parse error, and 5 is the vendor name.
	 */
	private static final String[] encodedStrings = new String[] {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};

	public ExecutionFlags(
			MethodExecutionEnvironment mInfo,
			WebServiceCallInfo context) {
		super(mInfo, context);
	}
	
	@Override
	protected String getVendorName() {
		return encodedStrings[5];
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}

	/**
	 * Extracts the URI either parsed from the first parameter
	 * or read from the second one.
	 *
	 * @param mInfo The method execution environment. 
	 * @return The URI that was extracted, or null.
	 */
	public static URI extractUri(MethodExecutionEnvironment mInfo)
	{
		// At least three arguments are required even though only the first two are read; a null
		// mInfo or a shorter argument array returns null.
		if (
				mInfo!=null
				&& mInfo.getParamValues().length > 2
				) {
			// A first argument that is not a String skips parsing and goes straight to the second
			// argument, while a successful parse returns at once.
			if (mInfo.getParamValues()[0] instanceof String)
				try
				{
					return new URI((String)mInfo.getParamValues()[0]);
				} catch (URISyntaxException e) 
				{
					if (logger.isDebugEnabled()) {
						logger.error(mInfo.getParamValues()[0]+encodedStrings[4]);
					}
					if (errorMode==0)
						return null;
				}
			
			Object httpRequest = mInfo.getParamValues()[1];
			if (httpRequest != null)
			{
				try
				{
					Object uriObj = ReflectionHelper.invokeNoArgMethod(httpRequest, encodedStrings[1]);
					// A result that is not a URI, including null, is only logged at debug level,
					// and the method then falls through to return null.
					if (uriObj instanceof URI)
						return (URI)uriObj;
					else {
						if (logger.isDebugEnabled())
						{
							logger.debug(encodedStrings[0] + uriObj
									+ encodedStrings[2]);
						}
					}
				} catch (ReflectionException2 e) {
					// Errors that the reflection helper has already logged are not logged a second
					// time.
					if (!e.isLogged())
						logger.error(encodedStrings[3]+ httpRequest.getClass().getName());
				}
			}
		}
		
		//The URI parameter is either not present or not extractable
		return null;
	}
	  
    /**
     * A one-character input gets an extra XOR with a fixed mask before decodeString applies its
     * positional key.
     */
    private static final char[] toXorChars(final String s)
    {
    	final char[] chars = s.toCharArray();
    	// single-character strings get an extra mask on their only char
    	if (chars.length==1)
    		chars[0]^='\u005f';
    	
    	return chars;
    }
	
    /**
     * Works in place on the given array, XORing each character with one of five keys chosen by
     * index modulo 5. The branch for remainder 4 covers the last case, so the trailing 0 is never
     * reached.
     */
    private static String decodeString(final char[] chars)
    {
		for(int loop = 0, n = chars.length; loop < n; loop++)
		{
			chars[loop] = (char)(chars[loop]^((loop%5)==0?101:((loop%5)==1?84:((loop%5)==2?55:((loop%5)==3?28:((loop%5)==4?95:0))))));
		}
    	return (new String(chars)).intern();
    }
}
