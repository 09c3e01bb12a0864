package com.fenvetra.ee.agent.resolver;

public class ResolverState {
    private final boolean pending;
    private final boolean allowed;

    public ResolverState(boolean pending, boolean allowed) {
        this.pending = pending;
        this.allowed = allowed;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isAllowed() {
        return allowed;
    }
}
