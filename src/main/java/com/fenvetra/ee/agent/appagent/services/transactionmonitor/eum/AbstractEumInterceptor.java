/*
 * Opens the end-user-monitoring context of the current request when an intercepted method is
 * entered and closes it when that method ends. onMethodBegin asks the subclass's unwrapArgs for
 * the request and response objects and drops any of the wrong type. If the thread's
 * EumRequestState is not yet initialized, it initializes it as SERVLET, fills it from the request
 * and response when both are present, and returns Boolean.TRUE. Nested entries return null.
 * onMethodEnd calls exitContext only when its retVal argument is non-null. While debug logging is
 * on, a per-thread depth counter rises on begin and falls on end to indent the trace lines.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.BaseMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.CorrelationHeaderInjector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractEumInterceptor extends BaseMethodInterceptor {
	private static final Logger log;
	/**
	 * Per-thread nesting level used only to indent debug output; ensureDepthInitialized creates
	 * it, so it stays null until debug logging first needs it.
	 */
	private static ThreadLocal<Integer> depth;

	@Override
	public Object onMethodBegin(Object objIn, String className, String methodName, Object[] params, int opaqueTag) {
		// With EUM inactive the call returns before touching the depth counter or the request
		// state.
		if (!EumConfigManager.getInstance().isActive()) {
			return null;
		}

		if (log.isDebugEnabled()) {
			ensureDepthInitialized();
			depth.set(depth.get() + 1);
		}

		// Whether this state is already initialized decides if this call is the outermost entry or
		// a nested one.
		final EumRequestState reqState = TransactionMonitor.getInstance().getEumRequestState();

		// Context already initialized: only go on when debug logging is enabled
		if (reqState.isContextInitialized() && !log.isDebugEnabled()) {
			return null;
		}

		Object httpReq = null;
		Object httpResp = null;
		// extract the request and response object 
		try {
			// unwrapArgs gives null when there is no request/response pair; otherwise index 0 is
			// the request and index 1 the response.
			Object[] httpObjects = unwrapArgs(params);
			assert httpObjects == null || httpObjects.length >= 2;
			if (httpObjects != null) {
				httpReq = httpObjects[0];
				httpResp = httpObjects[1];

				// An object of the wrong type is logged and set to null, so the context is still
				// initialized below but is not filled from the request.
				if(!ReflectiveRequestAccessor.getInstance().isTargetClassInstance(httpReq)){
				    log.warn(strings[6] + httpReq.getClass().getName());
                    httpReq = null;
                }

                if(!CorrelationHeaderInjector.getInstance().isTargetInstance(httpResp)){
                    log.warn(strings[6] + httpResp.getClass().getName());
                    httpResp = null;
                }
			}
		}
		catch (ReflectionException e) {
			// Quiet exceptions are dropped without a log entry; either way the call returns before
			// the request state is changed.
			if (!e.isQuiet()) {
				log.error(strings[5], e);
			}
			return null;
		}

		if (log.isDebugEnabled()) {
			log.debug(indent() + strings[3] + describeCall(className, methodName, httpReq));
		}

		if (!reqState.isContextInitialized()) {
			// We are just entering a servlet.
			reqState.initContext(EUMConstants.ContextInitType.SERVLET);
			// if we have extracted the request and response objects then update
			// the request state from them
			if (httpReq != null && httpResp != null) {
				// Both objects are required; if either was dropped, the context stays initialized
				// but holds no request data.
				reqState.updateFromRequest(httpReq, httpResp);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug(indent() + strings[4]);
			}
			// We are in a nested filter or servlet chain.  Ignore.
			return null;
		}
		// a non-null result marks that this call initialized the context
		return Boolean.TRUE;
	}

	/**
	 * Subclasses map the intercepted parameters to a request/response array, return null when
	 * there is none, or throw ReflectionException to make onMethodBegin skip the call.
	 */
	protected abstract Object[] unwrapArgs(Object[] params) throws ReflectionException;

	@Override
	public void onMethodEnd(Object retVal, Object objIn, String className, String methodName, Object[] params, Throwable errIn, Object state, int opaqueTag) {
		if (!EumConfigManager.getInstance().isActive()) {
			return;
		}

		if (log.isDebugEnabled()) {
			Object req = null;
			try {
				// The parameters are unwrapped again only to put the request URL in the trace, so
				// a failure is ignored.
				Object[] args = unwrapArgs(params);
				if (args != null) {
					req = args[0];
				}
			} catch (ReflectionException e) {
				// ignore
			}
			log.debug(indent() + strings[8] + describeCall(className, methodName, req));
		}

		// Only a non-null retVal leads to exitContext; a null value is only logged.
		if (retVal == null) {
			if (log.isDebugEnabled()) {
				log.debug(indent() + strings[7]);
			}
		} else {
			EumRequestState reqState = TransactionMonitor.getInstance().getEumRequestState();
			reqState.exitContext();
		}

		if (log.isDebugEnabled()) {
			// This decrement matches the increment in onMethodBegin, and like it happens only
			// while debug is enabled.
			ensureDepthInitialized();
			depth.set(depth.get() - 1);
		}
	}

    /**
     * onMethodEnd must run to exit the context, and onMethodBegin needs the parameters to find the
     * request and response.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

	private String describeCall(String className, String methodName, Object req) {
        // The trace shows class, method and the request URL, or a fixed placeholder entry when no
        // request was extracted.
        return className + "" + methodName + strings[1] + strings[2] + (req != null ? ReflectiveRequestAccessor.getInstance().getUrl(req): strings[0]);
	}

	private static String indent() {
		ensureDepthInitialized();
		return StringUtil.indentation(depth.get());
	}

	private static void ensureDepthInitialized() {
		if (depth == null) {
			// Created here on first use, and the current thread's level is seeded with 0, so the
			// get() calls in the increment, the decrement and indent() never return null.
			depth = new ThreadLocal<Integer>();
		}
		if (depth.get() == null) {
			depth.set(0);
		}
	}


	private static final String strings[];

	static {
		strings = new String[]{

                // 0
                xorDecode(toCharsXor("")),
                // 1
                xorDecode(toCharsXor("")),
                // 2
                xorDecode(toCharsXor("")),
                // 3
                xorDecode(toCharsXor("")),
                // 4
                xorDecode(toCharsXor("")),
                // 5
                xorDecode(toCharsXor("")),
                // 6
                xorDecode(toCharsXor("")),
                // 7
                xorDecode(toCharsXor("")),
                // 8
                xorDecode(toCharsXor(""))

        };

		// The logger name goes through the same decoding, so log is only usable once this static
		// block has run.
		log = Logger.getLogger(xorDecode(toCharsXor("")));
	}

	private static char[] toCharsXor(String raw) {
		char[] chars = raw.toCharArray();
		if (chars.length == 1) {
			// single-character strings get an extra XOR step
			chars[0] ^= 0x50;
		}
		return chars;
	}

	private static String xorDecode(char[] array) {
		char[] chars = array;
		for (int i = 0; i < chars.length; i++) {
			final char Stringskey[] = {
					'5', 'c', (char) 16, 'l', 'P'
			};

			// Each character is XORed with the key character at index i mod 5, so the sixth
			// character reuses the first key character; the result is interned.
			chars[i] = ((char) (chars[i] ^ Stringskey[(i % Stringskey.length)]));
		}
		return new String(chars).intern();
	}
}
