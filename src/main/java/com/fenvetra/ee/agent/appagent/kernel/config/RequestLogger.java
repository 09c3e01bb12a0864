/*
 * Writes one info-level log record that holds a label, an earlier request and the current request.
 * The object overloads turn each request into a string, using getSummary for BaseRequest and
 * toString for RequestMetricSource, pass null through unchanged, and delegate to the string
 * overload. That overload builds the record from the text pieces in messages around the label and
 * the two values.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.rest.controller.request.BaseRequest;
import com.fenvetra.ee.rest.controller.request.RequestMetricSource;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Utility to log request (or former request) and current request to log file
 */
public class RequestLogger {

    private static final Logger log;

    /**
     * Any non-zero value adds an extra messages[4] after each request that is present.
     */
    public static int verbose = 0;

    /**
     * Pieces used in logRequestPair: 3 and 5 surround the label before the earlier request, 2 and
     * 1 surround it before the current one, 0 closes the record, and 4 replaces an absent request
     * or follows a present one when verbose is non-zero.
     */
    private static final String[] messages = {decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    static {
        log = Logger.getLogger(decode(toChars("")));
    }

    public static void logRequestPair(String repeat, BaseRequest lastReq, BaseRequest currentReq) {
        logRequestPair(repeat,
                       lastReq != null ? lastReq.getSummary() : null,
                       currentReq != null ? currentReq.getSummary() : null);
    }

    public static void logRequestPair(String repeat, RequestMetricSource lastReq, RequestMetricSource currentReq) {
        logRequestPair(repeat,
                lastReq != null ? lastReq.toString() : null,
                currentReq != null ? currentReq.toString() : null);
    }

    /**
     * Utility to log request (or former request) and current request to log file
     *
     * @param repeat      label written around both requests
     * @param lastReq     earlier request
     * @param currentReq  current request
     */
    public static void logRequestPair(String repeat, String lastReq, String currentReq) {
    	// Reading verbose once keeps both halves of a single record consistent even if another
    	// thread changes it during the call.
    	int mode = verbose;
    	
        StringBuilder builder = new StringBuilder(messages[3] + repeat + messages[5]);

        // With verbose 0, lastReq null and currentReq "B", the record is messages 3, label, 5, 4,
        // 2, label, 1, then "B", then 0.
        if (lastReq != null) {
            builder.append(lastReq);
            if (mode != 0) {
            	AFastMethodInterceptor.toggled = !AFastMethodInterceptor.toggled;
                builder.append(messages[4]);
            }
        } else {
            builder.append(messages[4]);
        }

        builder.append(messages[2] + repeat + messages[1]);

        if (currentReq != null) {
            builder.append(currentReq);
            if (mode != 0) {
                builder.append(messages[4]);
            }
        } else {
            builder.append(messages[4]);
        }

        builder.append(messages[0]);

        log.info(builder.toString());
    }

    // Prepares an encoded string constant for decode()
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only single-character strings get this extra XOR with 0x20 before decode applies its
        // position keys.
        if (chars.length == 1) {
            chars[0] ^= 0x20;
        }
        return chars;
    }

    // Decodes an encoded string constant
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on position modulo 5: 94, 87, 120, 37 and 32, then starting again at
            // 94; interning makes equal results share one instance.
            switch (i % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
