package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * A kind of exit point: its type, name and description.
 */
public abstract class AbstractExitPoint {
    protected abstract TransactionExitPointType getExitPointType();

    public abstract String getName();

    public abstract String getDescription();

    @Override
    public String toString() {
        return getExitPointType() + " " + getName();
    }
}
