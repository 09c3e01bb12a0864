package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The JMS message or destination of one send or receive: its type, destination, correlation id and
 * properties, read lazily from the message, for exit call naming and match rules.
 */
public class JmsExitCallTracker extends TransactionContext3 {
    private final Accessor accessor = new Accessor();
    private Object destinationObject;
    private Object owner;
    private String methodName;
    private String exitType;

    public JmsExitCallTracker() {
        super(System.currentTimeMillis(), null);
    }

    public void trackDestination(Object destination, Object owner, String methodName, Logger log) {
        track(destination, owner, null, methodName);
        if (log.isDebugEnabled()) {
            log.debug("Tracking JMS destination " + destination + " of " + methodName);
        }
    }

    public void trackMessage(Object destination, Object owner, Object message, String methodName) {
        track(destination, owner, message, methodName);
    }

    public void track(Object message, Object owner, String methodName, Logger log) {
        track(null, owner, message, methodName);
        if (log.isDebugEnabled()) {
            log.debug("Tracking JMS message " + message + " of " + methodName);
        }
    }

    private void track(Object destination, Object owner, Object message, String methodName) {
        accessor.clearState();
        accessor.setMessage(message);
        this.destinationObject = destination;
        this.owner = owner;
        this.methodName = methodName;
        this.exitType = owner == null ? JmsTypeUtil.DEFAULT_NAME : JmsTypeUtil.resolveName(owner.getClass().getName());
    }

    public Object getMessage() {
        return accessor.getMessage();
    }

    public String getExitType() {
        return exitType;
    }

    public DestinationBuilder getDestinationBuilder() {
        return accessor.getHeaders();
    }

    public DestinationBuilder getDestination() {
        return accessor.getHeaders();
    }

    public String getDestinationName() {
        Object message = accessor.getMessage();
        if (message != null && destinationObject == null) {
            return JmsMessageHelper.getDestinationName(message);
        }
        return accessor.getHeaders().getName();
    }

    public MessageType getMessageType() {
        return accessor.getMessage() == null ? null : accessor.getMessageType();
    }

    @Override
    public String getCorrelationId() {
        return accessor.getCorrelationId();
    }

    public String getProperty(String name) {
        return JmsMessageHelper.getPropertyValue(accessor.getMessage(), name);
    }

    public boolean hasProperty(String key) {
        return accessor.hasProperty(key);
    }

    public boolean getBooleanProperty(String key) {
        return accessor.getBooleanProperty(key);
    }

    public byte getByteProperty(String key) {
        return accessor.getByteProperty(key);
    }

    public double getDoubleProperty(String key) {
        return accessor.getDoubleProperty(key);
    }

    public float getFloatProperty(String key) {
        return accessor.getFloatProperty(key);
    }

    public int getIntProperty(String key) {
        return accessor.getIntProperty(key);
    }

    public long getLongProperty(String key) {
        return accessor.getLongProperty(key);
    }

    public String getStringProperty(String key) {
        return accessor.getStringProperty(key);
    }

    @Override
    public String toString() {
        return "JmsExitCall[" + methodName + ", exitType=" + exitType + ", " + accessor + "]";
    }

    private final class Accessor extends JmsMessageAccessor {

        void setMessage(Object message) {
            this.message = message;
        }

        Object getMessage() {
            return message;
        }

        @Override
        protected void loadHeaders() {
            Object destination = destinationObject;
            if (destination == null && message != null) {
                try {
                    destination = ReflectionHelper.invokeNoArgMethod(message, "getJMSDestination");
                } catch (ReflectionException2 ex) {
                    destination = null;
                }
            }
            DestinationBuilder built = JmsMessageHelper.buildDestination(owner, destination, headers,
                    exitType == null ? JmsTypeUtil.DEFAULT_NAME : exitType, methodName == null ? "" : methodName);
            if (built != headers) {
                headers.setDestination(built.getType(), built.getDestination(), built.getName());
            }
        }
    }
}
