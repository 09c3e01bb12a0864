package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Takes the finished snapshots: one with its call graph goes to the sender at once, one without is left in the
 * snapshot manager's store, where the snapshot processor builds its hotspot call graph before sending it.
 */
class SnapshotDeliveryHandler {

    private static final Logger logger = Logger.getLogger(SnapshotDeliveryHandler.class);

    private final IConfigurationChannel channel;
    private final SnapshotSender sender;
    private final NodeStore store;

    SnapshotDeliveryHandler(IConfigurationChannel channel, SnapshotSender sender, NodeStore store) {
        this.channel = channel;
        this.sender = sender;
        this.store = store;
    }

    boolean deliver(Candidate candidate) {
        if (!channel.isInitializedAndAgentEnabled()) {
            if (logger.isDebugEnabled()) {
                logger.debug("agent not enabled, snapshot dropped: " + candidate);
            }
            return false;
        }
        if (candidate.hasCallGraph()) {
            return sender.submit(candidate);
        }
        return store.offer(candidate);
    }
}
