/*
 * Turns a JMX attribute value into a Long for metric reporting. getAttributeValue can first follow
 * the definition's getter chain through ReflectionHelper, then hands the result to toLong. toLong
 * maps numeric, boolean and numeric-string values to a long and returns null for anything else. A
 * failure anywhere in the lookup or conversion gives null instead of an exception.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmxValueExtractor
{
    /**
     * Assigned in the static block below, which runs after lookupStrings because static
     * initialisers run in source order.
     */
    private static Logger logger;
    private static final String[] lookupStrings = {unpackString(copyChars("")), unpackString(copyChars("")), unpackString(copyChars("")) };

    public static Long getAttributeValue(Object obj, JMXAttributeDefinition def)
    {
        String getterChain = def.getGetterChain();
        // An empty getter chain means obj already is the attribute value.
        if (StringUtils.isEmpty(getterChain)) return toLong(obj); 
        Object value = null;
        try {
            value = ReflectionHelper.getPathValue(obj, getterChain);
        } catch (ReflectionAccessException ex) {
            // Reflection failures are logged with the chain and then end in a null result.
            logger.error(lookupStrings[0] + getterChain, ex);
        }
        if (value == null) return null; 
        return toLong(value);
    }

    protected static Long toLong(Object value)
    {
        if (logger.isDebugEnabled()) {
            logger.debug(lookupStrings[1] + value + lookupStrings[2]);
        }
        Long long1 = null;
        // Double and Float are truncated toward zero (3.9 gives 3, -3.9 gives -3), and Boolean
        // maps to 1 or 0. Any other type, including Byte and BigDecimal, gives null.
        if ((value instanceof Long))
            long1 = ((Long)value).longValue();
        else if ((value instanceof Integer))
            long1 = ((Integer)value).longValue();
        else if ((value instanceof Short))
            long1 = ((Short)value).longValue();
        else if ((value instanceof Double))
            long1 = ((Double)value).longValue();
        else if ((value instanceof Float))
            long1 = ((Float)value).longValue();
        else if ((value instanceof Boolean))
            long1 = Long.valueOf(((Boolean)value).booleanValue() ? 1L : 0L);
        else if ((value instanceof String))
            try {
                // "42" parses directly. "4.7", " 42" and "1e3" fail parseLong but parse as
                // doubles, giving 4, 42 and 1000. "NaN" gives 0, values beyond long range clamp to
                // the long limits, and "abc" gives null.
                long1 = Long.parseLong((String)value);
            }
            catch (NumberFormatException ex) {
                try {
                    long1 = Double.valueOf(Double.parseDouble((String)value)).longValue();
                }
                catch (NumberFormatException ignored)
                {
                }
            }
        return long1;
    }

    static
    {
        logger = Logger.getLogger(unpackString(copyChars("")));
    }

    // Single-character constants carry an extra mask on their only character.
    private static char[] copyChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0] = ((char)(chars[0] ^ 0x38));
        }
        return chars;
    }

    // Reverses the XOR masking applied to string constants.
    private static String unpackString(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = ((char)(chars[i] ^ key));
        }
        return new String(chars).intern();
    }
}
