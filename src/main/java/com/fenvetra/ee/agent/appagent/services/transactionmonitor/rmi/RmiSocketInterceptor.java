/*
 * Traces RMI calls as exit calls, finding the endpoint from a socket held by the invoked object.
 * getTargetName names the call from the java.lang.reflect.Method passed as argument 3.
 * lookupEndpoint walks from a field through two accessors to the Socket and reports that socket's
 * host and port. The static block builds the strings for names, the field and the accessors
 * through prepare and decode. Snapshots are not supported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.net.Socket;

public class RmiSocketInterceptor extends RmiExitCall {

	private static final Logger logger;
	private static final String kind;
	private static final String description;
	private static final String socketField;
	private static final String[] socketAccessors;
	public static int callDepth;
	private static final String[] strings;

	static {
		String[] values = new String[2];
		kind = decode(prepare(""));
		description = decode(prepare(""));
		socketField = decode(prepare(""));
		values[0] = decode(prepare(""));
		values[1] = decode(prepare(""));
		strings = values;
		logger = Logger.getLogger(strings[0]);
		socketAccessors = new String[]{
				decode(prepare("")),
				decode(prepare(""))};
	}

	@Override
	protected boolean isSnapshotCapable() {
		return false;
	}

	@Override
	protected void startSnapshot(MethodExecutionEnvironment env, TransactionContext2 ctx) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected String getTargetName(MethodExecutionEnvironment env) {
		int depth = callDepth;
		// Argument 3 must be a Method. The name is built as SimpleClassName.methodName, for
		// example Registry.lookup.
		Method method = (Method) env.getParamValues()[3];

		StringBuilder builder = new StringBuilder(32);
		builder.append(method.getDeclaringClass().getSimpleName()).append('.').append(method.getName()).toString();
		String str = builder.toString();
		if (depth != 0) {
			AFastMethodInterceptor.toggled = !AFastMethodInterceptor.toggled;
		}

		return str;
	}

	@Override
	protected RmiEndpoint lookupEndpoint(MethodExecutionEnvironment env) {
		Object invokedObject = env.getInvokedObject();
		try {
			Object obj = ReflectionHelper.getFieldValue(invokedObject, socketField);
			// resolveChainQuiet applies the two accessors in order, starting from the field value,
			// and its result is cast straight to Socket.
			Socket socket = (Socket) ReflectionHelper.resolveChainQuiet(obj, socketAccessors);

			// getHostName on the socket's InetAddress may perform a reverse name lookup. The port
			// is passed on as decimal text.
			return new RmiEndpoint(socket.getInetAddress().getHostName(), Integer.toString(socket.getPort()), kind);
		} catch (ReflectionException2 e) {
			if (!e.isQuiet()) {
				logger.error(strings[1], e);
			}
		}
		// Reached only after a reflection failure, so callers get null instead of an endpoint.
		return null;
	}

	@Override
	public String getName() {
		// Returns the same string that names the logger.
		return strings[0];
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * One-character input is first XORed with 4, and decode then applies key 86 at index 0.
	 */
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 4;
		}
		return chars;
	}

	/**
	 * The key cycle by index mod 5 is 86, 112, 86, 3, 4. The array is changed in place and the
	 * result is interned.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 86;
					break;
				case 1:
					key = 112;
					break;
				case 2:
					key = 86;
					break;
				case 3:
					key = 3;
					break;
				default:
					key = 4;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
