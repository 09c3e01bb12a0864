/*
 * Records, against the instrumented object, the keyspace name passed to an instrumented call that
 * has exactly one String argument, using ExitPointParams.setKeyspace.
 * shouldPassParamsToOnMethodBegin returns true so onMethodBegin receives the arguments it
 * inspects, and onMethodEnd does nothing. The name, description and log text are built once in the
 * static initializer through toXorChars and decodeChars.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CassandraSetKeyspaceInterceptor extends BaseInterceptor
{
	private static final String name;

	private static final Logger log = Logger.getLogger(decodeChars(toXorChars("")));

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Object onMethodBegin(Object objectBeingInstrumented, String className, String methodName, Object[] params, int matchPointTraceID)
	{
		// With no instance there is nothing to attach the keyspace to, so the call is ignored.
		if (objectBeingInstrumented != null)
		{
			if (params != null && params.length == 1)
			{
				if (params[0] instanceof String)
				{
					String keyspaceName = (String) params[0];
					// The identity hash in the log line below shows which instance received this
					// keyspace.
					ExitPointParams.setKeyspace(objectBeingInstrumented, keyspaceName);
					if (log.isDebugEnabled())
					{
						log.info(strings[1]
							+ System.identityHashCode(objectBeingInstrumented)
							+ strings[2]
							+ keyspaceName + "");
					}
				}
			}
		}
		// No per-call state is kept, so no handle is returned for onMethodEnd.
		return null;
	}

	@Override
	public void onMethodEnd(Object objectBeingInstrumented, Object returnValue, String className, String methodName, Object[] params, Throwable thrown, Object stateHandle, int matchPointTraceID)
	{
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin()
	{
		return true;
	}

	@Override
	public int getInterceptorId()
	{
		return interceptorId;
	}

	public CassandraSetKeyspaceInterceptor()
	{
	}

	@Override
	public String getDescription()
	{
		return strings[0];
	}

	private static final int interceptorId;
	private static final String[] strings;

	static
	{
		name = decodeChars(toXorChars(""));

		String[] string = new String[3];
		string[0] = decodeChars(toXorChars(""));
		string[1] = decodeChars(toXorChars(""));
		string[2] = decodeChars(toXorChars(""));
		strings = string;

		// The id is the enum position of this interceptor's registry entry, so reordering that
		// enum changes the id.
		interceptorId = FastInterceptorClassRegistry.Id.CassandraSetKeyspaceInterceptor.ordinal();
	}

	private static char[] toXorChars(String src) {
		char[] chars = src.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= '@';
		}
		return chars;
	}

	private static String decodeChars(char[] chars) {
		for (int ii = 0, jj = chars.length; ii < jj; ii++) {
			// Each character is XORed with one of five keys picked by its index modulo 5, so index
			// 7 uses the third key. The result is interned.
			chars[ii] ^= (char) (ii % 5 != 0 ? ii % 5 != 1 ? ii % 5 != 2 ? ii % 5 != 3 ? '@' : 'S' : 'd' : 'J' : 'd');
		}
		return new String(chars).intern();
	}
}
