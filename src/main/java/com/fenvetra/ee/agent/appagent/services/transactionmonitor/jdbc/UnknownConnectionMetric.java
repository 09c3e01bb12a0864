/*
 * Provider in the connection-class table whose computeValue always returns -1. Connections mapped
 * to it therefore cache -1, just as unmatched connections do through the fallback. Its name is
 * built at class initialization by XORing each char with 33, 113, 123, 34 or 53, chosen by index
 * mod 5, and it becomes part of the logger name set up in the base constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;

import java.sql.Connection;

public final class UnknownConnectionMetric extends ConnectionMetricProvider
{
    private static final String name;

    static
    {
        name = decode("".toCharArray());
    }

    @Override
    protected long computeValue(Connection connection)
            throws ReflectionException2
    {
        return -1L;
    }

    @Override
    protected String getMetricName() {
        return name;
    }

    private static String decode(char[] string)
    {
        int size = string.length;
        char[] token = string;
        for (int i = 0; i < size; i++)
            switch (i % 5) {
            case 0:
                token[i] ^= 33;
                break;
            case 1:
                token[i] ^= 113;
                break;
            case 2:
                token[i] ^= 123;
                break;
            case 3:
                token[i] ^= 34;
                break;
            case 4:
                token[i] ^= 53;
            }

        return new String(token).intern();
    }
}
