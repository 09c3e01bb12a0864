package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.io.Writer;

/**
 * Carries out a custom EUM injection rule: it writes the EUM header script when the configured method begins, to
 * the writer that the method is invoked on or is handed. The subclasses inject at the end of the method or
 * inject the footer script instead.
 */
public class EumHeaderBeginInterceptor extends AbstractBciInterceptor {
    private static final Logger logger = Logger.getLogger(EumHeaderBeginInterceptor.class);
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    protected boolean injectsAtBegin() {
        return true;
    }

    protected boolean injectsHeader() {
        return true;
    }

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return "Injects the end-user monitoring " + (injectsHeader() ? "header" : "footer") + " at the "
                + (injectsAtBegin() ? "begin" : "end") + " of a configured method";
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return !injectsAtBegin();
    }

    @Override
    public Object onMethodBegin2(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        if (injectsAtBegin()) {
            inject(invokedObject, paramValues);
        }
        return null;
    }

    @Override
    public void onMethodEnd2(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, int transformationId) {
        if (!injectsAtBegin() && thrown == null) {
            inject(invokedObject, paramValues);
        }
    }

    private void inject(Object invokedObject, Object[] paramValues) {
        if (!EumConfigManager.getInstance().isActive()) {
            return;
        }
        EumRequestState state = TransactionMonitor.getInstance().getEumRequestState();
        if (!state.isContextInitialized() || !state.isInjectionEnabled()) {
            return;
        }
        Writer out = findWriter(invokedObject, paramValues);
        if (out == null) {
            return;
        }
        try {
            if (injectsHeader()) {
                if (!state.isHeaderInjected() && !state.isHeaderSkipped()) {
                    out.write(state.getHeader());
                }
            } else if (!state.isFooterInjected()) {
                StringBuilder footer = new StringBuilder();
                state.appendFooter(footer);
                out.write(footer.toString());
                state.markFooterInjected();
            }
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("EUM injection into " + out.getClass().getName() + " failed", e);
            }
        }
    }

    static Writer findWriter(Object invokedObject, Object[] paramValues) {
        if (invokedObject instanceof Writer) {
            return (Writer) invokedObject;
        }
        if (paramValues != null) {
            for (Object param : paramValues) {
                if (param instanceof Writer) {
                    return (Writer) param;
                }
            }
        }
        return null;
    }
}
