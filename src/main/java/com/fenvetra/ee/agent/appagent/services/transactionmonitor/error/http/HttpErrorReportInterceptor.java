package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusErrorDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ErrorKeyProvider;
import com.fenvetra.util.org.apache.log4j.Logger;

public class HttpErrorReportInterceptor extends AbstractBciInterceptor implements ErrorKeyProvider {

    private static final Logger logger = Logger.getLogger(HttpErrorReportInterceptor.class.getName());
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    public String getName() {
        return "HttpErrorReportInterceptor";
    }

    public String getDescription() {
        return "Reports the HTTP error status that a response is given";
    }

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        if (paramValues == null || paramValues.length == 0 || !(paramValues[0] instanceof Integer)) {
            return null;
        }
        HttpStatusErrorDetector detector = getDetector();
        if (detector == null) {
            return null;
        }
        try {
            detector.reportStatusError(((Integer) paramValues[0]).intValue(), invokedObject, this);
        } catch (RuntimeException e) {
            logger.debug("Could not report the HTTP status of " + className + "." + methodName, e);
        }
        return detector;
    }

    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        if (state instanceof HttpStatusErrorDetector) {
            ((HttpStatusErrorDetector) state).clearSuppression();
        }
    }

    public String resolveKey(Logger log, Object cookie) {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        TransactionContext2 context = monitor == null ? null : monitor.getInterceptionContext().getTransactionContext();
        return context == null ? null : context.getTransactionName();
    }

    private static HttpStatusErrorDetector getDetector() {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        if (monitor == null || monitor.getErrorCaptureService() == null) {
            return null;
        }
        return monitor.getErrorCaptureService().getHttpErrorInterceptor();
    }
}
