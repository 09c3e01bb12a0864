package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.ComponentId;

/**
 * The component a resolved backend leads to, when it was last called and
 * whether its stale warning was already sent.
 */
public class BackendTracker {
    private final ComponentId componentId;
    private final boolean calledByDestinationApp;
    private volatile long lastAccessTime;
    private volatile boolean warningSent;

    public BackendTracker(ComponentId componentId, boolean calledByDestinationApp) {
        this.componentId = componentId;
        this.calledByDestinationApp = calledByDestinationApp;
    }

    public ComponentId getComponentId() {
        return this.componentId;
    }

    public boolean isCalledByDestinationApp() {
        return this.calledByDestinationApp;
    }

    public long getLastAccessTime() {
        return this.lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public boolean isWarningSent() {
        return this.warningSent;
    }

    public void setWarningSent(boolean warningSent) {
        this.warningSent = warningSent;
    }
}
