/*
 * Intercepts a synchronous Apache HTTP client and turns each intercepted call into an
 * HttpExitCall. The constructor passes an InterceptorLogger around the class logger and a
 * CorrelationHeaderBuilder2 to AbstractHttpInterceptor, and buildRequestInfo collects the request
 * details through reflection. Request method, port and URI come from the request object held by
 * the wrapper, while domain and path come from the first call argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder2;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ApacheHttpTransactionDecorator extends AbstractHttpInterceptor {
	private final static Logger logger;
	private static final int interceptorId;
	private static final String interceptorName;
	private static final String interceptorDescription;
	private static final String[] strings;

	static {
		String[] values = new String[8];
		interceptorName = decode(toChars(""));
		interceptorDescription = decode(toChars(""));
		values[0] = decode(toChars(""));
		values[1] = decode(toChars(""));
		values[2] = decode(toChars(""));
		values[3] = decode(toChars(""));
		values[4] = decode(toChars(""));
		values[5] = decode(toChars(""));
		values[6] = decode(toChars(""));
		values[7] = decode(toChars(""));
		strings = values;
		logger = Logger.getLogger(decode(toChars("")));
		interceptorId = FastInterceptorClassRegistry.Id.ApacheHTTPTransactionDecorator.ordinal();
	}

	public ApacheHttpTransactionDecorator() {
		// The static logger is assigned during class initialization, which the JVM completes
		// before this constructor can run.
		super(new InterceptorLogger(logger), new CorrelationHeaderBuilder2());
		
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected Object getFirstArgument(Object[] args) {
		// An empty argument array makes this throw ArrayIndexOutOfBoundsException.
		return args[0];
	}

	/**
	 * Builds the exit call details reflectively from the intercepted object
	 * and its first argument.
	 */
	@Override
	protected HttpExitCall buildRequestInfo(final Object wrapper, final String entity,
			final String sourceClass, final Object[] methodArgs) {
		try {
			// The request is taken from the intercepted object, not from the arguments; the URI
			// lookup below is skipped when it is null.
			Object httpRequest = ReflectionHelper.invokeNoArgMethod(wrapper, strings[7]);
			Object uri = httpRequest != null ? ReflectionHelper.invokeNoArgMethod(httpRequest,
					strings[1]) : null;

			String uriDesc = uri != null ? (String) ReflectionHelper.invokeNoArgMethod(uri,
					strings[6]) : null;

			String httpMethod = (String) ReflectionHelper.invokeNoArgMethod(httpRequest, strings[3]);

			int port = Integer.parseInt(String.valueOf(ReflectionHelper.invokeNoArgMethod(httpRequest,
					strings[2])));
			// Domain and path are read from the first argument rather than from the request
			// object.
			String domain = (String) ReflectionHelper.invokeNoArgMethod(methodArgs[0], strings[0]);

			String urlPath = (String) ReflectionHelper.invokeNoArgMethod(methodArgs[0], strings[5]);

			// The five values go to HttpExitCall in this order: URI text, HTTP method, port,
			// domain, path.
			return new HttpExitCall(uriDesc, httpMethod, port, domain, urlPath);
		} catch (ReflectionException2 e) {
			// Failures flagged as expected are dropped without logging; in both cases the method
			// returns null.
			if (!e.isExpected()) {
				logger.error(strings[4], e);
			}
		}
		return null;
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
		if (chars.length == 1) {
			chars[0] ^= 5;
		}
		return chars;
	}

	/**
	 * Each character is XORed with one of five keys picked by index modulo 5; for example index 3
	 * uses key 79. The result is interned.
	 */
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 64;
					break;
				case 1:
					key = 65;
					break;
				case 2:
					key = 96;
					break;
				case 3:
					key = 79;
					break;
				default:
					key = 5;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
