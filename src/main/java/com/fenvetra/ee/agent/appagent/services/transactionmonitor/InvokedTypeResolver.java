/*
 * Resolves the class and the method name to report for an intercepted call. For one invoked class,
 * matched by the hash of its name, a reflective lookup is preferred; otherwise the invoked
 * object's own class and the environment's method name are used. Both flags start true. An
 * unexpected ReflectionException2 logs an error and clears the matching flag, so later calls go
 * straight to the fallback. An expected one leaves the flag set and falls back for that call only.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.logging.AgentLogger;

public class InvokedTypeResolver {
	private static int targetClassHash;
	private static boolean resolveClassEnabled;
	private static boolean resolveMethodEnabled;
	private static final String[] strings = { decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")) };

	public static Class resolveInvokedClass(final MethodExecutionEnvironment methodExecutionEnvironment, final AgentLogger agentLogger) {
		try {
			if (resolveClassEnabled) {
				// When the class-name hash does not match, resolveClassReflectively returns null,
				// and that null is returned as is, without the fallback below.
				return resolveClassReflectively(methodExecutionEnvironment);
			}
			return getInvokedClass(methodExecutionEnvironment);
		}
		catch (ReflectionException2 e) {
			// Only unexpected failures turn the reflective path off; the fallback result is
			// returned either way.
			if (!e.isExpected()) {
				agentLogger.error(strings[6], e);
				InvokedTypeResolver.resolveClassEnabled = false;
			}
			return getInvokedClass(methodExecutionEnvironment);
		}
	}

	private static Class getInvokedClass(final MethodExecutionEnvironment methodExecutionEnvironment) {
		return methodExecutionEnvironment.getInvokedObject().getClass();
	}

	private static Class resolveClassReflectively(final MethodExecutionEnvironment methodExecutionEnvironment) throws ReflectionException2 {
		final Object invokedObject = methodExecutionEnvironment.getInvokedObject();
		if (invokedObject.getClass().getName().hashCode() == InvokedTypeResolver.targetClassHash) {
			// Reads a named field of the invoked object, then two further named values in turn,
			// and casts the last one to Class.
			return (Class)ReflectionHelper.getValue(ReflectionHelper.getValue(ReflectionHelper.getFieldValue(invokedObject, strings[3]), strings[5], true), strings[4], true);
		}
		return null;
	}

	public static String resolveMethodName(final MethodExecutionEnvironment methodExecutionEnvironment, final AgentLogger agentLogger) {
		try {
			if (InvokedTypeResolver.resolveMethodEnabled) {
				return resolveMethodNameReflectively(methodExecutionEnvironment, agentLogger);
			}
			return getInvokedMethodName(methodExecutionEnvironment, agentLogger);
		}
		catch (ReflectionException2 e) {
			if (!e.isExpected()) {
				agentLogger.error(strings[0], e);
				InvokedTypeResolver.resolveMethodEnabled = false;
			}
			return getInvokedMethodName(methodExecutionEnvironment, agentLogger);
		}
	}

	private static String resolveMethodNameReflectively(final MethodExecutionEnvironment methodExecutionEnvironment, final AgentLogger agentLogger) throws ReflectionException2 {
		if (methodExecutionEnvironment.getInvokedObject().getClass().getName().hashCode() == InvokedTypeResolver.targetClassHash) {
			// Reads the first parameter, so a matching call needs at least one parameter value,
			// and returns the first value found under the two names, tried in the order given.
			return (String)ReflectionHelper.getFirstValue(methodExecutionEnvironment.getParamValues()[0], new String[] { strings[2], strings[1] });
		}
		return null;
	}

	private static String getInvokedMethodName(final MethodExecutionEnvironment methodExecutionEnvironment, final AgentLogger agentLogger) {
		return methodExecutionEnvironment.getMethodName();
	}

	// First pass of the literal decoding: single-character literals get an extra xor.
	private static char[] prepare(final String s) {
		final char[] charArray = s.toCharArray();
		if (charArray.length == 1) {
			charArray[0] ^= '$';
		}
		return charArray;
	}

	// Second pass: xor each character with a five-character rolling key.
	private static String decode(final char[] array) {
		for (int i = 0; i < array.length; i++) {
			char c4;
			switch (i % 5) {
				case 0: {
					c4 = '\u0013';
					break;
				}
				case 1: {
					c4 = 'P';
					break;
				}
				case 2: {
					c4 = '8';
					break;
				}
				case 3: {
					c4 = '^';
					break;
				}
				default: {
					c4 = '$';
					break;
				}
			}
			array[i] = (char)(array[i] ^ c4);
		}
		return new String(array).intern();
	}

	static {
		// Only the hash of the decoded name is kept; both reflective methods compare against it.
		InvokedTypeResolver.targetClassHash = decode(prepare("")).hashCode();
		InvokedTypeResolver.resolveClassEnabled = true;
		InvokedTypeResolver.resolveMethodEnabled = true;
	}
}
