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
    protected HttpExitCall createExitCall(final Object source, final String className, final String methodName, final Object[] params) {
        if (params != null && params.length == 4 && params[0] != null && params[1] != null && params[2] != null && params[2].getClass().isArray()) {
            final Object endpoint = params[1];
            final Object request = ((Object[])params[2])[0];
            String host = JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[8];
            try {
                final Object hostValue = this.invokeOnAgentClass(endpoint, JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[11], new Object[0], params[0]);
                if (hostValue != null) {
                    host = hostValue.toString();
                }
            }
            catch (Exception e) {
                JRubyHttpCorrelationInterceptor.LOGGER.warn(JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[6] + host + JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[4], e);
            }
            int port = 80;
            try {
                final Object portValue = this.invokeOnAgentClass(endpoint, JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[7], new Object[0], params[0]);
                if (portValue != null) {
                    port = Integer.parseInt(portValue.toString());
                }
            }
            catch (Exception e) {
                JRubyHttpCorrelationInterceptor.LOGGER.warn(JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[10] + port + JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[4], e);
            }
            String path = "";
            try {
                final Object pathValue = this.invokeOnAgentClass(request, JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[5], new Object[0], params[0]);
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
    protected void addCorrelationHeader(final Object source, final String className, final String methodName, final Object[] params, final Throwable t, final Object returnValue, final TransactionContext2 transactionContext, final int stackFrameIndex) {
        try {
            if (params != null && params.length == 4 && params[0] != null && params[2] != null && params[2].getClass().isArray()) {
                final Object target = ((Object[])params[2])[0];
                final Object factory = ReflectionHelper.invokeNoArgMethod(target, JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[15]);
                final Class<?> factoryClass = factory.getClass();
                final Object callContext = params[0];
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
    
    private Object invokeOnAgentClass(final Object target, final String methodName, final Object[] args, final Object context) throws Exception {
        final int retries = HttpInterceptorBase.retryCount;
        final Class<?> agentClass = Class.forName(JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[0], true, target.getClass().getClassLoader());
        final Object[] typedArgs = (Object[])Array.newInstance(agentClass, args.length);
        for (int n = 0; n < args.length; ++n) {
            typedArgs[n] = args[n];
            if (retries != 0) {
                break;
            }
        }
        return agentClass.getDeclaredMethod(JRubyHttpCorrelationInterceptor.ENCODED_STRINGS[1], context.getClass(), String.class, typedArgs.getClass()).invoke(target, context, methodName, typedArgs);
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
