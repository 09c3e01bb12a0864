/*
 * Maps counter types to label texts; MetricCounter uses a label as the identity when it has no
 * qualifier. Two static initializers run in source order. The first decodes six source strings
 * into the strings table, and the second fills the map from that table, so the map depends on the
 * table already being set. Only six types get an entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import java.util.HashMap;
import java.util.Map;

public class MetricTypeRegistry
{
    private final static Map<InfoPointPerformanceCounterType, MetricLabel> metricTypeMap = new HashMap<InfoPointPerformanceCounterType, MetricLabel>();

    private static final String[] strings;
    /**
     * Decodes the first i entries of s into a new array of length i; an i larger than s.length
     * throws ArrayIndexOutOfBoundsException.
     */
    private static String[] destrings(String[] s, int i)
    {
        String[] result = new String[i];
        for (int j = 0; j < i; j++)
        {
            result[j] = decode(s[j].toCharArray());
        }
        return result;
    }
    static
    {
        String[] u = new String[6];
        int i = 0;
        u[i++] = "";
        u[i++] = "";
        u[i++] = "";
        u[i++] = "";
        u[i++] = "";
        u[i++] = "";

        // i has reached 6 after the six assignments above, so all six entries are decoded.
        strings = destrings(u, i);
    }

    static
    {
        metricTypeMap.put(InfoPointPerformanceCounterType.CALLS_PER_MIN, new MetricLabel(strings[2]));
        metricTypeMap.put(InfoPointPerformanceCounterType.NUMBER_OF_CALLS, new MetricLabel(strings[5]));
        metricTypeMap.put(InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME, new MetricLabel(strings[3]));
        metricTypeMap.put(InfoPointPerformanceCounterType.ERRORS_PER_MIN, new MetricLabel(strings[4]));
        metricTypeMap.put(InfoPointPerformanceCounterType.NUMBER_OF_ERRORS, new MetricLabel(strings[1]));
        metricTypeMap.put(InfoPointPerformanceCounterType.AVERAGE_CPU_USED, new MetricLabel(strings[0]));
    }

    /**
     * The type must be one of the six put into the map above: any other type, or null, makes get
     * return null, and reading text then throws NullPointerException.
     */
    static String getMetricName(InfoPointPerformanceCounterType counterType)
    {
        MetricLabel name = metricTypeMap.get(counterType);
        return name.text;
    }

    /**
     * Same position-modulo-5 XOR scheme as MetricCounter's decode, but with different keys; for
     * example, position 3 uses 'o'.
     */
    private static String decode(char[] c)
    {
        int len = c.length;
        for (int i = 0; i < len; ++i)
        {
            switch (i % 5)
            {
                case 0:
                    c[i] ^= '|';
                    break;
                case 1:
                    c[i] ^= 'b';
                    break;
                case 2:
                    c[i] ^= '7';
                    break;
                case 3:
                    c[i] ^= 'o';
                    break;
                default:
                    c[i] ^= 'O';
                    break;
            }
        }
        final String intern = new String(c).intern();
        return intern;
    }

}
