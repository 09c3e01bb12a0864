/*
 * Declares an entry-point interceptor for web service calls. It reports a fixed id taken from the
 * registry enum's ordinal, hands out one shared handler factory, and supplies a name and
 * description built once at class load by a character-wise XOR transform.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class AxisServiceInterceptor extends AbstractWebServiceEntryPoint {

	/**
	 * ordinal() ties this id to the declaration order of the enum constants, so reordering the
	 * enum changes the value reported here.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.AxisServiceInterceptor.ordinal();

	/**
	 * All instances share this one factory, because createHandler returns it instead of building a
	 * new one.
	 */
	private static AxisServiceHandlerFactory handler = new AxisServiceHandlerFactory();
	
	public static int registeredCount;
    
	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	protected InterceptorFactory createHandler() {
		return handler;
	}

	private static final String name = decode(""); 
	private static final String description = decode(""); 

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Each character is XORed with a key chosen by its index modulo 5, so the key repeats every
	 * five characters; applying the transform twice restores the input. The result is interned.
	 */
	private static String decode(final String s)
	{
		final char[] chars = s.toCharArray();
		for (int loop = 0, n = chars.length; loop < n; loop++)
		{
			chars[loop] = (char)(chars[loop]^((loop%5)==0?1:((loop%5)==1?76:((loop%5)==2?17:((loop%5)==3?105:80)))));
		}
		return (new String(chars).intern());
	}
}
