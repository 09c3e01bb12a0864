package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveWebServiceAccessor implements NameAccessor
{
    public static final Logger logger;
    public static final String methodNameField;
    public static final String queryField;
    public static final String pathField;
    public static final String headerField;
    private Object target;
    private static final String[] strings;
    
    static {
        final String[] values = new String[2];
        methodNameField = xorDecode(toXorChars(""));
        queryField = xorDecode(toXorChars(""));
        headerField = xorDecode(toXorChars(""));
        pathField = xorDecode(toXorChars(""));
        values[0] = xorDecode(toXorChars(""));
        values[1] = xorDecode(toXorChars(""));
        strings = values;
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }
    
    public ReflectiveWebServiceAccessor(final Object target) {
        this.target = target;
    }
    
    @Override
    public String getPath() {
        try {
            return WebServiceReflector.getValueString(ReflectionHelper.getValue(this.target, ReflectiveWebServiceAccessor.pathField));
        }
        catch (ReflectionException e) {
            if (!e.isQuiet()) {
                ReflectiveWebServiceAccessor.logger.warn(ReflectiveWebServiceAccessor.strings[1] + e.getMessage(), e);
            }
            return "";
        }
    }
    
    @Override
    public String getQuery() {
        try {
            return WebServiceReflector.getValueString(ReflectionHelper.getValue(this.target, ReflectiveWebServiceAccessor.queryField));
        }
        catch (ReflectionException e) {
            if (!e.isQuiet()) {
                ReflectiveWebServiceAccessor.logger.warn(ReflectiveWebServiceAccessor.strings[0] + e.getMessage(), e);
            }
            return "";
        }
    }
    
    @Override
    public String getBody() {
        return null;
    }
    
    @Override
    public String getHeaders() {
        return null;
    }
    
    @Override
    public String getCookies() {
        return null;
    }
    
    @Override
    public String getMethodName() {
        try {
            return (String)ReflectionHelper.getValue(this.target, ReflectiveWebServiceAccessor.methodNameField);
        }
        catch (ReflectionException e) {
            if (!e.isQuiet()) {
                ReflectiveWebServiceAccessor.logger.warn(ReflectiveWebServiceAccessor.strings[0] + e.getMessage(), e);
            }
            return "";
        }
    }
    
    // A single-character input gets its only character XORed once more.
    private static char[] toXorChars(final String value) {
        final char[] t = value.toCharArray();
        if (t.length == 1) {
            final char[] array = t;
            final int n = 0;
            array[n] ^= '\t';
        }
        return t;
    }
    
    // Applies the repeating five-character XOR key and interns the result.
    private static String xorDecode(final char[] t) {
        final int m = t.length;
        for (int i = 0; i < m; ++i) {
            final char[] array = t;
            final int n = i;
            final char c = t[i];
            char c2 = '\0';
            switch (i % 5) {
                case 0: {
                    c2 = '\u0001';
                    break;
                }
                case 1: {
                    c2 = '8';
                    break;
                }
                case 2: {
                    c2 = '>';
                    break;
                }
                case 3: {
                    c2 = 't';
                    break;
                }
                default: {
                    c2 = '\t';
                    break;
                }
            }
            array[n] = (char)(c ^ c2);
        }
        return new String(t).intern();
    }
}
