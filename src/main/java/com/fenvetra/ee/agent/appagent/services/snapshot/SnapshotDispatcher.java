package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Runs the snapshot sender: sends its queues at the flush interval, hands it segments and snapshots, and
 * lets a node property stop and resume the sending of segments. As a snapshot context it is closed while it
 * does not send, and hands the service's calls to the snapshot service that the transaction monitor holds.
 */
class SnapshotDispatcher implements ServicePropertyListener, SnapshotContext {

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

    public synchronized boolean isClosed() {
        return sendTask == null;
    }

    public synchronized void start() {
        if (sendTask == null) {
            long interval = Math.max(1, SnapshotConfig2.flushIntervalSeconds);
            sendTask = scheduler.scheduleRepeating(sender.createSnapshotTask(), interval, interval, AgentTimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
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

    public void setServiceContext(ServiceContext context) {
    }

    public void configure(ConfigData config) {
    }

    public void allServicesStarted() {
    }

    public void hotDisable() {
        stop();
    }

    public void hotEnable() {
        start();
    }

    private SnapshotContext service() {
        return TransactionMonitorService.getTransactionMonitor().getSnapshotService();
    }

    public void recordCall(String originSignature, CallType callType, String executionSignature) {
        service().recordCall(originSignature, callType, executionSignature);
    }

    public SnapshotManager2 getSnapshotManager() {
        return service().getSnapshotManager();
    }

    public boolean isSnapshotting(long requestId) {
        return service().isSnapshotting(requestId);
    }

    public Candidate getCurrentCandidate() {
        return service().getCurrentCandidate();
    }

    public void createSnapshot(ExitCallContext exitCall, ThreadContext threadContext, IConfigurationChannel settings,
                               Thread thread, String summary, int deepDiveOffset, boolean stallDumpEnabled,
                               long startTime, int elapsedMs) {
        service().createSnapshot(exitCall, threadContext, settings, thread, summary, deepDiveOffset, stallDumpEnabled,
                startTime, elapsedMs);
    }

    public boolean isShowRawSQL() {
        return service().isShowRawSQL();
    }

    public int getMinDurationForJDBCCallSample() {
        return service().getMinDurationForJDBCCallSample();
    }

    public int getMinDurationForJDBCResultSetIterationSample() {
        return service().getMinDurationForJDBCResultSetIterationSample();
    }

    public int getMinDurationForCustomActivityHandOffCallSample() {
        return service().getMinDurationForCustomActivityHandOffCallSample();
    }

    public boolean isShouldOptimizeCustomActivityHandOffCallForSampling() {
        return service().isShouldOptimizeCustomActivityHandOffCallForSampling();
    }
}
