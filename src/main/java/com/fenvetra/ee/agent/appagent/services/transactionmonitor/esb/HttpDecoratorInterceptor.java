/*
 * Writes a correlation value onto the response that an intercepted method returns. In onMethodEnd
 * that value comes from the current transaction through a CorrelationHeaderBuilder2 when a
 * transaction is current. Otherwise it comes from a no-argument reflective call on a field
 * (strings[10]) of the invoked object. A found value is passed, with the name strings[6], to a
 * two-String method (strings[13]) on the response. SynapseCorrelationInterceptor.enabled, read
 * once per call, decides whether some failures end the method early or fall through.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class HttpDecoratorInterceptor extends AbstractBciInterceptor
{
	/**
	 * Fetched once per instance; each call asks it for the current transaction rather than keeping
	 * one.
	 */
	private final AgentContext transactionRegistry = TransactionMonitorService.getTransactionMonitor();
	/**
	 * Turns an active transaction into the correlation value written on the response.
	 */
	private final NameResolver nameResolver = new CorrelationHeaderBuilder2();
	private static final String name = decodeChars(encodeChars(""));
	private static final String description = decodeChars(encodeChars(""));
	private static final String strings[] = { decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")) };
	private static final int interceptorId = FastInterceptorClassRegistry.Id.SynapseHttpDecorator.ordinal();
	private static final Logger logger = Logger.getLogger(decodeChars(encodeChars("")));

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
	public Object onMethodBegin(Object invokedObject, String invokedClass, String invokedMethod, Object params[], int interceptorRegistrationId)
	{
		return null;
	}

	@Override
	public void onMethodEnd(Object state, Object invokedObject, String invokedClass, String invokedMethod, Object params[], Throwable throwable, Object returnValue, int interceptorRegistrationId)
	{
		// Read once so the whole call sees a single value of the flag.
		boolean gotException = SynapseCorrelationInterceptor.enabled;
		boolean isDebug = logger.isDebugEnabled();
		Object response = returnValue;
		// Without a return value there is nothing to decorate, so this only warns and stops.
		if(response == null)
		{
			logger.warn(strings[14]);
			return;
		}
		TransactionContext2 txInfo = transactionRegistry.getCurrentTransaction();
		String correlationIdValue = null;
		if(txInfo != null)
		{
			correlationIdValue = nameResolver.resolve(txInfo);
			if(isDebug)
				logger.debug(strings[0] + correlationIdValue + strings[1]);
		} else
		{
			// Fallback used only when no transaction is current: the value is read from the
			// invoked object instead.
			try
			{
				Object header = ReflectionHelper.getFieldValue(invokedObject, strings[10]);
				if(header == null)
					logger.warn(strings[5]);
				// A missing header is logged, and the call is still tried when the flag is set;
				// otherwise correlationIdValue stays null and nothing is written.
				if(header != null || gotException)
				{
					correlationIdValue = (String)ReflectionHelper.invokeMethodChecked(header, strings[12], ReflectUtil.NO_PARAMS, HeaderBuilder.NO_ARGS);
					if(isDebug)
						logger.debug(strings[8] + correlationIdValue + strings[3] + header.hashCode());
				}
			}
			catch(ReflectionException2 e)
			{
				// isAlreadyReported keeps the same failure from being logged twice.
				if(!e.isAlreadyReported())
					logger.warn(strings[4], e);
			}
		}
		// A null value skips the write and goes straight to the closing debug message.
		if(correlationIdValue != null)
		{
			try
			{
				ReflectionHelper.invokeMethodChecked(response, strings[13], ReflectUtil.TWO_STRING_PARAMS, new String[] {
						strings[6], correlationIdValue
				});
				if(isDebug)
					logger.debug(strings[11] + correlationIdValue + strings[9]);
				// Success returns here, so the closing debug message appears only when nothing was
				// written or a failed write fell through.
				return;
			}
			catch(ReflectionException2 e)
			{
				if(!e.isAlreadyReported())
					logger.warn(strings[7], e);
				// With the flag off a failed write ends quietly; with it on, control falls through
				// to the closing debug log.
				if(!gotException)
					return;
			}
		}
		if(isDebug)
			logger.debug(strings[2]);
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

	@Override
	public String getDescription()
	{
		return description;
	}

	private static char[] encodeChars(String str)
	{
		char ret[] = str.toCharArray();
		// Only a one-character string is changed, by XOR with 36; others pass through unchanged.
		if(ret.length == 1)
			ret[0] ^= 36;
		return ret;
	}

	// XORs each char with a key that repeats every five positions
	private static String decodeChars(char str[])
	{
		// dest aliases the fresh input array and is overwritten in place; the key cycles on i % 5,
		// so i = 9 takes the default key.
		int len = str.length;
		char dest[] = str;
		for(int i = 0; i < (len = len); i++)
		{
			char c = dest[i];
			char key;
			switch(i % 5)
			{
			default:
				key = '$';
				break;

			case 0: // '\0'
				key = '1';
				break;

			case 1: // '\001'
				key = '?';
				break;

			case 2: // '\002'
				key = '\b';
				break;

			case 3: // '\003'
				key = '9';
				break;
			}
			dest[i] = (char)(c ^ key);
		}

		return (new String(dest)).intern();
	}
}
