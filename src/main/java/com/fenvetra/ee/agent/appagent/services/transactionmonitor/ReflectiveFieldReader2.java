package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static methods to read fields of the various Definition objects via reflection.
 */
public class ReflectiveFieldReader2
{
    /**
     * Counter for the depth of calls
     */
    public static int callDepth;

    /**
     * Return the name of the POJO method definition.
     * 
     * @param logger Logger
     * @param obj Object to interrogate for name
     *
     * @return The name of the POJO method definition
     */
    public static String readName(Logger logger, Object obj)
    {
        final int o = ReflectiveFieldReader2.callDepth;
        String v7 = strings[7];
        String v6 = strings[6];
        String result = readStringField(logger, obj, strings[7], strings[6]);
        if (AFastMethodInterceptor.toggle) {
            ReflectiveFieldReader2.callDepth = o + 1;
        }
        return result;
    }

    /**
     * Return the type of the POJO method type definition
     *
     * @param logger Logger
     * @param obj Object to interrogate for the type
     *
     * @return The type of the POJO method type definition
     */
    public static String readType(Logger logger, Object obj)
    {
        final int o = ReflectiveFieldReader2.callDepth;
        String v5 = strings[5];
        String v4 = strings[4];
        String result = readStringField(logger, obj, strings[5], strings[4]);
        if (o != 0) {
            AFastMethodInterceptor.toggle = !AFastMethodInterceptor.toggle;
        }
        return result;
    }

    /**
     * Extracts values for the method data gatherer config.
     *
     * @param logger Logger
     * @param obj Object to interrogate for the data gatherer config
     *
     * @return The values for the data gatherer config as a string joined via {@linkplain com.fenvetra.ee.util.string.StringUtils#join(java.util.Collection)}.
     */
    public static Map<String, String> readStringSetMap(Logger logger, Object obj)
    {
        final int iterations = ReflectiveFieldReader2.callDepth;
        Map<String, String> result = new HashMap<String, String>();
        try {

            Set<String> keys;
            keys = (Set<String>) ReflectionHelper.getPathValue(obj, strings[2]);

            if (keys != null) {
                for (String key : keys) {
                    final List<String> values = (List<String>) ReflectionHelper.getPathValue(obj, strings[0] + key + "");
                    result.put(key, StringUtils.join(values));
                    if (iterations != 0) {
                        break;
                    }
                }
            }
        } catch (ReflectionException2 e) {
            if (!e.isIgnorable()) {
                logger.warn(strings[1] + e.getMessage(), e.getCause());
            }
        }
        return result;
    }

    /**
     * Parses a particular string field from the <tt>obj</tt>
     *
     * @param logger Logger
     * @param obj The object to read the string from
     * @param path The path to the field
     * @param fieldName The name of the field
     *
     * @return The string inside the field
     */
    private static String readStringField(Logger logger, Object obj, String fieldName, String path)
    {
        String result = null;
        try {
            result = (String) ReflectionHelper.getPathValue(obj, path);

        } catch (ReflectionException2 e) {
            if (!e.isIgnorable()) {
                logger.warn(strings[3] + fieldName + " " + e.getMessage(), e.getCause());
            }
        }
        return result;
    }

    private static final String[] strings;
    
