package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionInterceptor;
import com.fenvetra.ee.agent.util.ResultWrapper;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Intercepts webMethods HTTP server requests, reading a value from the
 * request's context properties and passing it to the transaction monitor.
 */
public class WebMethodsHttpServerInterceptor extends ServletTransactionInterceptor {
    private static final int interceptorId = FastInterceptorClassRegistry.Id.WebMethodsHTTPServerInterceptor.ordinal();
    private static final Logger logger = Logger.getLogger(decode(toChars("")));

    private static boolean lookupFailed = false;

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object intercept(Object invokedObject, String invokedClass, String invokedMethod, Object[] parameters, int callerId) {
        boolean wasActionFound = false;

        // guard against repeated failure
        if (!lookupFailed) {
            final boolean isDebugEnabled = logger.isDebugEnabled();
            try {
                Map contextProps = ReflectiveMapReader.extractStringMap(parameters[0], logger);
                if (contextProps != null) {
                    String soapAction = (String)contextProps.get(strings[2]);
                    if (soapAction != null) {
                        wasActionFound = getTransactionMonitor().processSoapAction(soapAction);
                    }
                    if (isDebugEnabled) logger.debug(strings[4] + soapAction);
                }
            } catch (ReflectionException2 ex) {
                if (!ex.isSilent()) {
                    logger.error(strings[3], ex);
                }
                lookupFailed = true;
            }
        }
        Object result = super.intercept(invokedObject, invokedClass, invokedMethod, parameters, callerId);
        return ResultWrapper.wrap(result, wasActionFound);
    }

    @Override
    protected TransactionContext3 buildRequestInfo(InterceptionContext ctx, Object invokedObject, String invokedClass, String invokedMethod, Object[] parameters, int callerId) {
        if (invokedObject == null) return null;
        SoapRequestInfo requestInfo = (SoapRequestInfo) ctx.getInstance(SoapRequestInfo.class);
        requestInfo.init(parameters, invokedObject);
        return requestInfo;
    }

    @Override
    protected Object getServletRequest(Object[] parameters) {
        return null;
    }

    @Override
    protected Object getServletResponse(Object[] parameters) {
        return null;
    }

    @Override
    protected void onTransactionStarted(InterceptionContext ctx, String invokedClass, TransactionContext3 info) {
        SoapRequestInfo requestInfo = (SoapRequestInfo) info;

        getTransactionMonitor().getCurrentTransaction().getProperties().put(strings[1], requestInfo.getSoapActionValue());
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return strings[5];
    }

    @Override
    public String getDescription() {
        return strings[0];
    }

    private TransactionMonitor getTransactionMonitor() {
        return TransactionMonitorService.getTransactionMonitor();
    }

    private static final String[] strings = new String[] {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '\u0003';
        }

        return chars;
    }

    private static String decode(char[] input) {
        for (int i = 0, l = input.length; l > i; ++i) {
            int dl;
            switch (i % 5) {
                case 0:
                    dl = 17;
                    break;
                case 1:
                    dl = 31;
                    break;
                case 2:
                    dl = 14;
                    break;
                case 3:
                    dl = 'a';
                    break;
                default:
                    dl = '\u0003';
            }
            input[i] ^= (char) dl;
        }
        return new String(input).intern();
    }

}
