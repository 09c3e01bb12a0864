package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.OperationContext;
import com.fenvetra.ee.events.TransientEventData;

import java.util.List;
import java.util.Set;

public interface TransientSessionHandler {

    TransientOperationConstants.SESSION_TYPE getSessionType();

    TransientEventData processEvent(OperationContext event);

    Set<TransientEventData> processEvents(Set<OperationContext> events);

    void scheduleEvents(Set<OperationContext> events, TransientOperationCallback callback);

    void submitEvent(OperationContext event, TransientOperationCallback callback);

    void onSessionClosed(String sessionId);

    void stopSession(String sessionId);

    String getSessionId();

    boolean isActive();

    List<TransientEventData> collectData();
}
