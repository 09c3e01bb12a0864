package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Runs the snapshot sender: sends its queues at the flush interval, hands it segments and snapshots, and
 * lets a node property stop and resume the sending of segments.
 */
class SnapshotDispatcher implements ServicePropertyListener {

    private static final Logger logger = Logger.getLogger(SnapshotDispatcher.class);

    private final Scheduler scheduler;
    private final SnapshotSender sender;
    private final SnapshotDeliveryHandler deliveryHandler;
    private ScheduledTask sendTask;

    SnapshotDispatcher(Scheduler scheduler, SnapshotSender sender, SnapshotDeliveryHandler deliveryHandler) {
        this.scheduler = scheduler;
        this.sender = sender;
        this.deliveryHandler = deliveryHandler;
    }

    synchronized void start() {
        if (sendTask == null) {
            long interval = Math.max(1, SnapshotConfig2.flushIntervalSeconds);
            sendTask = scheduler.scheduleRepeating(sender.createSnapshotTask(), interval, interval, AgentTimeUnit.SECONDS);
        }
    }

    synchronized void stop() {
        if (sendTask != null) {
            sendTask.cancel(false);
            sendTask = null;
        }
    }

    void flush() {
        sender.run();
    }

    void sendSegment(RequestSegmentData segment) {
        sender.queueSegment(segment);
    }

    void sendSnapshot(Candidate candidate) {
        deliveryHandler.deliver(candidate);
    }

    void sendProcessSnapshot(ProcessSnapshotData snapshot) {
        sender.queueProcessSnapshot(snapshot);
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        boolean accepting = StringUtils.getBoolean(propertyValue, true);
        sender.setAcceptingSegments(accepting);
        logger.info(propertyName + " = " + accepting);
    }
}
