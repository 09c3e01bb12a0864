/*
 * A fallback ConnectionMetricProvider that reports -1 for every connection, under a name built
 * once in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;

import java.sql.Connection;

public final class UnknownConnectionIdProbe extends ConnectionMetricProvider {
    private static final String name; 

    // decode the XOR-obfuscated metric name
    static {
        char[] chars = "".toCharArray();
        int n = chars.length;
        char[] cArray = chars;
        for (int i = 0; i < n; ++i) {
            int n2 = i % 5;
            // Each character is XORed with 86, 9, 125, 7 or 6, chosen by its position mod 5.
            int n3 = n2 != 0 ? (n2 != 1 ? (n2 != 2 ? (n2 != 3 ? 6 : 7) : 125) : 9) : 86;
            cArray[i] = (char) (cArray[i] ^ n3);
        }
        String string = new String(cArray).intern();
        int n4 = n;
        name = string;
    }

    @Override
    protected long computeValue(Connection context) throws ReflectionException2 {
        // The connection is never read, so no ReflectionException2 is thrown here.
        return -1L;
    }

    @Override
    protected String getMetricName() {
        return UnknownConnectionIdProbe.name;
    }
}
