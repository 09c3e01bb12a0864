package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

import java.util.Collection;
import java.util.Map;

/**
 * Carries out the agent operations of a kind and reports their status.
 */
public interface OperationProcessor {

    Collection<AppAgentOperation> filterOperations(Collection<AppAgentOperation> operations);

    Collection<AppAgentOperation> processOperations(Collection<AppAgentOperation> operations);

    void enable();

    void disable();

    void releaseObjects(Collection<Long> garbageIds);

    Map<Long, AppAgentOperationStatus> getOperationStatuses();
}
