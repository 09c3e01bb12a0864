package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the backend that exit calls are counted under once no more backends
 * may be discovered: one per exit point type.
 */
public class OverflowBackendResolver {
    private final ConcurrentHashMap<TransactionExitPointType, BackendInfo> backends =
            new ConcurrentHashMap<TransactionExitPointType, BackendInfo>();

    public BackendInfo createOverflowBackend(String name, ExitCallInfo exitCallInfo) {
        TransactionExitPointType type = exitCallInfo.getExitPointType();
        BackendInfo backend = backends.get(type);
        if (backend == null) {
            BackendInfo created = new OverflowBackend(name);
            backend = backends.putIfAbsent(type, created);
            if (backend == null) {
                backend = created;
            }
        }
        return backend;
    }

    private static final class OverflowBackend implements BackendInfo {
        private final String name;

        OverflowBackend(String name) {
            this.name = name;
        }

        public ComponentId getId() {
            return null;
        }

        public ComponentId getComponentId() {
            return null;
        }

        public ComponentId getAliasId() {
            return null;
        }

        public String getName() {
            return name;
        }

        public String getResolvedName() {
            return name;
        }

        public String getComponentName() {
            return name;
        }

        public String getComponent() {
            return name;
        }

        public String getAlias() {
            return null;
        }

        public Map<String, String> getDetails() {
            return Collections.emptyMap();
        }

        public boolean isForeign() {
            return false;
        }
    }
}
