package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;
import com.fenvetra.ee.agent.util.reflect.ParameterTypes;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public final class MuleCorrelationHelper {
    private static final String GET_MESSAGE = "getMessage";
    private static final String GET_INBOUND_PROPERTY = "getInboundProperty";

    private MuleCorrelationHelper() {
    }

    public static String getCorrelationHeader(Object muleEvent, Logger log) throws ReflectionException2 {
        Object message = ReflectionHelper.invokeNoArgMethod(muleEvent, GET_MESSAGE);
        if (message == null) {
            if (log.isDebugEnabled()) {
                log.debug("No message in Mule event " + muleEvent);
            }
            return null;
        }
        Object header = ReflectionHelper.invokeMethodChecked(message, GET_INBOUND_PROPERTY, ParameterTypes.STRING,
                HeaderBuilder.HEADER_NAME);
        return header != null ? header.toString() : null;
    }
}
