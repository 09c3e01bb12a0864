package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The interceptor of a custom activity rule: it finds the rule of the
 * intercepted method, checks the rule's conditions against the call and then
 * records the activity of the current transaction (its payload gets the
 * transaction's correlation, see {@link CustomActivityHelper}). The producer,
 * consumer and demarcator interceptors of the activity rules build on it.
 */
public class ActivityInterceptor extends AbstractBciInterceptor {
    protected static final Logger LOG = Logger.getLogger(ActivityInterceptor.class.getName());
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    protected final LoggerAdapter helper = new LoggerAdapter(LOG);

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "Custom activity rule interceptor";
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] params,
                                int ruleIndex) {
        if (CustomActivityHelper.isBootstrapThread()) {
            return null;
        }
        try {
            ActivityMonitorConfig config = CustomActivityHelper.findRuleConfig(ruleIndex);
            if (config == null || !CustomActivityHelper.matchesActivityConditions(config.getConditions(),
                    invokedObject, className, methodName, params, null, null)) {
                return null;
            }
            return begin(config, invokedObject, className, methodName, params);
        } catch (Throwable t) {
            LOG.error("Custom activity " + getName() + " failed at the start of " + className + "." + methodName, t);
            return null;
        }
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] params,
                            Throwable thrown, Object returnValue, int ruleIndex) {
        if (CustomActivityHelper.isBootstrapThread()) {
            return;
        }
        try {
            ActivityMonitorConfig config = CustomActivityHelper.findRuleConfig(ruleIndex);
            if (config != null && CustomActivityHelper.matchesActivityConditions(config.getConditions(),
                    invokedObject, className, methodName, params, null, null)) {
                end(state, config, invokedObject, className, methodName, params, thrown, returnValue);
            }
        } catch (Throwable t) {
            LOG.error("Custom activity " + getName() + " failed at the end of " + className + "." + methodName, t);
        }
    }

    protected Object begin(ActivityMonitorConfig config, Object invokedObject, String className, String methodName,
                           Object[] params) throws Exception {
        if (!config.isReportOnMethodEnd()) {
            record(config, invokedObject, className, methodName, params, null, null);
        }
        return null;
    }

    protected void end(Object state, ActivityMonitorConfig config, Object invokedObject, String className,
                       String methodName, Object[] params, Throwable thrown, Object returnValue) throws Exception {
        if (config.isReportOnMethodEnd()) {
            record(config, invokedObject, className, methodName, params, thrown, returnValue);
        }
    }

    protected void record(ActivityMonitorConfig config, Object invokedObject, String className, String methodName,
                          Object[] params, Throwable thrown, Object returnValue) throws Exception {
        CustomActivityHelper.recordActivityCall(config.getActivityConfig(), TransactionMonitor.getContext(), config,
                invokedObject, className, methodName, params, thrown, returnValue, 0, this.helper);
    }

    /** the correlation that the producer of the intercepted payload attached to it, null when none */
    protected CorrelationContext findCorrelation(ActivityMonitorConfig config, Object invokedObject,
                                                 String className, String methodName, Object[] params,
                                                 Object returnValue) {
        Object tracked = CustomActivityHelper.invokeAndRecord(config, invokedObject, className, methodName, params,
                null, returnValue, this.helper);
        if (!(tracked instanceof CorrelationContext)
                || CustomActivityHelper.checkNullTransaction((CorrelationContext) tracked, this.helper)) {
            return null;
        }
        return (CorrelationContext) tracked;
    }

    protected String activityName(ActivityMonitorConfig config, Object invokedObject, String className,
                                  String methodName, Object[] params) {
        String name = CustomActivityHelper.resolveCustomName(invokedObject, className, methodName, params,
                config.getNameConfig());
        return name != null ? name : className + "." + methodName;
    }

    protected static ITransactionDemarcator demarcator() {
        return TransactionMonitorService.getDemarcator();
    }
}
