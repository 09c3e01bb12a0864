package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;

public class JRubyHttpCorrelationInterceptor extends HttpInterceptorBase
{
    private static final Logger LOGGER;
    private static final int INTERCEPTOR_ID;
    private static final String NAME;
    public static final String DESCRIPTION;
    private static final String HEADER_SETTER_METHOD;
    private static final Class[] HEADER_SETTER_SIGNATURE;
    private static final String[] ENCODED_STRINGS;
    
    @Override
    protected HttpExitCall createExitCall(final Object source, final String s, final String s2, final Object[] array) {
        if (array != null && array.length == 4 && array[0] != null && array[1] != null && array[2] != null && array[2].getClass().isArray()) {
            final Object obj = array[1];
            final Object obj2 = ((Object[])(Object)array[2])[0];
            String host = JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[8];
            try {
                final Object hostValue = this.invokeOnAgentClass(obj, JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[11], new Object[0], array[0]);
                if (hostValue != null) {
                    host = hostValue.toString();
                }
            }
            catch (Exception e) {
                JRubyHttpCorrelationInterceptor.LOGGER.warn(JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[6] + host + JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[4], e);
            }
            int port = 80;
            try {
                final Object portValue = this.invokeOnAgentClass(obj, JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[7], new Object[0], array[0]);
                if (portValue != null) {
                    port = Integer.parseInt(portValue.toString());
                }
            }
            catch (Exception e) {
                JRubyHttpCorrelationInterceptor.LOGGER.warn(JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[10] + port + JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[4], e);
            }
            String path = "";
            try {
                final Object pathValue = this.invokeOnAgentClass(obj2, JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[5], new Object[0], array[0]);
                if (pathValue != null) {
                    path = pathValue.toString();
                }
            }
            catch (Exception e) {
                JRubyHttpCorrelationInterceptor.LOGGER.warn(JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[9] + path + JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[4], e);
            }
            try {
                final URL url = new URL(JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[2], host, port, path);
                return new HttpExitCall(url.getProtocol(), url.getHost(), url.getPort(), url, "");
            }
            catch (MalformedURLException e) {
                JRubyHttpCorrelationInterceptor.LOGGER.warn(JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[3], (Throwable)e);
            }
        }
        return null;
    }
    
    @Override
    public int getInterceptorId() {
        return JRubyHttpCorrelationInterceptor.INTERCEPTOR_ID;
    }
    
    @Override
    public String getName() {
        return JRubyHttpCorrelationInterceptor.NAME;
    }
    
    @Override
    public String getDescription() {
        return JRubyHttpCorrelationInterceptor.DESCRIPTION;
    }
    
    @Override
    protected void addCorrelationHeader(final Object source, final String s, final String s2, final Object[] array, final Throwable t, final Object source2, final TransactionContext2 transactionContext, final int n) {
        try {
            if (array != null && array.length == 4 && array[0] != null && array[2] != null && array[2].getClass().isArray()) {
                final Object target = ((Object[])(Object)array[2])[0];
                final Object factory = ReflectionHelper.invokeNoArgMethod(target, JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[15]);
                final Class<?> factoryClass = factory.getClass();
                final Object callContext = array[0];
                final String correlationHeader;
                if (transactionContext != null) {
                    correlationHeader = CorrelationHeaderBuilder.build(transactionContext, transactionContext.getCorrelationContext());
                }
                else {
                    correlationHeader = CorrelationHeaderBuilder.buildDefault();
                }
                final Object[] args = new Object[1];
                args[0] = JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[12];
                final Object headerName = ReflectionHelper.invokeMethodOfQuiet(factoryClass, factory, JRubyHttpCorrelationInterceptor.HEADER_SETTER_METHOD, JRubyHttpCorrelationInterceptor.HEADER_SETTER_SIGNATURE, args);
                args[0] = correlationHeader;
                final Object headerValue = ReflectionHelper.invokeMethodOfQuiet(factoryClass, factory, JRubyHttpCorrelationInterceptor.HEADER_SETTER_METHOD, JRubyHttpCorrelationInterceptor.HEADER_SETTER_SIGNATURE, args);
                this.invokeOnAgentClass(target, JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[13], new Object[] { headerName, headerValue }, callContext);
                JRubyHttpCorrelationInterceptor.LOGGER.info(JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[14] + correlationHeader + JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[16]);
            }
        }
        catch (Exception e) {
            JRubyHttpCorrelationInterceptor.LOGGER.warn(JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[17], (Throwable)e);
        }
    }
    
    private Object invokeOnAgentClass(final Object target, final String methodName, final Object[] array, final Object context) throws Exception {
        final int retries = HttpInterceptorBase.retryCount;
        final Class<?> agentClass = Class.forName(JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[0], true, target.getClass().getClassLoader());
        final Object[] value = (Object[])Array.newInstance(agentClass, array.length);
        for (int n = 0; n < array.length; ++n) {
            value[n] = array[n];
            if (retries != 0) {
                break;
            }
        }
        return agentClass.getDeclaredMethod(JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[1], context.getClass(), String.class, value.getClass()).invoke(target, context, methodName, value);
    }
    
    private static char[] decodeChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 3;
        }
        return charArray;
    }
    
    private static String decodeString(final char[] array) {
        for (int i = 0, length = array.length; i < length; ++i) {
            final char[] array2 = array;
            final int n = i;
            char c;
            switch (i % 5) {
                case 0: {
                    c = 'E';
                    break;
                }
                case 1: {
                    c = 'D';
                    break;
                }
                case 2: {
                    c = 'T';
                    break;
                }
                case 3: {
                    c = 'r';
                    break;
                }
                default: {
                    c = '\u0003';
                    break;
                }
            }
            array2[n] ^= c;
        }
        return new String(array).intern();
    }
    
    static {
        HEADER_SETTER_METHOD = decodeString(decodeChars(""));
        NAME = decodeString(decodeChars(""));
        DESCRIPTION = decodeString(decodeChars(""));
        ENCODED_STRINGS = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
        LOGGER = Logger.getLogger(decodeString(decodeChars("")));
        INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.JRubyHttpCorrelationInterceptor.ordinal();
        HEADER_SETTER_SIGNATURE = new Class[] { String.class };
    }
}
