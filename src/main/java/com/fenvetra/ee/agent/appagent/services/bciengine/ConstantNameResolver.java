/*
 * Maps an int value back to the name of a constant field supplied by a subclass. Lookups go
 * through a concurrent cache first. On a miss, the fields from getConstantFields are read, and the
 * first Integer field equal to the value gives the name, which is then cached. Unmatched values
 * come back as their decimal text and are not cached, so every later call for them scans again.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ConstantNameResolver implements BciConstants, ConstantNameLookup {
    /**
     * Keyed by the int value and holding only matched names, so when two constants share a value,
     * the first field in getConstantFields order wins from then on.
     */
    private final Map<Integer, String> nameCache = new ConcurrentHashMap();

    private static final String errorPrefix;

    static {
        errorPrefix = xorToString("".toCharArray());
    }

    public String findConstantName(int value) {
        int mode = BciFlags.mode;
        String name = (String) this.nameCache.get(Integer.valueOf(value));
        if (name != null) {
            return name;
        }
        Field[] fields = getConstantFields();
        for (Field field : fields) {
            try {
                // Passing null reads a static field, so getConstantFields must yield static
                // fields; an instance field would throw NullPointerException, which this loop does
                // not catch.
                Object o = field.get(null);
                if (((o instanceof Integer)) && (((Integer) o).intValue() == value)) {
                    name = field.getName() + "" + value + "";
                    this.nameCache.put(Integer.valueOf(value), name);
                    return name;
                }
            } catch (IllegalAccessException e) {
                // An inaccessible field stops the scan and returns text built from errorPrefix,
                // the exception message and the value; this result is not cached.
                return errorPrefix + e.getMessage() + String.valueOf(value);
            }
            if (mode != 0) {
                break;
            }
        }
        return String.valueOf(value);
    }

    /**
     * Supplies the fields to scan; their order decides which name is chosen for duplicate values.
     */
    protected abstract Field[] getConstantFields();

    // decodes an obfuscated string constant
    private static String xorToString(char[] chars) {
        char[] ac;
        // XORs each char in place with a key chosen by its index modulo 5 and interns the result.
        int j = (ac = chars).length;
        for (int i = 0; i < j; i++) {
            char c = ac[i];
            int n;
            switch (i % 5) {
                case 0:
                    n = 2;
                    break;
                case 1:
                    n = 120;
                    break;
                case 2:
                    n = 110;
                    break;
                case 3:
                    n = 88;
                    break;
                default:
                    n = 6;
                    break;
            }
            ac[i] = ((char) (c ^ n));
        }
        return new String(ac).intern();
    }
}
