package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

/**
 * The scheduled job that sends the snapshot sender's queued segments.
 */
class SnapshotSendTask implements JavaSpecificHook {

    private final SnapshotSender sender;

    SnapshotSendTask(SnapshotSender sender) {
        this.sender = sender;
    }

    public void run() {
        sender.run();
    }
}
