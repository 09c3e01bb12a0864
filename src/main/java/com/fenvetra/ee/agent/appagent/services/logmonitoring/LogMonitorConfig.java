/*
 * Holds shared log-monitoring settings as interface fields, which Java makes implicitly public,
 * static and final, so every implementer inherits them along with LogMonitorConstants.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

public interface LogMonitorConfig extends LogMonitorConstants {

    int POLL_INTERVAL_SECONDS = 5;
    int MAX_RETRIES = 10;
    /**
     * Computed once, when the interface is first initialized, by calling decodeText.
     */
    String DECODED_TEXT = decodeText();

    /**
     * Takes each char of the literal, XORs it with one of five keys chosen by its index mod 5, and
     * interns the result so that equal strings share one instance.
     */
    static String decodeText() {
        char chars[] = "".toCharArray();
        int j = 0;
        for (j = 0; j < chars.length; j++) {
            switch (j % 5) {
                case 0:
                    chars[j] = (char) (chars[j] ^ 0x23);
                    break;
                case 1:
                    chars[j] = (char) (chars[j] ^ 0x4A);
                    break;
                case 2:
                    chars[j] = (char) (chars[j] ^ 0x53);
                    break;
                case 3:
                    chars[j] = (char) (chars[j] ^ 0x5E);
                    break;
                default:
                    chars[j] = (char) (chars[j] ^ 0x21);
                    break;
            }
        }
        return (new String(chars)).intern();
    }

    int DEFAULT_THREAD_COUNT = 4;
}
