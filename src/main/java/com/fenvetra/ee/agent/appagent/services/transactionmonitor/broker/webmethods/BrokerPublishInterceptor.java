package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.MapExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class BrokerPublishInterceptor extends AbstractExitPointInterceptor {
    private static final Logger logger = Logger.getLogger(BrokerPublishInterceptor.class.getName());
    private static final String NAME = "webMethods Broker publish interceptor";
    private static final String EVENT_TYPE_NAME = "getEventTypeName";
    private static final String VENDOR = "webMethods Broker";

    @Override
    protected boolean isCollectingMetrics() {
        return true;
    }

    @Override
    protected boolean shouldResolveExitCall() {
        return true;
    }

    @Override
    protected boolean isSnapshotCapable() {
        return false;
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment env, TransactionContext tx) {
        String eventType = getEventTypeName(env);
        if (eventType == null) {
            return null;
        }
        Map<String, String> properties = new HashMap<>();
        properties.put(JMSExitCallConstants.DESTINATION_NAME.name(), eventType);
        properties.put(JMSExitCallConstants.VENDOR.name(), VENDOR);
        return new MapExitCall(env, properties, eventType, getExitPointType());
    }

    private static String getEventTypeName(MethodExecutionEnvironment env) {
        Object[] params = env.getParamValues();
        if (params == null || params.length == 0) {
            return null;
        }
        Object event = params[params.length - 1];
        if (event == null) {
            return null;
        }
        try {
            return (String) ReflectionHelper.invokeNoArgMethod(event, EVENT_TYPE_NAME);
        } catch (Exception e) {
            logger.debug("Unable to read the broker event type of " + env, e);
            return null;
        }
    }

    @Override
    protected void startSnapshot(MethodExecutionEnvironment env, TransactionContext2 tc) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void recordSnapshotCall(MethodExecutionEnvironment env, SnapshotExitCall snapshotCall) {
        snapshotCall.setDetailString(getEventTypeName(env));
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return NAME;
    }
}
