/*
 * Adapts an arbitrary target object to the NameAccessor interface by reading fields and invoking a
 * method on it reflectively through ReflectionHelper. The field and method names and the log
 * prefixes are static strings built once in the static initializer by passing char arrays through
 * toXorChars and then xorDecode. Each getter catches ReflectionException, logs a warning with its
 * message unless the exception is quiet, and returns an empty string, so a failed lookup never
 * reaches the caller; getHeaders instead always throws UnsupportedOperationException. getPath
 * walks a chain of three fields and falls back to getQuery, which delegates to getWebAppName.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveApplicationInfo implements NameAccessor
{
    private static final Logger logger;
    public static final String appNameField;
    public static final String secondaryValueField;
    public static final String contextField;
    public static final String servletField;
    public static final String webAppNameField;
    public static final String valueField;
    public static final String nameField;
    public static final String webAppField;
    public static final String displayField;
    private static final Object[] nameArgs;
    /**
     * Root object for every lookup, set only by the constructor.
     */
    private Object target;
    private static final String[] strings;
    
    static {
        // Five warning prefixes: index 0 for getMethodName, 1 for getWebAppName, 2 for getPath, 3
        // for getCookies and 4 for getBody.
        final String[] values = new String[5];
        webAppNameField = xorDecode(toXorChars(""));
        secondaryValueField = xorDecode(toXorChars(""));
        contextField = xorDecode(toXorChars(""));
        servletField = xorDecode(toXorChars(""));
        appNameField = xorDecode(toXorChars(""));
        valueField = xorDecode(toXorChars(""));
        nameField = xorDecode(toXorChars(""));
        webAppField = xorDecode(toXorChars(""));
        displayField = xorDecode(toXorChars(""));
        values[0] = xorDecode(toXorChars(""));
        values[1] = xorDecode(toXorChars(""));
        values[2] = xorDecode(toXorChars(""));
        values[3] = xorDecode(toXorChars(""));
        values[4] = xorDecode(toXorChars(""));
        strings = values;
        logger = Logger.getLogger(xorDecode(toXorChars("")));
        // Must run after nameField is assigned, otherwise the argument array would capture null
        // instead of the field name.
        nameArgs = new Object[] { ReflectiveApplicationInfo.nameField };
    }
    
    public ReflectiveApplicationInfo(final Object target) {
        this.target = target;
    }
    
    @Override
    public String getPath() {
        try {
            // Path is found by walking target, then its contextField value, then that object's
            // webAppField value, then the valueField string.
            final Object context = ReflectionHelper.getValue(this.target, ReflectiveApplicationInfo.contextField);
            final Object webApp = ReflectionHelper.getValue(context, ReflectiveApplicationInfo.webAppField);
            final String path = (String)ReflectionHelper.getValue(webApp, ReflectiveApplicationInfo.valueField);
            if (path != null) {
                return path;
            }
            // A null path falls back to the web app name rather than returning null.
            return this.getQuery();
        }
        catch (ReflectionException e) {
            if (!e.isQuiet()) {
                ReflectiveApplicationInfo.logger.warn(ReflectiveApplicationInfo.strings[2] + e.getMessage(), e);
            }
            // A failed lookup returns an empty string and does not try the getQuery fallback.
            return "";
        }
    }
    
    @Override
    public String getQuery() {
        return this.getWebAppName();
    }
    
    @Override
    public String getMethodName() {
        try {
            final Object context = ReflectionHelper.getValue(this.target, ReflectiveApplicationInfo.appNameField);
            // A missing holder yields an empty string instead of a lookup on null.
            if (context == null) {
                return "";
            }
            // A null valueField comes back as null, not as an empty string.
            return (String)ReflectionHelper.getValue(context, ReflectiveApplicationInfo.valueField);
        }
        catch (ReflectionException e) {
            if (!e.isQuiet()) {
                ReflectiveApplicationInfo.logger.warn(ReflectiveApplicationInfo.strings[0] + e.getMessage(), e);
            }
            return "";
        }
    }
    
    /**
     * This machine, which serves the call.
     */
    @Override
    public String getHost() {
        return PropertyUtil.getHostInfo(null);
    }
    
    @Override
    public String getHeaders() {
        // No headers are exposed through this accessor, so callers must not rely on this method.
        throw new UnsupportedOperationException();
    }
    
    public String getWebAppName() {
        try {
            // A null field value is returned as null; only a ReflectionException gives an empty
            // string.
            return (String)ReflectionHelper.getValue(this.target, ReflectiveApplicationInfo.webAppNameField);
        }
        catch (ReflectionException e) {
            if (!e.isQuiet()) {
                ReflectiveApplicationInfo.logger.warn(ReflectiveApplicationInfo.strings[1] + e.getMessage(), e);
            }
            return "";
        }
    }
    
    @Override
    public String getBody() {
        try {
            // Calls the method named by servletField with one argument typed by
            // ReflectUtil.singleArgTypes, namely the nameField string.
            return (String)ReflectionHelper.invokeMethod(this.target, ReflectiveApplicationInfo.servletField, ReflectUtil.singleArgTypes, ReflectiveApplicationInfo.nameArgs);
        }
        catch (ReflectionException e) {
            if (!e.isQuiet()) {
                ReflectiveApplicationInfo.logger.warn(ReflectiveApplicationInfo.strings[4] + e.getMessage(), e);
            }
            return "";
        }
    }
    
    @Override
    public String getCookies() {
        String result = "";
        try {
            // Reads the same holder as getMethodName but takes its secondaryValueField instead.
            final Object session = ReflectionHelper.getValue(this.target, ReflectiveApplicationInfo.appNameField);
            if (session != null) {
                result = (String)ReflectionHelper.getValue(session, ReflectiveApplicationInfo.secondaryValueField);
                // A null value is normalised to an empty string, so this method returns an empty
                // string rather than null on every fallback path.
                if (result == null) {
                    result = "";
                }
            }
        }
        catch (ReflectionException e) {
            if (!e.isQuiet()) {
                ReflectiveApplicationInfo.logger.warn(ReflectiveApplicationInfo.strings[3] + e.getMessage(), e);
            }
        }
        return result;
    }
    
    // A single-character input gets its only character XORed once more.
    private static char[] toXorChars(final String value) {
        final char[] t = value.toCharArray();
        if (t.length == 1) {
            final char[] array = t;
            final int n = 0;
            // This step applies only to one-character inputs; longer arrays are passed to
            // xorDecode unchanged.
            array[n] ^= 'k';
        }
        return t;
    }
    
    // Applies the repeating five-character XOR key and interns the result.
    private static String xorDecode(final char[] t) {
        final int m = t.length;
        for (int i = 0; i < m; ++i) {
            final char[] array = t;
            final int n = i;
            final char c2 = t[i];
            char c3 = '\0';
            // The key repeats every five characters, so index 7 uses the case 2 value because 7 %
            // 5 is 2.
            switch (i % 5) {
                case 0: {
                    c3 = '4';
                    break;
                }
                case 1: {
                    c3 = '\u001a';
                    break;
                }
                case 2: {
                    c3 = '\\';
                    break;
                }
                case 3: {
                    c3 = 'K';
                    break;
                }
                default: {
                    c3 = 'k';
                    break;
                }
            }
            array[n] = (char)(c2 ^ c3);
        }
        // Interning makes equal results share one String instance.
        return new String(t).intern();
    }
}
