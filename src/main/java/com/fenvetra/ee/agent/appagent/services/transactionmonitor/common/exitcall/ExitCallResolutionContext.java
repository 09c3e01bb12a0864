package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.ComponentId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What one configuration response resolved about exit calls: the backend
 * each call now goes to, the calls whose earlier resolution no longer holds,
 * the trackers of the resolved backends and the backend ids to exclude.
 */
public class ExitCallResolutionContext {
    private final Map<ExitCallInfo, BackendInfo> backends = new HashMap<ExitCallInfo, BackendInfo>();
    private final List<ExitCallInfo> callInfos = new ArrayList<ExitCallInfo>();
    private final Map<ComponentId, BackendTracker> backendTrackers = new HashMap<ComponentId, BackendTracker>();
    private final Set<Long> excludedIds = new HashSet<Long>();
    private boolean fullExclusionList;

    public Map<ExitCallInfo, BackendInfo> getBackends() {
        return this.backends;
    }

    public Map<ExitCallInfo, BackendInfo> getResolvedBackends() {
        return this.backends;
    }

    public List<ExitCallInfo> getCallInfos() {
        return this.callInfos;
    }

    public List<ExitCallInfo> getInvalidatedCalls() {
        return this.callInfos;
    }

    public Map<ComponentId, BackendTracker> getBackendTrackers() {
        return this.backendTrackers;
    }

    public Set<Long> getExcludedIds() {
        return this.excludedIds;
    }

    public boolean isFullExclusionList() {
        return this.fullExclusionList;
    }

    public void setFullExclusionList(boolean fullExclusionList) {
        this.fullExclusionList = fullExclusionList;
    }

    @Override
    public String toString() {
        return "ExitCallResolutionContext[backends=" + this.backends + ", trackers=" + this.backendTrackers.keySet()
                + ", excluded=" + this.excludedIds + (this.fullExclusionList ? " (full)" : "") + "]";
    }
}
