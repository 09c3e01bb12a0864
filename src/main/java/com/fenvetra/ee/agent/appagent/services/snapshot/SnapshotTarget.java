package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * A method signature that the snapshot registry knows, with the type and name of the call it makes.
 */
public interface SnapshotTarget {

    CallType getCallType();

    String getName();
}
