package com.fenvetra.ee.agent.debug.events;

import java.util.Arrays;

public abstract class AgentDebugEvent {
    private final String type;
    private final Object[] details;

    protected AgentDebugEvent(String type, Object... details) {
        this.type = type;
        this.details = details == null ? new Object[0] : details;
    }

    public String getCategory() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return getCategory() + "[" + type + "] " + Arrays.deepToString(details);
    }
}
