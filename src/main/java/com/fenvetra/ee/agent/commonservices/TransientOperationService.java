package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.OperationContext;
import com.fenvetra.ee.events.TransientEventData;

import java.util.List;
import java.util.Set;

public interface TransientOperationService {

    TransientOperationConstants.SESSION_TYPE getSessionType();

    Set<TransientEventData> getEventData(Set<OperationContext> operations);

    TransientEventData executeOperation(OperationContext operation);

    void processEvents(Set<OperationContext> operations, TransientEventListener listener);

    void processEvent(OperationContext operation, TransientEventListener listener);

    void setSessionId(String sessionId);

    void clearSession(String sessionId);

    String getSessionId();

    boolean hasSessionId();

    List<TransientEventData> getPendingEvents();
}
