/*
 * Variant of the Mule HTTP server correlation interceptor that reads the Mule event from a field
 * of the intercepted object rather than from the first call parameter. Correlation, transaction
 * start and request info are inherited; only the event lookup, registry id, name and description
 * differ. A reflection failure yields a null event, and the parent's beginTransaction then skips
 * correlation for that call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class Mule34HTTPServerCorrelationInterceptor extends MuleHTTPServerCorrelationInterceptor
{
	/**
	 * Kept apart from the parent's private interceptorId so this class reports its own registry
	 * position.
	 */
	private final static int interceptorId4;

	private final static String[] strings3 = new String[4];
	static {
		strings3[0] = decodeChars(encodeChars(""));
		strings3[1] = decodeChars(encodeChars(""));
		strings3[2] = decodeChars(encodeChars(""));
		strings3[3] = decodeChars(encodeChars(""));

		interceptorId4 = FastInterceptorClassRegistry.Id.Mule34HTTPServerCorrelationInterceptor.ordinal();

		log2 = Logger.getLogger(decodeChars(encodeChars("")));
	}

	/**
	 * Assigned in the static block above, which is legal because that block only writes the field
	 * and never reads it.
	 */
	private static final Logger log2;


	@Override
	protected Object getMuleEvent(Object obj, Object[] parameters)
	{
		try
		{
			// Reads the field named strings3[2]. The checked variant reports failure as
			// ReflectionException2.
			return ReflectionHelper.getFieldValueChecked(obj, strings3[2], true);
		} catch (ReflectionException2 re)
		{
			// Suppressed exceptions are not logged, but both cases fall through to return null.
			if (!re.isSuppressed())
			{
				log2.error(strings3[1], re);
			}
		}
		return null;
	}

	@Override
	public int getInterceptorId()
	{
		return interceptorId4;
	}

	@Override
	public String getName()
	{
		return strings3[3];
	}

	@Override
	public String getDescription()
	{
		return strings3[0];
	}

	/**
	 * Only a one-character string has its character XORed with 11; other lengths are returned as
	 * they are.
	 */
	private static char[] encodeChars(final String string)
	{
		final char[] chars = string.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 11;
		return chars;
	}

	/**
	 * Each character is XORed in place with 21, 16, 34, 7 or 11, chosen by index % 5. For example,
	 * index 6 gives 6 % 5 = 1, so the mask is 16.
	 */
	private static String decodeChars(final char[] chars)
	{
		for (int i = 0, length = chars.length; i < length; ++i)
		{
			final int mask;
			switch (i % 5)
			{
				case 0:
					mask = 21;
					break;
				case 1:
					mask = 16;
					break;
				case 2:
					mask = 34;
					break;
				case 3:
					mask = 7;
					break;
				default:
					mask = 11;
					break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}
}
