/*
 * Handles exits from the Ning async HTTP client. Both createExitCall and addCorrelationHeader take
 * the request object from the first intercepted parameter and delegate the real work to
 * NingRequestSupport. When that parameter is null, each logs at debug and gives up: it returns
 * null or skips the header. Header values come from a per-instance CorrelationHeaderGenerator, and
 * snapshot capture is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderGenerator;
import com.fenvetra.util.org.apache.log4j.Logger;

@SuppressWarnings("nls")
public class NingAsyncHttpExitInterceptor extends HttpInterceptorBase {
	private static final String DESCRIPTION;
	private static final String NAME;
	private static final Logger LOGGER;
	private static final int INTERCEPTOR_ID;
	private static final String[] ENCODED_STRINGS;

	/**
	 * One generator per interceptor instance, shared by every call that passes through it.
	 */
	private final CorrelationHeaderGenerator correlator = new CorrelationHeaderGenerator();

	static {
		DESCRIPTION = decodeString(decodeChars(""));
		NAME = decodeString(decodeChars(""));
		ENCODED_STRINGS = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")) };
		LOGGER = Logger.getLogger(decodeString(decodeChars("")));
		INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.NingAsyncHttpExitInterceptor.ordinal();
	}

	@Override
	protected HttpExitCall createExitCall(Object object, String className,
			String methodName, Object[] methodParams) {
		// methodParams must be non-null with at least one element; only a null first element is
		// handled.
		Object context = methodParams[0];
		if (context == null) {
			LOGGER.debug(ENCODED_STRINGS[0]);
			return null;
		}

		HttpExitCall exitCall = NingRequestSupport.createExitCall(LOGGER, context);

		return exitCall;
	}

	@Override
	public int getInterceptorId() {
		return INTERCEPTOR_ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@SuppressWarnings("nls")
	@Override
	protected void addCorrelationHeader(Object caller, String className,
			String methodName, Object[] methodParams, Throwable thrown,
			Object correlationState, TransactionContext2 context, int interceptContext) {
		// The shared flowCounter is read before the header is added. It is written back, one
		// higher, only when controlFlag is set.
		int counter = NingRequestSupport.flowCounter;
		// Runs before the null check, so a header value is still generated when the request turns
		// out to be null.
		String contextCorrelation = correlator.generate(context);
		Object request = methodParams[0];
		if (request == null) {
			LOGGER.debug(ENCODED_STRINGS[1]);
			return;
		}
		NingRequestSupport.addCorrelationHeader(LOGGER, request, contextCorrelation);

		if (AFastMethodInterceptor.controlFlag) {
			counter++;
			NingRequestSupport.flowCounter = counter;
		}
	}

	@Override
	protected boolean shouldCaptureSnapshot() {
		return true;
	}

	/**
	 * Only a one-character string is XORed with 77; any other length is returned unchanged.
	 */
	private static char[] decodeChars(String string) {
		char[] chars = string.toCharArray();
		if ((chars.length == 1)) {
			chars[0] = ((char) (77 ^ chars[0]));
		}
		return chars;
	}

	/**
	 * The key cycles over five chars by index. For example, index 6 gives 6 % 5 = 1, so that char
	 * is XORed with 'A'.
	 */
	private static String decodeString(char[] string) {
		for (int i = 0, length = string.length; i < length; ++i) {
			char c;
			switch (i % 5) {
			case 0:
				c = '^';
				break;
			case 1:
				c = 'A';
				break;
			case 2:
				c = '6';
				break;
			case 3:
				c = '`';
				break;
			default:
				c = 'M';
			}
			string[i] = ((char) (string[i] ^ c));
		}
		return new String(string).intern();
	}

}
