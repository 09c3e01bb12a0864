/*
 * Turns a servlet transport call into an outgoing HTTP exit call and adds a correlation header to
 * the outgoing request. From the first parameter, readFieldValue calls a no-argument getter to
 * reach an HTTP holder. createExitCall then reads the method, port, host, path and context through
 * further reflective getters to build an HttpExitCall. addCorrelationHeader takes the same path to
 * a header Map and puts the correlation header into it with a reflective two-argument call.
 * Failures inside the try blocks are logged and lead to a null exit call or no header instead of
 * propagating.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class TibcoBWServletTransportInterceptor extends HttpInterceptorBase
{
	private final static int interceptorId;
	private final static String s_name = decodeChars(xorStringToChars(""));
	private final static String description = decodeChars(xorStringToChars(""));

	private static final Logger log;
	/**
	 * Two Object parameter types, so the put-style method on the header map is looked up by its
	 * (Object, Object) signature.
	 */
	private static final Class[] paramTypes;
	private static final String[] strings = new String[14];
	static {
		strings[0] = decodeChars(xorStringToChars(""));
		strings[1] = decodeChars(xorStringToChars(""));
		strings[2] = decodeChars(xorStringToChars(""));
		strings[3] = decodeChars(xorStringToChars(""));
		strings[4] = decodeChars(xorStringToChars(""));
		strings[5] = decodeChars(xorStringToChars(""));
		strings[6] = decodeChars(xorStringToChars(""));
		strings[7] = decodeChars(xorStringToChars(""));
		strings[8] = decodeChars(xorStringToChars(""));
		strings[9] = decodeChars(xorStringToChars(""));
		strings[10] = decodeChars(xorStringToChars(""));
		strings[11] = decodeChars(xorStringToChars(""));
		strings[12] = decodeChars(xorStringToChars(""));
		strings[13] = decodeChars(xorStringToChars(""));

		interceptorId = FastInterceptorClassRegistry.Id.TibcoBWServletTransportDriverTransactionDecorator.ordinal();

		log = Logger.getLogger(decodeChars(xorStringToChars("")));
		paramTypes = new Class[] { Object.class, Object.class };
	}

	/**
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpInterceptorBase#buildExitCall(java.lang.Object, java.lang.String, java.lang.String, java.lang.Object[])
	 */
	@Override
	protected HttpExitCall createExitCall(final Object obj, final String className, final String methodName, final Object[] parameters)
	{
		String httpObjGetter = strings[2];
		String hostGetter = strings[3];
		String pathGetter = strings[5];
		String methodGetter = strings[4];
		String portGetter = strings[6];
		String contextGetter = strings[0];
		HttpExitCall result = null;
		// readFieldValue returns null on failure, which leaves result null.
		Object httpMap = readFieldValue(parameters[0]);
		if (httpMap != null)
		{
			try
			{
				Object httpObj = ReflectionHelper.invokeNoArg(httpMap, strings[2]);
				String httpMethod = (String) ReflectionHelper.invokeNoArg(httpObj, strings[4]);
				// Unboxing a null port throws NullPointerException, which the generic catch logs,
				// leaving result null.
				int port = (Integer) ReflectionHelper.invokeNoArg(httpObj, strings[6]);
				String host = (String) ReflectionHelper.invokeNoArg(httpObj, strings[3]);
				String path = (String) ReflectionHelper.invokeNoArg(httpObj, strings[5]);
				String context = (String) ReflectionHelper.invokeNoArg(httpObj, strings[0]);
				// Constructor order is context, method, port, host, path.
				result = new HttpExitCall(context, httpMethod, port, host, path);
			} catch (ReflectionException2 re)
			{
				if (!re.isSuppressed())
				{
					log.error(strings[1], re);
				}
			} catch (Exception e)
			{
				log.error(strings[1], e);
			}
		}
		return result;
	}

	/**
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpInterceptorBase#addCorrelationHeader(java.lang.Object, java.lang.String, java.lang.String, java.lang.Object[], java.lang.Throwable, java.lang.Object, com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2,
	 * int)
	 */
	@Override
	protected void addCorrelationHeader(Object invokedObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, TransactionContext2 txContext, int stackFrameIndex)
	{
		String headerMapGetter = strings[12];
		String putMethodName = strings[11];
		Object httpMap = readFieldValue(params[0]);
		if (httpMap != null)
		{
			try
			{
				// A null header map skips the put, and the return below also skips the final debug
				// message.
				Map httpHeaderMap = (Map) ReflectionHelper.invokeNoArg(httpMap, strings[12]);
				if (httpHeaderMap != null)
				{
					String header;

					// Without a transaction context, an empty header from CorrelationHeaderBuilder
					// is written instead of the put being skipped.
					if (txContext != null)
					{
						header = CorrelationHeaderBuilder.addCorrelationTail(txContext, txContext.getCorrelationKey());
					}
					else
					{
						header = CorrelationHeaderBuilder.emptyHeader();
					}

					// Calls method strings[11] on the map with key strings[13] and the built
					// header as the value.
					ReflectionHelper.invokeMethodChecked(httpHeaderMap, strings[11], paramTypes,
							new Object[]
							{ strings[13], header });
					if (log.isDebugEnabled())
					{
						log.debug(strings[10] + header);
					}
				}
				return;
			} catch (ReflectionException2 re)
			{
				if (!re.isSuppressed())
				{
					log.error(strings[1], re);
				}
				return;
			} catch (Exception e)
			{
				log.error(strings[1], e);
				// When flowCounter is zero the method returns here; otherwise it falls through to
				// the debug message below.
				if (HttpInterceptorBase.flowCounter == 0)
				{
					return;
				}
			}
		}
		// Reached when the holder object is null, or after a generic exception while flowCounter
		// is non-zero.
		if (log.isDebugEnabled())
		{
			log.debug(strings[9]);
		}
	}

	/**
	 * Calls the no-argument getter strings[7] on the given object and returns null if reflection
	 * fails.
	 */
	private Object readFieldValue(Object highLevelObject)
	{
		String getterName = strings[7];
		Object result = null;
		try
		{
			result = ReflectionHelper.invokeNoArg(highLevelObject, strings[7]);
		} catch (ReflectionException2 re)
		{
			if (!re.isSuppressed())
			{
				log.error(strings[8], re);
			}
		}
		return result;
	}

	@Override
	public int getInterceptorId()
	{
		return interceptorId;
	}

	@Override
	public String getName()
	{
		return s_name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	/**
	 * Only a one-character string has its character XORed with 21; other inputs come back as plain
	 * character arrays.
	 */
	private static char[] xorStringToChars(final String string)
	{
		final char[] chars = string.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 21;
		return chars;
	}

	/**
	 * XORs each character in place with 106, 62, 16, 84 or 21, chosen by index % 5. For example,
	 * index 3 uses 84 and index 8 also uses 84.
	 */
	private static String decodeChars(final char[] chars)
	{
		for (int i = 0, length = chars.length; i < length; ++i)
		{
			final int mask;
			switch (i % 5)
			{
			case 0:
				mask = 106;
				break;
			case 1:
				mask = 62;
				break;
			case 2:
				mask = 16;
				break;
			case 3:
				mask = 84;
				break;
			default:
				mask = 21;
				break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}

}
