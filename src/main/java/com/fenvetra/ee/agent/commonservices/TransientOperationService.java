package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.OperationContext;
import com.fenvetra.ee.events.TransientEventData;

/**
 * Runs the operations of a transient session at once, such as those of the MBean browser.
 */
public interface TransientOperationService {

    TransientEventData executeOperation(OperationContext operation);

    void setSessionId(String sessionId);
}
