/*
 * Walks the owner's hotspot registry and collects the id of every hotspot whose checkThreshold(80)
 * returns true, then hands that set to the owner's tracker. While collecting, it resets the
 * owner's counter to zero if a matching hotspot finds it negative. It then reads and clears the
 * owner's shutdownRequested flag under the owner's lock, and forwards a pending request to the
 * tracker. All shared state lives on the owner and is reached through SnapshotManager2's static
 * accessors.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class SnapshotFlushTask implements JavaSpecificHook {
    final SnapshotManager2 owner;
    /**
     * Computed once at class load, and only logged when debug is enabled and a negative counter is
     * reset.
     */
    private final static String DEBUG_MESSAGE = toString("".toCharArray());

    SnapshotFlushTask(SnapshotManager2 snapshotManager) {
        owner = snapshotManager;
    }

    /**
     * Rewrites the given array in place, XOR-ing each character with a key that cycles every five
     * positions, and returns the interned result. The caller's array is changed.
     */
    private static String toString(char[] src) {
        for (int i = 0; src.length > i; i++) {
            switch (i % 5) {
                case 0:
                    src[i] ^= 75;
                    break;
                case 1:
                    src[i] ^= 72;
                    break;
                case 2:
                    src[i] ^= 4;
                    break;
                case 3:
                    src[i] ^= 87;
                    break;
                default:
                    src[i] ^= 99;
                    break;
            }
        }
        return new String(src).intern();
    }

    @Override
    public void run() {
        // Read once per run; when true, the loop stops after the first entry whether or not it
        // matched.
        boolean flag = HotspotSnapshotController.deferredSnapshot;
        Iterator<HotspotEntry> hotspotIterator = SnapshotManager2
                .accessHotspotRegistry(owner).iterator();
        Set<Long> requestSnapshotIds = new HashSet<Long>();
        while (hotspotIterator.hasNext()) {
            HotspotEntry hotspot = hotspotIterator.next();
            if (hotspot.checkThreshold(80)) {
                requestSnapshotIds.add(hotspot.id);
                // The reset sits inside the threshold branch, so a negative counter is corrected
                // only when at least one hotspot crosses the threshold.
                if (SnapshotManager2.accessCounter(owner).getValue() < 0) {
                    SnapshotManager2.accessCounter(owner).setValue(0);
                    if (SnapshotManager2.getLogger().isDebugEnabled()) {
                        SnapshotManager2.getLogger()
                                .debug(DEBUG_MESSAGE);
                    }
                }
            }
            if (flag) {
                break;
            }
        }
        // The set is handed over even when empty.
        SnapshotManager2.accessTracker(owner).setSnapshotIds(
                requestSnapshotIds);
        boolean shutDownRequestedInSnapshot = false;
        // Reading and clearing inside one block on the owner's monitor makes the read-and-reset a
        // single step for any other code synchronized on the owner.
        synchronized (owner) {
            shutDownRequestedInSnapshot = owner.shutdownRequested;
            owner.shutdownRequested = false;
        }

        if (shutDownRequestedInSnapshot) {
            SnapshotManager2.accessTracker(owner).setShutdownRequested(true);
        }
    }
}
