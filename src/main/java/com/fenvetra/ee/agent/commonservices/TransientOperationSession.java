package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.OperationContext;
import com.fenvetra.ee.events.TransientEventData;

import java.util.Set;

public interface TransientOperationSession {

    TransientOperationConstants.SESSION_TYPE getSessionType();

    Set<TransientEventData> processEvents(Set<OperationContext> operations);

    void setOpId(String opId);

    boolean hasOpId();
}
