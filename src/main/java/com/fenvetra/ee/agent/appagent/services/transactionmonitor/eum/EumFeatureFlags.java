/*
 * Holds two on/off switches, one per named feature; updateFeatures sets them from a set of flag
 * names and the query methods read them back. The fields are volatile, so a thread reading a
 * switch sees the latest write without locking. Both feature names are fixed in the static
 * initializer, and featureNames lists them servlet first, then async. A switch change is logged at
 * info level only when the new value differs from the old one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Set;

public class EumFeatureFlags {

    private volatile boolean servletEnabled;
    private volatile boolean asyncEnabled;
    private volatile boolean initialized;

    public static final String servletFeatureName;
    public static final String asyncFeatureName;
    public static final String[] featureNames;

    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    private static final String[] strings = new String[] {
            decodeString(toXorChars("")), decodeString(toXorChars(""))
    };

    static {
        featureNames = new String[] {
                servletFeatureName = decodeString(toXorChars("")),
                asyncFeatureName = decodeString(toXorChars(""))
        };
    }

    /**
     * Each switch is replaced outright, so a name missing from eumFlags turns that feature off,
     * and a null set throws NullPointerException. The two switches are written one after the
     * other, so a concurrent reader can briefly see the new servlet value alongside the old async
     * value.
     */
    public void updateFeatures(Set<String> eumFlags) {
        boolean servlet = servletEnabled;
        servletEnabled = eumFlags.contains(servletFeatureName);
        if (servlet != servletEnabled) logger.info(strings[1] + servletEnabled);
        boolean async = asyncEnabled;
        asyncEnabled = eumFlags.contains(asyncFeatureName);
        if (async != asyncEnabled) logger.info(strings[0] + asyncEnabled);
    }

    /**
     * Any name other than the two known features returns false, and a null feature throws
     * NullPointerException because equals is called on it.
     */
    public boolean isFeatureEnabled(String feature) {
        if (feature.equals(servletFeatureName)) return servletEnabled;
        if (feature.equals(asyncFeatureName)) return asyncEnabled;
        return false;
    }

    /**
     * Only the servlet entry point type is gated, by the servlet switch; the async switch plays no
     * part here, and every other type yields false.
     */
    public boolean isEntryPointEnabled(TransactionEntryPointType entryPointType) {
        if(entryPointType == TransactionEntryPointType.SERVLET)
        {
            return servletEnabled;
        }
        else
            return false;
    }

    // First step of decoding an obfuscated string literal.
    private static char[] toXorChars(String string) {
        char[] xorChars = string.toCharArray();
        // Only a one-character input gets this extra XOR before the positional pass; empty or
        // longer inputs are returned unchanged.
        if(xorChars.length == 1)
        {
            xorChars[0] ^= 37;
        }
        return xorChars;
    }

    // Second step: XORs the characters with a repeating five-value key.
    private static String decodeString(char[] s) {
        for (int i = 0, len = s.length; i < len; i++)
        {
            char c = s[i];
            switch(i % 5)
            {
                case 0: c ^= 111; break;
                case 1: c ^= 113; break;
                case 2: c ^= 14; break;
                case 3: c ^= 45; break;
                default: c ^= 37;
            }
            s[i] = c;
        }
        return new String(s).intern();
    }
}
