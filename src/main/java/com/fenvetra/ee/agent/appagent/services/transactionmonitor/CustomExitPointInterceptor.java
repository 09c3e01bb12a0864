/*
 * A custom exit-point interceptor whose backend is identified only by one fixed name, decoded when
 * the class loads. onInvocation passes every call to processExitCall with that name.
 * buildDisplayName returns the same name, collectParameters maps the name to itself, and
 * formatParameter and formatName return null. getParameterNames returns an empty array, so no
 * named parameters are exposed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

public class CustomExitPointInterceptor extends AbstractExitCallInterceptor {
	private static final String customName;
	private static final String[] argNames;

	@Override
	public void onInvocation(final Object invokedObject, final String invokedClassName, final String invokedMethodName, final Object[] params, final Throwable thrown, final Object returnValue, final TransactionContext transactionContext, final ExitCallContext exitCallContext) {
		processExitCall(invokedObject, invokedClassName, invokedMethodName, params, thrown, returnValue, exitCallContext, CustomExitPointInterceptor.customName);
	}

	@Override
	public String[] getParameterNames() {
		return CustomExitPointInterceptor.argNames;
	}

	@Override
	protected Map<String, String> collectParameters(final Object o, final String s, final String s2, final Object[] array, final Throwable t, final Object o2, final ExitCallContext exitCallContext) throws Exception {
		// The flag is read before the map is built and, when checkFlag is set, replaced by its
		// opposite; the returned map depends on neither flag.
		final boolean b = ReflectionFlags.state;
		final Map<String, String> hashMap = new HashMap<String, String>();
		// The same name is used as key and value, so the map always holds exactly one entry.
		hashMap.put(CustomExitPointInterceptor.customName, CustomExitPointInterceptor.customName);
		if (AFastMethodInterceptor.checkFlag) {
			ReflectionFlags.state = !b;
		}
		return hashMap;
	}

	@Override
	public String formatParameter(final BackendNamingStrategy backendNamingStrategy, final ExitCallContext exitCallContext, final Object o) {
		return null;
	}

	@Override
	public String formatName(final ExitCallContext exitCallContext, final Object o) {
		return null;
	}

	@Override
	protected String buildDisplayName(final Object o, final String s, final String s2, final Object[] array, final Throwable t, final Object o2, final ExitCallContext exitCallContext, final Map<String, String> map, final Map<String, String> map2) {
		return CustomExitPointInterceptor.customName;
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM;
	}

	// Decodes the name with a five-character rolling xor key.
	static {
		final char[] array = "".toCharArray();
		for (int i = 0; i < array.length; i++) {
			char c4;
			switch (i % 5) {
				case 0: {
					c4 = '8';
					break;
				}
				case 1: {
					c4 = '2';
					break;
				}
				case 2: {
					c4 = ':';
					break;
				}
				case 3: {
					c4 = 'V';
					break;
				}
				default: {
					c4 = 'W';
					break;
				}
			}
			array[i] = (char)(array[i] ^ c4);
		}
		// Interned, so this name shares one instance with any equal interned string.
		customName = new String(array).intern();
		// A shared empty array; getParameterNames returns this same instance on every call.
		argNames = new String[0];
	}
}
