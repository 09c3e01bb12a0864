package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class JmsExitCall extends AbstractExitCallInterceptor2 {
    private static final Logger logger = Logger.getLogger(JmsExitCall.class.getName());

    public static boolean proceed = false;

    private String destinationName;
    private MessageDestinationType destinationType = MessageDestinationType.UNKNOWN;

    public JmsExitCall(MethodExecutionEnvironment env) {
        super(env);
    }

    @Override
    public String formatParameter(BackendNamingStrategy backendNamingStrategy, ExitCallContext exitCallContext, Object object) {
        String name = backendNamingStrategy.getName();
        if (JMSExitCallConstants.DESTINATION_NAME.name().equals(name)) {
            return this.destinationName;
        }
        if (JMSExitCallConstants.DESTINATION_TYPE.name().equals(name)) {
            return this.destinationType.name();
        }
        if (JMSExitCallConstants.VENDOR.name().equals(name)) {
            return ReflectionHelper.getObjectClassName(this.environment.getInvokedObject());
        }
        return null;
    }

    @Override
    public BackendKey createExitCall() {
        resolveDestination();
        if (this.destinationName == null) {
            return null;
        }
        return createExitCallForKey(this.destinationType + ":" + this.destinationName);
    }

    private void resolveDestination() {
        Object[] params = this.environment.getParamValues();
        if (params == null || params.length == 0 || params[0] == null) {
            return;
        }
        try {
            Object destination = ReflectionHelper.invokeNoArgMethod(params[0], "getJMSDestination");
            if (destination == null) {
                return;
            }
            if (ReflectionHelper.inheritsInterfaceNamed(destination.getClass(), "javax.jms.Topic")) {
                this.destinationType = MessageDestinationType.TOPIC;
                this.destinationName = (String) ReflectionHelper.invokeNoArgMethod(destination, "getTopicName");
            } else if (ReflectionHelper.inheritsInterfaceNamed(destination.getClass(), "javax.jms.Queue")) {
                this.destinationType = MessageDestinationType.QUEUE;
                this.destinationName = (String) ReflectionHelper.invokeNoArgMethod(destination, "getQueueName");
            } else {
                this.destinationName = destination.toString();
            }
        } catch (Exception e) {
            logger.debug("Unable to read JMS destination of " + this.environment, e);
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    protected Map<String, String> getProperties(ExitCallContext exitCallContext) throws Exception {
        Map<String, String> properties = new HashMap<>();
        properties.put(JMSExitCallConstants.DESTINATION_NAME.name(), this.destinationName);
        properties.put(JMSExitCallConstants.DESTINATION_TYPE.name(), this.destinationType.name());
        properties.put(JMSExitCallConstants.VENDOR.name(), ReflectionHelper.getObjectClassName(this.environment.getInvokedObject()));
        return properties;
    }

    @Override
    protected String formatProperties(Map<String, String> properties, Map<String, String> additionalProperties) {
        return properties.get(JMSExitCallConstants.DESTINATION_NAME.name());
    }
}
