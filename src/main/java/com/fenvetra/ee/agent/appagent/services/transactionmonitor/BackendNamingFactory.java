/*
 * Chooses a BackendNamingStrategy for a BackendIdentityOption by scanning its name/value naming
 * options. A pair selects host-port, property, rule or URL naming when its name equals one of four
 * fixed names and StringUtils.matches accepts its value against a shared pattern. A later
 * qualifying pair replaces an earlier choice, so the last match wins. With no qualifying pair the
 * result is null, which callers must handle.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class BackendNamingFactory {
    public static int controlFlag;

    private static final Logger logger;
    public static int instanceCount;
    private static final String[] decodedStrings;

    /**
     * Example: a host-port pair followed by a URL pair, both with accepted values, yields
     * UrlNamingStrategy.
     */
    public static BackendNamingStrategy createBackendNaming(BackendIdentityOption option) {
        BackendNamingStrategy strategy = null;
        for (NameValuePair pair : option.getNamingOptions()) {
            if (pair.getName().equals(decodedStrings[3]) && StringUtils.matches(pair.getValue(), decodedStrings[2])) {
                strategy = new HostPortNamingStrategy(option);
                continue;
            }
            if (pair.getName().equals(decodedStrings[0]) && StringUtils.matches(pair.getValue(), decodedStrings[2])) {
                strategy = new PropertyNamingStrategy(option);
                continue;
            }
            if (pair.getName().equals(decodedStrings[4]) && StringUtils.matches(pair.getValue(), decodedStrings[2])) {
                strategy = new BackendNamingRule(option);
                continue;
            }
            // The condition is inverted: the loop skips the pair unless both the name and the
            // value match.
            if (!pair.getName().equals(decodedStrings[1]) || !StringUtils.matches(pair.getValue(), decodedStrings[2])) continue;
            strategy = new UrlNamingStrategy(option);
        }
        return strategy;
    }

    /**
     * Lets package code log through this class's logger.
     */
    static Logger getLogger() {
        return logger;
    }

    /**
     * A one-character input is XORed once before the positional decode.
     */
    private static char[] toXorChars(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length == 1) {
            cArray[0] = (char)(cArray[0] ^ 0x11);
        }
        return cArray;
    }

    /**
     * XORs each char in place with one of five keys cycling by index, then interns the string.
     */
    private static String xorDecode(char[] cArray) {
        int n2 = cArray.length;
        int n3 = 0;
        while (n2 > n3) {
            int n4;
            switch (n3 % 5) {
                case 0: {
                    n4 = 19;
                    break;
                }
                case 1: {
                    n4 = 3;
                    break;
                }
                case 2: {
                    n4 = 77;
                    break;
                }
                case 3: {
                    n4 = 101;
                    break;
                }
                default: {
                    n4 = 17;
                }
            }
            cArray[n3] = (char)(cArray[n3] ^ n4);
            ++n3;
        }
        return new String(cArray).intern();
    }

    static {
        // The option names and the pattern are fixed once, at class load.
        String[] objectArray = new String[5];
        objectArray[0] = BackendNamingFactory.xorDecode(BackendNamingFactory.toXorChars(""));
        objectArray[1] = BackendNamingFactory.xorDecode(BackendNamingFactory.toXorChars(""));
        objectArray[2] = BackendNamingFactory.xorDecode(BackendNamingFactory.toXorChars(""));
        objectArray[3] = BackendNamingFactory.xorDecode(BackendNamingFactory.toXorChars(""));
        objectArray[4] = BackendNamingFactory.xorDecode(BackendNamingFactory.toXorChars(""));
        decodedStrings = objectArray;
        logger = Logger.getLogger((String)BackendNamingFactory.xorDecode(BackendNamingFactory.toXorChars("")));
    }
}
