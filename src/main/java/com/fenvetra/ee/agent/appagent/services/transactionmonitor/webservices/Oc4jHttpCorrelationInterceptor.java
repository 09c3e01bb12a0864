package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpInterceptorBase;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

public class Oc4jHttpCorrelationInterceptor extends HttpInterceptorBase
{
    private static final int interceptorId;
    private static final String name;
    private static final Logger log;
    public static final String description;
    private static final String invokeMethodName;
    private static final Class[] parameterTypes;
    private static final Method getUrlMethod;
    private static final Field urlField;
    private static final String[] strings;
    
    static {
        final String[] values = new String[8];
        invokeMethodName = xorDecode(toXorChars(""));
        name = xorDecode(toXorChars(""));
        description = xorDecode(toXorChars(""));
        values[0] = xorDecode(toXorChars(""));
        values[1] = xorDecode(toXorChars(""));
        values[2] = xorDecode(toXorChars(""));
        values[3] = xorDecode(toXorChars(""));
        values[4] = xorDecode(toXorChars(""));
        values[5] = xorDecode(toXorChars(""));
        values[6] = xorDecode(toXorChars(""));
        values[7] = xorDecode(toXorChars(""));
        strings = values;
        interceptorId = FastInterceptorClassRegistry.Id.Oc4JHTTPCorrelationInterceptor.ordinal();
        log = Logger.getLogger(Oc4jHttpCorrelationInterceptor.name);
        parameterTypes = new Class[] { String.class, String.class };
        Method tempMethod = null;
        try {
            tempMethod = URLConnection.class.getMethod(xorDecode(toXorChars("")));
        }
        catch (NoSuchMethodException e1) {
            Oc4jHttpCorrelationInterceptor.log.error(xorDecode(toXorChars("")), (Throwable)e1);
        }
        getUrlMethod = tempMethod;
        Field tempField = null;
        try {
            final Class clazz = URLConnection.class;
            tempField = clazz.getDeclaredField(xorDecode(toXorChars("")));
            tempField.setAccessible(true);
        }
        catch (Exception e2) {
            Oc4jHttpCorrelationInterceptor.log.error(xorDecode(toXorChars("")), (Throwable)e2);
        }
        urlField = tempField;
    }
    
    @Override
    protected void addCorrelationHeader(final Object invokedObject, final String methodName, final String descSignature, final Object[] methodArgs, final Throwable error, final Object returnValue, final TransactionContext2 context, final int processId) {
        String correlationStr = null;
        if (context != null) {
            correlationStr = CorrelationHeaderBuilder.buildHeader(context, context.getTransactionId());
        }
        else {
            correlationStr = CorrelationHeaderBuilder.buildDefaultHeader();
        }
        try {
            ReflectionHelper.invokeMethod(invokedObject, Oc4jHttpCorrelationInterceptor.invokeMethodName, Oc4jHttpCorrelationInterceptor.parameterTypes, new String[] { Oc4jHttpCorrelationInterceptor.strings[0], correlationStr });
            if (Oc4jHttpCorrelationInterceptor.log.isDebugEnabled()) {
                Oc4jHttpCorrelationInterceptor.log.debug(Oc4jHttpCorrelationInterceptor.strings[2]);
            }
        }
        catch (ReflectionException e) {
            if (!e.isQuiet()) {
                Oc4jHttpCorrelationInterceptor.log.error(Oc4jHttpCorrelationInterceptor.strings[1] + invokedObject, (Throwable)e);
            }
        }
    }
    
    @Override
    protected HttpExitCall createExitCall(final Object invokedObject, final String methodName, final String descSignature, final Object[] methodArgs) {
        return this.extractUrlInfo(invokedObject);
    }
    
    @Override
    public String getName() {
        return Oc4jHttpCorrelationInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return Oc4jHttpCorrelationInterceptor.description;
    }
    
    private HttpExitCall extractUrlInfo(final Object connection) {
        if (Oc4jHttpCorrelationInterceptor.getUrlMethod == null) {
            return null;
        }
        try {
            final URL url = (URL)Oc4jHttpCorrelationInterceptor.getUrlMethod.invoke(connection, new Object[0]);
            if (Oc4jHttpCorrelationInterceptor.log.isDebugEnabled()) {
                Oc4jHttpCorrelationInterceptor.log.debug(Oc4jHttpCorrelationInterceptor.strings[4] + url + Oc4jHttpCorrelationInterceptor.strings[5] + Oc4jHttpCorrelationInterceptor.strings[7] + Oc4jHttpCorrelationInterceptor.strings[6]);
            }
            if (url == null) {
                return null;
            }
            return HttpExitCallFactory.fromUrl(url);
        }
        catch (Exception ex) {
            Oc4jHttpCorrelationInterceptor.log.error(Oc4jHttpCorrelationInterceptor.strings[3], (Throwable)ex);
            return null;
        }
    }
    
    @Override
    public int getInterceptorId() {
        return Oc4jHttpCorrelationInterceptor.interceptorId;
    }
    
    // A single-character input gets its only character XORed once more.
    private static char[] toXorChars(final String value) {
        final char[] t = value.toCharArray();
        if (t.length == 1) {
            final char[] array = t;
            final int n = 0;
            array[n] ^= '|';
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
                    c2 = '\'';
                    break;
                }
                case 1: {
                    c2 = 'X';
                    break;
                }
                case 2: {
                    c2 = '\u007f';
                    break;
                }
                case 3: {
                    c2 = '\u0005';
                    break;
                }
                default: {
                    c2 = '|';
                    break;
                }
            }
            array[n] = (char)(c ^ c2);
        }
        return new String(t).intern();
    }
}
