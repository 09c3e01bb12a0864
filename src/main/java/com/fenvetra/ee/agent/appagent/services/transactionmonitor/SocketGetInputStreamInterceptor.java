/*
 * Watches a method that returns an InputStream and, after each call, reports the returned stream's
 * runtime class to the transaction monitor's collector. No state is carried from begin to end:
 * onMethodBegin returns null. The two should... overrides ask for onMethodEnd to be called and to
 * receive the return value, which is the only input it uses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

import java.io.InputStream;

public class SocketGetInputStreamInterceptor extends AbstractBciInterceptor
{
	private static final String name = 
		decode("".toCharArray());

	private static final String description = 
		decode("".toCharArray());	

	private static final int interceptorId = FastInterceptorClassRegistry.Id.SocketGetInputStreamInterceptor.ordinal();
	
	public SocketGetInputStreamInterceptor()
	{
	}

	@Override
	public boolean shouldCallOnMethodEnd()
	{
		return true;
	}

	@Override
	public boolean shouldPassReturnValueToOnMethodEnd()
	{
		return true;
	}
	
	@Override
	public int getInterceptorId()
	{
		return interceptorId;
	}

	@Override
	public Object onMethodBegin(Object invokedObject, String invokedClass, String invokedMethodName,
                                Object[] invocationArguments, int interceptedId)
	{
		return null;
	}

	@Override
	public void onMethodEnd(Object invokedObject, Object returnValue, String invokedClass,
		String invokedMethodName, Object[] invocationArguments, Throwable exceptionThrown, Object state,
                            int interceptedId)
	{
		if(returnValue == null) return;
		if(!(returnValue instanceof InputStream)) return;
		
		// Only the stream's class is recorded, not the stream itself; the cast serves just to call
		// getClass, which yields the concrete subclass.
		TransactionMonitorAgentService.getInstance().getCollector().record(((InputStream) returnValue).getClass());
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

	// Decodes an encoded string constant with a rotating XOR key.
	private static String decode(char[] chars)
	{
		// No one-character pre-step comes before this; the raw characters are XORed in place with
		// 27, 18, 108, 82, 81 chosen by index % 5, and the interned result is returned.
		for (int index = 0; index < chars.length; index++)
		{
			int key;
			switch (index % 5)
			{
				case 0:
					key = 27;
					break;
				case 1:
					key = 18;
					break;
				case 2:
					key = 108;
					break;
				case 3:
					key = 82;
					break;
				default:
					key = 81;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

}
