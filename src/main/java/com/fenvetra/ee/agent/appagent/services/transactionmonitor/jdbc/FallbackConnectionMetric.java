/*
 * Provider used when no driver-specific one matches. Its computeValue always returns -1, the same
 * value valueForStatement returns on failure, so callers see -1 in both cases.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;

import java.sql.Connection;

public final class FallbackConnectionMetric extends ConnectionMetricProvider {
    private static final String name;

    static {
        char[] token = "".toCharArray();
        int size = token.length;
        for (int i = 0; i < size; i++)
            switch (i % 5) {
            case 0:
                token[i] ^= 20;
                break;
            case 1:
                token[i] ^= 73;
                break;
            case 2:
                token[i] ^= 68;
                break;
            case 3:
                token[i] ^= 37;
                break;
            case 4:
                token[i] ^= 86;
                break;
            }

        name = new String(token).intern();
    }

    @Override
    protected long computeValue(Connection connection) throws ReflectionException2 {
        return -1L;
    }

    @Override
    protected String getMetricName() {
        return name;
    }
}
