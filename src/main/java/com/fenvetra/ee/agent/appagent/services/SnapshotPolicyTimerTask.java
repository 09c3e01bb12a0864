package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.snapshot.ActiveSnapshotPolicy;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig;
import com.fenvetra.ee.util.javaspecific.CacheMap;

import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

/**
 * Every minute starts collecting snapshots for the business transactions with a configured snapshot policy that
 * are not collecting yet, and forgets the completed collections of transactions that lost their policy.
 */
class SnapshotPolicyTimerTask extends TimerTask {

    private final SnapshotPolicyManager manager;

    SnapshotPolicyTimerTask(SnapshotPolicyManager manager, AgentConfigManagerAccess access) {
        this.manager = manager;
    }

    @SuppressWarnings("unchecked")
    public void run() {
        try {
            CacheMap<Long, SnapshotConfig> policies = SnapshotPolicyManager.getPolicyMap(manager);
            CacheMap<Long, ActiveSnapshotPolicy> active = SnapshotPolicyManager.getActiveMap(manager);
            CacheMap<Long, Object> completed = SnapshotPolicyManager.getCompletedMap(manager);
            for (Map.Entry<Long, SnapshotConfig> entry : policies.entrySet()) {
                Long btId = entry.getKey();
                if (!active.containsKey(btId) && !completed.containsKey(btId)) {
                    active.put(btId, new ActiveSnapshotPolicy(entry.getValue()));
                }
            }
            for (Iterator<Long> it = completed.keySet().iterator(); it.hasNext(); ) {
                if (!policies.containsKey(it.next())) {
                    it.remove();
                }
            }
        } catch (RuntimeException e) {
            SnapshotPolicyManager.getLogger().warn("Snapshot policy update failed", e);
        }
    }
}
