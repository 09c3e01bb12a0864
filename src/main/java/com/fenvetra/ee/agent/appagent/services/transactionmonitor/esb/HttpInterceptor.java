/*
 * Copies the current transaction's correlation id into an HTTP context object held by the
 * intercepted instance. onMethodBegin captures the current transaction as state, and onMethodEnd
 * returns at once when that state is null, so a call that began outside a transaction is left
 * untouched. Otherwise onMethodEnd looks up the current transaction again, reads the field named
 * strings[0] from the invoked object and sets property strings[2] on that object to the id. The
 * static block builds name, description, the four strings, the id and the logger at class load, in
 * that order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ReflectiveWebServiceInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class HttpInterceptor extends AbstractBciInterceptor
{
	/**
	 * Set once in the constructor and consulted at both ends of each call.
	 */
	private final AgentContext transactionRegistry;

	public HttpInterceptor()
	{
		transactionRegistry = TransactionMonitorService.getTransactionMonitor();
	}

	private static final String strings[];

	private static final String name;
	private static final String description;
	private static final int interceptorId;

	private static final Logger logger;

	@Override
	public Object onMethodBegin(Object invokedObject, String invokedClass, String invokedMethod, Object params[], int interceptorRegistrationId)
	{
		// The transaction current at the start becomes the state; a null here makes onMethodEnd do
		// nothing.
		TransactionContext2 transactionContext = transactionRegistry.getCurrentTransaction();
		return transactionContext;
	}

	@Override
	public void onMethodEnd(Object state, Object invokedObject, String invokedClass, String invokedMethod, Object params[], Throwable throwable, Object returnValue, int interceptorRegistrationId)
	{
		if(state == null)
			return;
		// Looked up again rather than cast from state, so the id written belongs to the
		// transaction current when the call ends.
		TransactionContext2 transactionContext = transactionRegistry.getCurrentTransaction();
		if(transactionContext != null)
			try
			{
				String correlationHeaderId = transactionContext.getCorrelationId();
				Object httpContext = ReflectionHelper.getFieldValue(invokedObject, strings[0]);
				// A null field value skips the write, but the debug message below still logs the
				// id.
				if(httpContext != null)
					ReflectiveWebServiceInfo.setProperty(httpContext, strings[2], correlationHeaderId);
				if(logger.isDebugEnabled())
					logger.debug(strings[3] + correlationHeaderId);
			}
			catch(ReflectionException2 e)
			{
				// Reflection failures are logged as errors and caught here, so none propagates out
				// of onMethodEnd.
				logger.error(strings[1], e);
			}
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin()
	{
		return true;
	}

	@Override
	public boolean shouldCallOnMethodEnd()
	{
		return true;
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

	// each string is XORed with a key that repeats every five positions
	static
	{
		// Six strings are decoded one after another: name, description, then tmp[0] to tmp[3],
		// which later become strings.
		String tmp[] = new String[4];
		char tmpString1[] = "".toCharArray();
		int len = tmpString1.length;
		// dest aliases the fresh array from toCharArray, so each XOR overwrites it in place; every
		// block below follows the same pattern.
		char dest[] = tmpString1;
		for(int i = 0; i < (len = len); i++)
		{
			char c = dest[i];
			char key;
			// Cases 2 and 3 share one key, so i = 2 and i = 8 (8 % 5 = 3) XOR with the same char,
			// while i = 4 takes the default.
			switch(i % 5)
			{
			default:
				key = '\013';
				break;

			case 0: // '\0'
				key = ';';
				break;

			case 1: // '\001'
				key = 'q';
				break;

			case 2: // '\002'
				key = 'Y';
				break;

			case 3: // '\003'
				key = 'Y';
				break;
			}
			dest[i] = (char)(c ^ key);
		}

		// Interned so that equal decoded strings share one pooled object.
		name = (new String(dest)).intern();
		char tmpString2[] = "".toCharArray();
		len = tmpString2.length;
		dest = tmpString2;
		for(int i = 0; i < (len = len); i++)
		{
			char c = dest[i];
			char key;
			switch(i % 5)
			{
			default:
				key = '\013';
				break;

			case 0: // '\0'
				key = ';';
				break;

			case 1: // '\001'
				key = 'q';
				break;

			case 2: // '\002'
				key = 'Y';
				break;

			case 3: // '\003'
				key = 'Y';
				break;
			}
			dest[i] = (char)(c ^ key);
		}

		description = (new String(dest)).intern();
		char tmpString3[] = "".toCharArray();
		len = tmpString3.length;
		dest = tmpString3;
		for(int i = 0; i < (len = len); i++)
		{
			char c = dest[i];
			char key;
			switch(i % 5)
			{
			default:
				key = '\013';
				break;

			case 0: // '\0'
				key = ';';
				break;

			case 1: // '\001'
				key = 'q';
				break;

			case 2: // '\002'
				key = 'Y';
				break;

			case 3: // '\003'
				key = 'Y';
				break;
			}
			dest[i] = (char)(c ^ key);
		}

		tmp[0] = (new String(dest)).intern();
		char tmpString4[] = "".toCharArray();
		len = tmpString4.length;
		dest = tmpString4;
		for(int i = 0; i < (len = len); i++)
		{
			char c = dest[i];
			char key;
			switch(i % 5)
			{
			default:
				key = '\013';
				break;

			case 0: // '\0'
				key = ';';
				break;

			case 1: // '\001'
				key = 'q';
				break;

			case 2: // '\002'
				key = 'Y';
				break;

			case 3: // '\003'
				key = 'Y';
				break;
			}
			dest[i] = (char)(c ^ key);
		}

		tmp[1] = (new String(dest)).intern();
		char tmpString5[] = "".toCharArray();
		len = tmpString5.length;
		dest = tmpString5;
		for(int i = 0; i < (len = len); i++)
		{
			char c = dest[i];
			char key;
			switch(i % 5)
			{
			default:
				key = '\013';
				break;

			case 0: // '\0'
				key = ';';
				break;

			case 1: // '\001'
				key = 'q';
				break;

			case 2: // '\002'
				key = 'Y';
				break;

			case 3: // '\003'
				key = 'Y';
				break;
			}
			dest[i] = (char)(c ^ key);
		}

		tmp[2] = (new String(dest)).intern();
		char tmpString6[] = "".toCharArray();
		len = tmpString6.length;
		dest = tmpString6;
		for(int i = 0; i < (len = len); i++)
		{
			char c = dest[i];
			char key;
			switch(i % 5)
			{
			default:
				key = '\013';
				break;

			case 0: // '\0'
				key = ';';
				break;

			case 1: // '\001'
				key = 'q';
				break;

			case 2: // '\002'
				key = 'Y';
				break;

			case 3: // '\003'
				key = 'Y';
				break;
			}
			dest[i] = (char)(c ^ key);
		}

		tmp[3] = (new String(dest)).intern();
		// strings is assigned only after all four entries have been filled.
		strings = tmp;
		interceptorId = FastInterceptorClassRegistry.Id.SynpaseHttpInterceptor.ordinal();
		// The logger is named by the decoded name, so name must already be set when this line
		// runs.
		logger = Logger.getLogger(name);
	}
}
