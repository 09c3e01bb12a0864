/*
 * Holds the running count for one named exit call, together with the identifying properties and
 * exit point type read from the ExitCallInfo it was created from, and a link back to the
 * ExitCallMetricCache that owns it. The counter starts at zero, and toString renders all of these
 * fields for logging.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.Counter;

import java.util.Map;

class ExitCallMetric
    {
    String name;
    Counter accumulator;
    Map<String, String> identifyingProperties;
    private TransactionExitPointType exitPointType;
    final ExitCallMetricCache owner;
    /**
     * Filled once in the static block; toString uses entries 0, 3, 2 and 1, in that order, as the
     * text between the fields.
     */
    private static final String[] strings;

    static
        {
        String[] decoded = new String[4];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        strings = decoded;
        }
    
    public ExitCallMetric(ExitCallMetricCache owner, String name, ExitCallInfo callInfo)
        {
        this.owner = owner;
        this.name = name;
        // The map and the exit point type are read once here, so later changes to callInfo's exit
        // point type are not seen by this metric.
        this.identifyingProperties = callInfo.getIdentifyingProperties();
        this.exitPointType = callInfo.getExitPointType();
        this.accumulator = new SimpleCounter(0);
        }

    @Override
    public String toString()
        {
        return strings[0] + this.name + '\'' + strings[3] + this.accumulator + strings[2] + this.identifyingProperties + strings[1] + this.exitPointType + '}';
        }

    // Reverses the XOR obfuscation of a string literal, using a repeating five-value key.
    private static String decode(String encoded)
        {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; ++i)
            {
            int key;
            switch(i % 5)
                {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 15;
                    break;
                }
            chars[i] = (char)(chars[i] ^ key);
            }
        // The result is interned, so equal strings share one instance.
        return new String(chars).intern();
        }
    }