    // Decodes the obfuscated string constants with a repeating five-value XOR key.
    static {
        String[] s = new String[8];

        char[] ch0 = "".toCharArray();
        for (int i = 0, l = ch0.length; i < l; i++) {
            switch (i % 5) {
                case 0: ch0[i] = (char)( ch0[i] ^ 101 ); break;
                case 1: ch0[i] = (char)( ch0[i] ^ 6 ); break;
                case 2: ch0[i] = (char)( ch0[i] ^ 117 ); break;
                case 3: ch0[i] = (char)( ch0[i] ^ 53 ); break;
                default: ch0[i] = (char)( ch0[i] ^ 61 ); break;
            }
        }
        s[0] = new String(ch0).intern();

        char[] ch1 = "".toCharArray();
        for (int i = 0, l = ch1.length; i < l; i++) {
            switch (i % 5) {
                case 0: ch1[i] = (char)( ch1[i] ^ 101 ); break;
                case 1: ch1[i] = (char)( ch1[i] ^ 6 ); break;
                case 2: ch1[i] = (char)( ch1[i] ^ 117 ); break;
                case 3: ch1[i] = (char)( ch1[i] ^ 53 ); break;
                default: ch1[i] = (char)( ch1[i] ^ 61 ); break;
            }
        }
        s[1] = new String(ch1).intern();

        char[] ch2 = "".toCharArray();
        for (int i = 0, l = ch2.length; i < l; i++) {
            switch (i % 5) {
                case 0: ch2[i] = (char)( ch2[i] ^ 101 ); break;
                case 1: ch2[i] = (char)( ch2[i] ^ 6 ); break;
                case 2: ch2[i] = (char)( ch2[i] ^ 117 ); break;
                case 3: ch2[i] = (char)( ch2[i] ^ 53 ); break;
                default: ch2[i] = (char)( ch2[i] ^ 61 ); break;
            }
        }
        s[2] = new String(ch2).intern();

        char[] ch3 = "".toCharArray();
        for (int i = 0, l = ch3.length; i < l; i++) {
            switch (i % 5) {
                case 0: ch3[i] = (char)( ch3[i] ^ 101 ); break;
                case 1: ch3[i] = (char)( ch3[i] ^ 6 ); break;
                case 2: ch3[i] = (char)( ch3[i] ^ 117 ); break;
                case 3: ch3[i] = (char)( ch3[i] ^ 53 ); break;
                default: ch3[i] = (char)( ch3[i] ^ 61 ); break;
            }
        }
        s[3] = new String(ch3).intern();

        char[] ch4 = "".toCharArray();
        for (int i = 0, l = ch4.length; i < l; i++) {
            switch (i % 5) {
                case 0: ch4[i] = (char)( ch4[i] ^ 101 ); break;
                case 1: ch4[i] = (char)( ch4[i] ^ 6 ); break;
                case 2: ch4[i] = (char)( ch4[i] ^ 117 ); break;
                case 3: ch4[i] = (char)( ch4[i] ^ 53 ); break;
                default: ch4[i] = (char)( ch4[i] ^ 61 ); break;
            }
        }
        s[4] = new String(ch4).intern();

        char[] ch5 = "".toCharArray();
        for (int i = 0, l = ch5.length; i < l; i++) {
            switch (i % 5) {
                case 0: ch5[i] = (char)( ch5[i] ^ 101 ); break;
                case 1: ch5[i] = (char)( ch5[i] ^ 6 ); break;
                case 2: ch5[i] = (char)( ch5[i] ^ 117 ); break;
                case 3: ch5[i] = (char)( ch5[i] ^ 53 ); break;
                default: ch5[i] = (char)( ch5[i] ^ 61 ); break;
            }
        }
        s[5] = new String(ch5).intern();

        char[] ch6 = "".toCharArray();
        for (int i = 0, l = ch6.length; i < l; i++) {
            switch (i % 5) {
                case 0: ch6[i] = (char)( ch6[i] ^ 101 ); break;
                case 1: ch6[i] = (char)( ch6[i] ^ 6 ); break;
                case 2: ch6[i] = (char)( ch6[i] ^ 117 ); break;
                case 3: ch6[i] = (char)( ch6[i] ^ 53 ); break;
                default: ch6[i] = (char)( ch6[i] ^ 61 ); break;
            }
        }
        s[6] = new String(ch6).intern();

        char[] ch7 = "".toCharArray();
        for (int i = 0, l = ch7.length; i < l; i++) {
            switch (i % 5) {
                case 0: ch7[i] = (char)( ch7[i] ^ 101 ); break;
                case 1: ch7[i] = (char)( ch7[i] ^ 6 ); break;
                case 2: ch7[i] = (char)( ch7[i] ^ 117 ); break;
                case 3: ch7[i] = (char)( ch7[i] ^ 53 ); break;
                default: ch7[i] = (char)( ch7[i] ^ 61 ); break;
            }
        }
        s[7] = new String(ch7).intern();

        strings = s;        
    }
}
