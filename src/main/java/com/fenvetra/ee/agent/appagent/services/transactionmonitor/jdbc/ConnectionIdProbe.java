/*
 * Reports a connection metric whose value is read from the Connection by a reflective path lookup
 * and converted to a long. The static block builds both string constants once, when the class
 * loads. The two overrides serve them to ConnectionMetricProvider: index 0 is the metric name and
 * index 1 is the lookup path.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

import java.sql.Connection;

public final class ConnectionIdProbe extends ConnectionMetricProvider {
    private static final String[] strings;
	
	
	// decode the XOR-obfuscated string constants
	static {
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        int n = chars.length;
        char[] cArray = chars;
        for (int i = 0; i < n; ++i) {
            int n2 = i % 5;
            // The mask is picked by i % 5 from 0x45, 0x7d, 0x7c, 0x4f and 0x55, and each character
            // is XORed in place.
            int n3 = n2 != 0 ? (n2 != 1 ? (n2 != 2 ? (n2 != 3 ? 0x55 : 0x4f) : 0x7c) : 0x7d) : 0x45;
            cArray[i] = (char) (cArray[i] ^ n3);
        }
        String string = new String(cArray).intern();
        int n4 = n;
        decoded[0] = string;
        chars = "".toCharArray();
        n = chars.length;
        cArray = chars;
        for (int i = 0; i < n; ++i) {
            int n5 = i % 5;
            int n6 = n5 != 0 ? (n5 != 1 ? (n5 != 2 ? (n5 != 3 ? 0x55 : 0x4f) : 0x7c) : 0x7d) : 0x45;
            cArray[i] = (char) (cArray[i] ^ n6);
        }
        string = new String(cArray).intern();
        int n7 = n;
        decoded[1] = string;
        strings = decoded;
    }

    @Override
    protected long computeValue(Connection connection) throws ReflectionException2 {
        // Whatever getPathValue returns goes through toLong; a ReflectionException2 from the
        // lookup propagates to the caller.
        return toLong(ReflectionHelper.getPathValue(connection, strings[1]));
    }

    @Override
    protected String getMetricName() {
        return strings[0];
    }
}
