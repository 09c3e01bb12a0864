/*
 * Intercepts calls on an asynchronous Apache HTTP client so the agent can describe each outgoing
 * HTTP exit call and tag the request with a correlation header. createExitCall reads host name,
 * port and a URI object from the first intercepted argument through no-arg reflective calls, and
 * addCorrelationHeader writes a header onto that same argument through a two-String reflective
 * call. The static block fills every string constant and the logger before any instance is built,
 * which the instance field debugEnabled relies on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URL;

public class ApacheAsyncHttpTransactionDecorator extends HttpInterceptorBase {
	private static final int interceptorId;
	private static final Logger logger;

	/**
	 * Captured once per instance, so later changes to the log level do not switch these debug
	 * messages on or off.
	 */
	private final boolean debugEnabled = logger.isDebugEnabled();

	private static final String interceptorName;
	public static final String interceptorDescription;
	public static final String targetMethodName;
	public static final Class[] parameterTypes;
	private static final String[] strings;

	static {
		String[] values = new String[10];
		targetMethodName = decode(toChars(""));
		interceptorDescription = decode(toChars(""));
		interceptorName = decode(toChars(""));
		values[0] = decode(toChars(""));
		values[1] = decode(toChars(""));
		values[2] = decode(toChars(""));
		values[3] = decode(toChars(""));
		values[4] = decode(toChars(""));
		values[5] = decode(toChars(""));
		values[6] = decode(toChars(""));
		values[7] = decode(toChars(""));
		values[8] = decode(toChars(""));
		values[9] = decode(toChars(""));
		strings = values;
		// The id is the enum ordinal, so it follows this constant's position in
		// FastInterceptorClassRegistry.Id.
		interceptorId = FastInterceptorClassRegistry.Id.ApacheAsyncHTTPTransactionDecorator.ordinal();
		logger = Logger.getLogger(decode(toChars("")));
		// Matches the two values passed at the header call below: the header name and the header
		// content.
		parameterTypes = new Class[] { String.class, String.class };
	}

	@Override
	protected HttpExitCall createExitCall(Object wrapper, String entity, String sourceClass, Object[] methodArgs) {
		try {
			Object httpHost = methodArgs[0];
			String domain = (String) ReflectionHelper.invokeNoArgMethod(httpHost, strings[7]);
			int port = Integer.parseInt(String.valueOf(ReflectionHelper.invokeNoArgMethod(httpHost,
					strings[6])));

			Object uri = ReflectionHelper.invokeNoArgMethod(httpHost, strings[4]);

			String protocol = (String) ReflectionHelper.invokeNoArgMethod(uri, strings[8]);
			String pathAndQuery = (String) ReflectionHelper.invokeNoArgMethod(uri, strings[9]);
			// A java.net.URL is handed whole to the factory, and protocol and path read above are
			// then unused; any other URI type falls back to the parts read separately.
			if(uri != null && uri instanceof URL) {
				return HttpExitCallFactory.createFromUrl((URL)uri);
			} else {
				return new HttpExitCall(null, domain, port, protocol, pathAndQuery);
			}
		} catch (ReflectionException2 e) {
			logger.error(strings[5], e);
		}
		return null;
	}

	@Override
	protected boolean isAsyncCapable() {
		return true;
	}

	@Override
	protected void addCorrelationHeader(Object wrapper, String entity, String sourceClass, Object[] methodArgs,
			Throwable methodThrowable, Object methodReturnType, TransactionContext2 transactionContext, int returnInfo) {
		if (debugEnabled) {
			logger.debug(strings[1] + transactionContext);
		}
		
		// The first argument is the request object that receives the header; a null request leaves
		// the call untouched.
		Object request = methodArgs[0];

		if (request == null) {
			return;
		}
		
		try {
			// Without a transaction context an empty header is still written, so the header is
			// present whenever the reflective call succeeds.
			String headerContent = transactionContext != null ?
					CorrelationHeaderBuilder.createHeaderFromContext(transactionContext, transactionContext.getExitContext()) :
							CorrelationHeaderBuilder.emptyHeader();

			ReflectionHelper.invokeMethodChecked(request, targetMethodName, parameterTypes, new Object[] { strings[2], headerContent });

			if (debugEnabled) {
				logger.debug(strings[0] + headerContent);
			}

		} catch (ReflectionException2 e) {
			// A reflection failure is logged with its cause and not rethrown.
			logger.warn(strings[3] + e.getMessage(), e.getCause());
		}
	}

	@Override
	public String getName() {
		return interceptorName;
	}

	@Override
	public String getDescription() {
		return interceptorDescription;
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	// Decodes the class's obfuscated string constants.
	private static char[] toChars(String value) {
		char[] chars = value.toCharArray();
		// Only one-character input gets this extra XOR on top of the one applied in decode.
		if (chars.length == 1) {
			chars[0] ^= 0x5b;
		}
		return chars;
	}

	/**
	 * Each character is XORed with one of five keys chosen by index modulo 5; for example index 7
	 * gives 7 % 5 = 2 and key 121. The result is interned, so equal strings share one instance.
	 */
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 51;
					break;
				case 1:
					key = 125;
					break;
				case 2:
					key = 121;
					break;
				case 3:
					key = 52;
					break;
				default:
					key = 91;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
