package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.rest.controller.request.AppAgentExitCallInfo;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the steps that read exit call resolutions out of a configuration
 * response: which backend each unresolved call goes to, and which backends no
 * longer exist.
 */
public abstract class ResolutionInterceptorBase {
    public static boolean flowFlag;

    protected final ExitCallRegistry registry;

    protected ResolutionInterceptorBase(ExitCallRegistry registry) {
        this.registry = registry;
    }

    public abstract String getExitPointName();

    protected abstract Logger getLogger();

    public abstract boolean isApplicable(ConfigRequest2 configRequest);

    public abstract ExitCallResolutionResult resolve(ConfigRequest2 configRequest);

    public void applyDefaults(ConfigRequest2 configRequest) {
    }

    public void processResponse(ConfigRequest2 configRequest) {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(getExitPointName() + " processed configuration response");
        }
    }

    protected void registerBackendPair(ExitCallResolutionContext context, ComponentId componentId,
                                       ComponentId backendId, boolean calledByDestinationApp) {
        context.getBackendTrackers().put(backendId, new BackendTracker(componentId, calledByDestinationApp));
    }

    protected void registerExitCallData(ConfigRequest2 configRequest, ExitCallResolutionContext context) {
        AppAgentExitCallInfo info = configRequest.getAppAgentExitCallInfo();
        if (info == null) {
            return;
        }
        context.setFullExclusionList(info.isFullBackendResolutionMapResponse());
        context.getExcludedIds().addAll(collectIds(configRequest));
    }

    protected Collection<Long> collectIds(ConfigRequest2 configRequest) {
        List<Long> ids = new ArrayList<Long>();
        AppAgentExitCallInfo info = configRequest.getAppAgentExitCallInfo();
        if (info == null) {
            return ids;
        }
        long[] backendIds = info.getExitCallBackendIdsToResolveToComponent();
        long[] componentIds = info.getResolvedBackendComponentIds();
        if (backendIds == null || componentIds == null) {
            return ids;
        }
        for (int i = 0; i < backendIds.length && i < componentIds.length; i++) {
            if (componentIds[i] == AppAgentExitCallInfo.COMP_ID_FOR_NON_EXISTENT_BACKEND) {
                ids.add(backendIds[i]);
            }
        }
        return ids;
    }
}
