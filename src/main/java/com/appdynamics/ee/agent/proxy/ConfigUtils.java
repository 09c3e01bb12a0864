/*
 * Reads configuration values from a Map or a Properties object with fallbacks, parses integers,
 * logging bad input, and prepares directories. The integer readers call the string readers with a
 * null default and defaultIfNull set to true, so a missing key comes back as null and is then
 * replaced by the integer default. The logger name and the two message fragments come from
 * toMaskedChars followed by maskedCharsToString.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public class ConfigUtils {
    private static final String[] strings = new String[] {
        maskedCharsToString(toMaskedChars("")),
        maskedCharsToString(toMaskedChars(""))
    };

    static final Logger logger = Logger.getLogger(maskedCharsToString(toMaskedChars("")));

    /**
     * A null map gives defaultValue. A missing key gives defaultValue only when defaultIfNull is
     * false; when it is true the caller gets null. A key mapped to an empty string is returned as
     * is.
     */
    public static String getMapStringOrDefault(Map<String, String> configMap, String propName, String defaultValue, boolean defaultIfNull) {
        if (configMap == null) {
            return defaultValue;
        }

        String map = configMap.get(propName);

        if ((map == null) && (!defaultIfNull)) {
            return defaultValue;
        }

        return map;
    }

    public static int getMapIntOrDefault(Map<String, String> configMap, String propName, int defaultValue) {
        String str = getMapStringOrDefault(configMap, propName, null, true);

        // An empty or missing value falls back without logging. Only a value that is present but
        // not parseable is logged.
        if ((str == null) || (str.length() == 0)) {
            return defaultValue;
        }
        try {
            // parseInt does not trim: "42" gives 42 and "+7" gives 7, while " 42", "abc" or an
            // out-of-range "3000000000" throw and end in the logged default.
            return Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            logger.error(strings[0] + str + strings[1] + defaultValue);
        }
        return defaultValue;
    }

    /**
     * Same rules as getMapIntOrDefault, applied to Properties.
     */
    public static int getPropertyIntOrDefault(Properties props, String propName, int defaultValue) {
        String str = getPropertyStringOrDefault(props, propName, null, true);

        if ((str == null) || (str.length() == 0)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            logger.error(strings[0] + str + strings[1] + defaultValue);
        }
        return defaultValue;
    }

    public static String getPropertyStringOrDefault(Properties props, String propName, String defaultValue, boolean defaultIfNull) {
        if (props == null) {
            return defaultValue;
        }

        // getProperty also looks in the Properties' own defaults chain before returning null.
        String propValue = props.getProperty(propName);

        if ((propValue == null) && (!defaultIfNull)) {
            return defaultValue;
        }

        return propValue;
    }

    /**
     * An existing plain file or empty directory at the path is deleted first. A non-empty
     * directory survives because delete fails on it. Every File call's boolean result is ignored,
     * so a failed create goes unreported to the caller.
     */
    public static File ensureDirectory(String dirName) {
        File file = new File(dirName);
        file.delete();
        file.mkdirs();
        // Write access is limited to the owner, while read and execute are granted to everyone
        // because ownerOnly is false.
        file.setWritable(true, true);
        file.setExecutable(true, false);
        file.setReadable(true, false);
        return file;
    }

    private static char[] toMaskedChars(String str) {
        char[] chars = str.toCharArray();
        // Only single-character input gets this extra XOR. maskedCharsToString then XORs that same
        // character again with its position-0 key.
        if (chars.length == 1) {
            chars[0] ^= 0x58;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string constant
    private static String maskedCharsToString(char[] chars) {
        // XORs the given array in place with five keys cycling by position modulo 5 and interns
        // the result. toCharArray hands over a fresh copy, so the source String is untouched.
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
