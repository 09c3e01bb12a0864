/*
 * Starts servlet-style transactions for requests handled by a Mule HTTP server and links them to
 * upstream transactions through a correlation header on the Mule event. beginTransaction gets the
 * event, clears the monitor's correlation, asks MuleCorrelationHelper for the header and applies
 * it. It then delegates to the servlet interceptor and wraps that result with a flag saying
 * whether correlation was applied. Request details come from a ReflectiveHttpRequest pointed at
 * the event, so the servlet request and response are reported as null. The shared static
 * correlationDisabled flag, once set by a reflection failure, turns correlation off for every
 * instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionInterceptor;
import com.fenvetra.ee.agent.util.FlaggedResult;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MuleHTTPServerCorrelationInterceptor extends ServletTransactionInterceptor {
    private static final int interceptorId;

    private final static String[] strings;

    private static final Logger log;

    /**
     * Only ever set to true in this class, so after the first reflection failure no later call
     * reads correlation headers.
     */
    private static boolean correlationDisabled = false;

    /**
     * Flipped in onTransactionStarted when AFastMethodInterceptor.flowGuard is set.
     */
    public static boolean correlationSuspended = false;

    /**
     * Precondition: parameters holds at least one element. Subclasses override this to look the
     * event up elsewhere.
     */
    protected Object getMuleEvent(Object obj, Object[] parameters) {
        // The event is passed as the first parameter
        return parameters[0];
    }

    static {
        strings = new String[]{
                decodeChars(encodeChars("")),
                decodeChars(encodeChars("")),
                decodeChars(encodeChars("")),
                decodeChars(encodeChars("")),
                decodeChars(encodeChars(""))
        };
        interceptorId = FastInterceptorClassRegistry.Id.MuleHTTPServerCorrelationInterceptor.ordinal();

        log = Logger.getLogger(decodeChars(encodeChars("")));
    }

    /**
     * Parameters must reach beginTransaction, because the default getMuleEvent reads the event
     * from them.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object beginTransaction(Object obj, String className, String methodName, Object[] parameters, int flags) {
        boolean isCorrelated = false;
        if (!correlationDisabled) {
            final Object muleEvent = getMuleEvent(obj, parameters);
            if (muleEvent != null) {
                TransactionMonitor monitor = getTransactionMonitor();
                // Cleared before the header is read, so the clear also happens when the header
                // then turns out to be missing or unreadable.
                monitor.clearCorrelation();
                String correlation = null;
                try {
                    correlation = MuleCorrelationHelper.getCorrelationHeader(muleEvent, log);
                } catch (ReflectionException2 re) {
                    if (!re.isSuppressed())
                        log.error(strings[0], re);
                    // correlation stays null, so this call carries on uncorrelated, and every
                    // later call skips correlation entirely.
                    correlationDisabled = true;
                }

                if (correlation != null) {
                    if (log.isDebugEnabled()) {
                        log.debug(strings[1] + correlation);
                    }
                    // isCorrelated stays false when correlation is disabled, the event is null or
                    // no header is found.
                    isCorrelated = getTransactionMonitor().applyCorrelation(correlation);
                }
            }
        }
        // The parent transaction starts in every case. For example, a header for which
        // applyCorrelation returns true gives FlaggedResult.of(parentResult, true).
        return FlaggedResult.of(super.beginTransaction(obj, className, methodName, parameters, flags), isCorrelated);
    }

    @Override
    protected TransactionContext3 buildRequestInfo(InterceptionContext interceptionContext, Object obj, String className, String methodName, Object[] parameters, int flags) {
        // A null target produces no request info.
        if (obj == null) {
            return null;
        }
        // The ReflectiveHttpRequest comes from the interception context and is re-targeted at this
        // call's event and object.
        ReflectiveHttpRequest request = (ReflectiveHttpRequest) interceptionContext.getInstance(ReflectiveHttpRequest.class);
        request.setTarget(this.getMuleEvent(obj, parameters), obj);
        return request;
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
    protected void onTransactionStarted(InterceptionContext interceptionContext, String className, TransactionContext3 requestInfo) {
        boolean oldValue = correlationSuspended;
        ReflectiveHttpRequest hRRequestInfo = (ReflectiveHttpRequest) requestInfo;

        // Adds the request URL to the current transaction's suffix under the key strings[3].
        getTransactionMonitor().getCurrentTransaction().getSuffix().add(strings[3], hRRequestInfo.getRequestUrl());
        // When flowGuard is set, the flag becomes the opposite of its earlier value, so false
        // becomes true; otherwise it is left unchanged.
        if (AFastMethodInterceptor.flowGuard) {
            correlationSuspended = !oldValue;
        }
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return strings[2];
    }

    @Override
    public String getDescription() {
        return strings[4];
    }

    private TransactionMonitor getTransactionMonitor() {
        return TransactionMonitorService.getTransactionMonitor();
    }


    /**
     * Only a single-character input is XORed, with 83; the array is returned either way.
     */
    private static char[] encodeChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 83);
        }

        return chars;
    }

    /**
     * Applies masks 114, 113, 54, 112 and 83 by index % 5, one per character, in place. For
     * example, index 4 uses 83 and index 5 wraps back to 114.
     */
    private static String decodeChars(char[] chars) {
        for (int index = 0, length = chars.length; index < length; ++index) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 114;
                    break;
                case 1:
                    mask = 113;
                    break;
                case 2:
                    mask = 54;
                    break;
                case 3:
                    mask = 112;
                    break;
                default:
                    mask = 83;
            }
            int position = index;
            char current = chars[index];
            current = (char) (current ^ mask);
            chars[position] = current;
        }

        return (new String(chars)).intern();
    }
}
