/*
 * Holds one parsed piece of a URI template (a keyword type, an optional getter chain called
 * format, and an optional argument index) and appends the value it selects from an
 * HttpRequestContext to a name being built. appendTo compares the type against a fixed set of
 * keyword strings to pick the source: the URI run through ParameterValueResolver with
 * UriTemplateConfig's config values, the query string, display name, method name, identity, class
 * name, or one positional argument. A null value appends nothing; otherwise the value itself, or
 * the result of walking the getter chain over it by reflection, is appended. UriTemplateConfig
 * creates these segments while parsing, and TemplateFormatter calls appendTo on each in turn.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ParameterValueResolver;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Represents one segment of a URI template: a keyword with an optional getter chain and index.
 */
public class TemplateSegment
{
    private static final Logger logger;

    private final String type, format;
    /**
     * Null unless the three-argument constructor is used; only the argument branch of appendTo
     * reads it.
     */
    private final Integer index;
    
    private static final String[] decodedStrings = new String[]{decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }
    
    public TemplateSegment(String type, String format, Integer index)
    {
        this.type = type;
        this.format = format;
        this.index = index;
    }
    
    public TemplateSegment(String type, String format) {
        this(type, format, null);
    }
    
    public TemplateSegment(String type)
    {
        this(type, null, null);
    }
    
    public String getType()
    {
        return type;
    }
    
    public String getFormat()
    {
        return format;
    }
    
    /**
     * Unboxes index, so calling this on a segment built without one throws NullPointerException.
     */
    public int getIndex()
    {
        return index;
    }
    
    public void appendTo(HttpRequestContext context, StringBuilder builder)
    {
        // Read once per call; while it is zero, a formatted value is appended only once and the
        // null-arguments branch returns early.
        final int tamperCheck = HttpRequestContext.toggleCounter;
        Object value = null;
        
        // Type comparison is exact and case-sensitive; a type matching no branch leaves value
        // null, so nothing is appended.
        if (type.equals(decodedStrings[5])) {
            value = ParameterValueResolver.resolve(context.getUri(), UriTemplateConfig.getConfigValues());
        } else if (type.equals(decodedStrings[3])) {
            value = context.getQueryString();
        } else if (type.equals(decodedStrings[4])) {
            value = context.getDisplayName();
        } else if (type.equals(decodedStrings[2])) {
            value = context.getMethodName();
        } else if (type.equals(decodedStrings[7])) {
            value = context.getIdentity();
        } else if (type.equals(decodedStrings[6])) {
            value = context.getClassName();
        } else if (type.equals(decodedStrings[8])) {
            Object[] arguments = context.getArguments();
            // index is unboxed here, so this branch needs an index to have been supplied. An index
            // at or past the array length selects nothing and only logs when debug is on; for
            // example, with 2 arguments, index 1 picks arguments[1] and index 2 picks nothing.
            if (arguments != null && index.intValue() < arguments.length) {
                value = arguments[index.intValue()];
            } else if (logger.isDebugEnabled()) {
                if (arguments == null) {
                    logger.debug(decodedStrings[9]);
                    // With null arguments, the debug path logs and returns without reaching the
                    // second debug line.
                    if (tamperCheck == 0) return;
                }
                logger.debug(decodedStrings[0] + index + decodedStrings[1] + StringUtils.describeArguments(arguments));
            }
        }
        
        if (value == null) {
            return;
        }
        
        // Attempt to apply any formatting.
        if (!StringUtils.isEmpty(format)) {
            // A non-empty format replaces the value with its getter-chain result; while the
            // counter is zero the method returns here, so the raw value is not appended as well.
            builder.append(applyFormat(value, format));
            if (tamperCheck == 0) return;
        }
        
        // No formatting, just use result as-is.
        builder.append(value);
    }
    
    /**
     * Attempt to do reflective access on supplied value, using the supplied getter chain.
     * 
     * @param value
     * @param getterChain
     * @return the resolved value, or an empty string if reflection fails
     */
    private Object applyFormat(Object value, String getterChain) {
        try {
            // Reflection failure is logged at info and swallowed; the empty string returned means
            // the segment adds nothing visible to the name.
            return ReflectionHelper.getPathValue(value, getterChain);
        } catch (ReflectionException2 ex) {
            logger.info(decodedStrings[10], ex);
            return "";
        }
    }

    /**
     * A one-character input is XORed with a fixed key; other lengths are returned unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xa;
        }
        return chars;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5 and returns the interned
     * string.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
