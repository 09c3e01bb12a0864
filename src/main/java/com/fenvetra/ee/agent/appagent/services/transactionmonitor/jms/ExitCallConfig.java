package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

/**
 * Exit call state of a JMS send: the destination's name and kind and the messaging vendor.
 */
public class ExitCallConfig extends ExitCallContext {
    private String destinationName;
    private MessageDestinationType destinationType = MessageDestinationType.UNKNOWN;
    private String vendor;

    public ExitCallConfig(AbstractExitPointInterceptor interceptor) {
        super(interceptor);
    }

    @Override
    public void setDestinationName(String destinationName) {
        super.setDestinationName(destinationName);
        this.destinationName = destinationName;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationType(MessageDestinationType destinationType) {
        this.destinationType = destinationType == null ? MessageDestinationType.UNKNOWN : destinationType;
    }

    public MessageDestinationType getDestinationType() {
        return destinationType;
    }

    public void setType(String vendor) {
        this.vendor = vendor;
    }

    public void setExitType(String vendor) {
        this.vendor = vendor;
    }

    public String getVendor() {
        return vendor;
    }
}
