/*
 * Supplies one connection metric: it reads a value off a JDBC Connection by following a reflective
 * path and converts it to a long, and it names the metric with a string decoded when the class
 * loads. The parent ConnectionMetricProvider calls computeValue and getMetricName. Both index the
 * shared fieldNames array, which the static block fills before either can run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

import java.sql.Connection;

public final class ConnectionIdResolver extends ConnectionMetricProvider
{
	/**
	 * Index 0 holds the metric name returned by getMetricName, and index 1 holds the reflective
	 * path that computeValue reads from each connection.
	 */
	private static final String[] fieldNames;

	// the names are stored XOR-encoded and decoded when the class loads
	static {
		String[] decoded = new String[2];
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key cycles with the position modulo 5, so characters 0 and 5 share a key; XOR
			// undoes itself, so the same loop both encodes and decodes.
			switch (index % 5) {
				case 0:
					key = 32;
					break;
				case 1:
					key = 76;
					break;
				case 2:
					key = 106;
					break;
				case 3:
					key = 65;
					break;
				default:
					key = 12;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		decoded[0] = new String(chars).intern();
		char[] chars2 = "".toCharArray();
		for (int index = 0; index < chars2.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 32;
					break;
				case 1:
					key = 76;
					break;
				case 2:
					key = 106;
					break;
				case 3:
					key = 65;
					break;
				default:
					key = 12;
					break;
			}
			chars2[index] = (char) (chars2[index] ^ key);
		}
		decoded[1] = new String(chars2).intern();
		fieldNames = decoded;
	}

	@Override
	protected long computeValue(Connection connection)
			throws ReflectionException2
	{
		boolean toggle = ConnectionMetricProvider.flipFlag;
		
		// A ReflectionException2 from the path lookup is not caught here and reaches the caller of
		// computeValue.
		long result = toLong(ReflectionHelper.getPathValue(connection, fieldNames[1]));
		
		// The shared flag changes only when the interceptor toggle is set, and it becomes the
		// negation of the value read before the lookup.
		if (AFastMethodInterceptor.toggle) {
			ConnectionMetricProvider.flipFlag = !toggle;
		}
		
		return result;
	}

	@Override
	protected String getMetricName() {
		return fieldNames[0];
	}
}
