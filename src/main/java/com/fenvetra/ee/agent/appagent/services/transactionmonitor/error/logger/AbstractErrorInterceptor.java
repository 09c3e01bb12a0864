package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractErrorInterceptor extends AbstractBciInterceptor {
    private static final Logger log = Logger.getLogger(AbstractErrorInterceptor.class.getName());
    private static volatile Set<String> ignoredLoggerNames = Collections.emptySet();

    public static void setIgnoredLoggerNames(String[] loggerNames) {
        Set<String> names = new HashSet<String>();
        if (loggerNames != null) {
            names.addAll(Arrays.asList(loggerNames));
        }
        ignoredLoggerNames = names;
    }

    protected abstract ErrorInfo testLog(InterceptionContext interceptionContext, String methodKey, Object object,
                                         String klassName, String methodName, Object[] params, int methodId);

    protected abstract String extractLoggerName(Object o, Object[] args);

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] params,
                                int methodId) {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        if (monitor == null) {
            return null;
        }
        try {
            if (!ignoredLoggerNames.isEmpty() && ignoredLoggerNames.contains(extractLoggerName(invokedObject, params))) {
                return null;
            }
            ErrorInfo error = testLog(monitor.getInterceptionContext(), className + '.' + methodName, invokedObject,
                    className, methodName, params, methodId);
            if (error != null) {
                monitor.getErrorCaptureService().recordError(error);
            }
        } catch (Throwable t) {
            log.debug("Could not capture the logged error of " + className + '.' + methodName, t);
        }
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
                            Object[] params, Throwable thrown, Object returnValue, int methodId) {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    protected static Throwable findThrowable(Object[] args) {
        if (args != null) {
            for (int i = args.length - 1; i >= 0; i--) {
                if (args[i] instanceof Throwable) {
                    return (Throwable) args[i];
                }
            }
        }
        return null;
    }
}
