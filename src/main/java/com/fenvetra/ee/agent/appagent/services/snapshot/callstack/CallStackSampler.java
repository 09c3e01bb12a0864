/*
 * Drives periodic call-stack sampling for one snapshot candidate. The constructor takes the
 * transaction context and settings. `start` schedules a `CallStackSampler2` task on the event
 * context, and that task pushes samples into the bounded `pending` queue through `submitSample` or
 * `submitSampleBlocking`. Graphs come back through `processGraph` and `reportGraph`, which attach
 * drop and excluded-package information and pass each graph to the snapshot. `pause` only marks
 * the task finished, while `shutdown` closes the sampler, clears the queue, cancels the schedule
 * and releases the task and the strong snapshot reference. `resolveCall` and `shouldRecordCall`
 * decide how each stack frame becomes a `ResolvedCall` and whether it is kept.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotMetrics;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.ServiceRegistry;
import com.fenvetra.ee.agent.util.SamplingTarget;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Periodically samples a call stack, queues the samples and hands the resulting call graphs to a snapshot.
 */
@SuppressWarnings({ "ThrowableResultOfMethodCallIgnored" })
public class CallStackSampler implements SamplingTarget, com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraph {

    // Subdirectory name placed under the application-name directory by `openDumpWriter` when
    // samples are dumped to a file.
    public static final String dumpDirName = decodeStrings( toXorChars( "" ) );

    // How long `submitSampleBlocking` waits for queue space before it gives up and submits the
    // snapshot's final sample instead.
    private static final int QUEUE_OFFER_TIMEOUT_SECONDS = 30;

    // Message set on a graph by `processGraph` once at least one sample has been dropped.
    private static final String truncationMessage = decodeStrings( toXorChars( "" ) );
    private static final Logger LOG = Logger.getLogger(decodeStrings( toXorChars( "" ) ));
    private static final Logger traceLog = Logger.getLogger(decodeStrings( toXorChars( "" ) ));
    // One resolver shared by every sampler instance; `resolveCall` passes it this instance's
    // locals and arguments flags on each call.
    private static final ResolvedCallFactory resolver = new ResolvedCallFactory();

    private final String nodeName;
    private final CallStackSettings settings;
    // Strong reference that `releaseTask` clears to null; `snapshotRef` lets `processGraph` still
    // reach the candidate afterwards if it has not been collected.
    private Candidate snapshot;
    private WeakReference<Candidate> snapshotRef;
    private final EventContext scheduler;
    private final RootNodeDescriptor transactionSink;
    private final boolean collectArguments;
    private final boolean collectLocals;
    private final long startTime = TimeUtil.now();
    private final CallStackSample request;
    private final Snapshot.CpuTimeCapture cpuTimeCapture;
    // Bounded by the `queueDepth` constructor argument; once it is full, new samples are counted
    // as dropped instead of queued.
    private final BlockingQueue<CallStackSample> pending;
    // Filled by `isTrackedFrame` with the collapsed package of every frame dropped by package
    // exclusion, and joined into each graph by `processGraph`.
    private final Set<String> excludedPackages = new HashSet<String>();
    private CallStackSampler2 activeTask;
    private ScheduledTask scheduledFuture;
    private volatile boolean closed = false;
    // Moved from 0 to 1 by the first dropped sample and never reset here, so every later graph
    // from this sampler is marked truncated.
    private final Counter dropCounter = new CounterState(0);
    private final WeakReference<TransactionContext2> transactionMonitorRef;
    // Read once per instance at construction, so a later change of the log level does not affect
    // this sampler's debug output.
    private final boolean debugEnabled = LOG.isDebugEnabled();

    public CallStackSampler(TransactionContext2 transactionMonitor, RootNodeDescriptor sink, CallStackSample sample, Candidate snapshot, int queueDepth, Snapshot.CpuTimeCapture cpuTimeCapture, EventContext scheduler, final CallStackSettings cfg) {
        boolean previousFlag = CallStackFlags.shuttingDown;
        // Rejects a null sample before any field is assigned, so a failed construction never
        // reaches the registry call at the end.
        if (null == sample) {
            throw new IllegalStateException(stringTable[7]);
        }

        this.transactionSink = sink;
        this.request = sample;
        this.settings = cfg;
        this.scheduler = scheduler;
        this.snapshot = snapshot;
        this.snapshotRef = new WeakReference<Candidate>(snapshot);
        this.cpuTimeCapture = cpuTimeCapture;

        nodeName = transactionMonitor.getAgentInfo().getNodeName();

        // `LinkedBlockingQueue` throws `IllegalArgumentException` if `queueDepth` is zero or
        // negative.
        pending = new LinkedBlockingQueue<CallStackSample>(queueDepth);
        this.transactionMonitorRef = new WeakReference<TransactionContext2>(transactionMonitor);
        TransactionContext3 trxCfg = transactionMonitor.getServiceContext();
        // Both collect flags are fixed here from the service context and later passed to the
        // resolver for every frame.
        collectArguments = TransactionFlags.shouldCollectArguments(trxCfg);
        collectLocals = TransactionFlags.shouldCollectLocals(trxCfg);

        if (debugEnabled && snapshot != null) {
            LOG.debug(stringTable[8] + snapshot.getId() + stringTable[9]
                    + snapshot.getGuid() + stringTable[10] + snapshot.getSummary() + "");
        }

        // Registration happens only after every final field is set, so the registry never sees a
        // half-built sampler.
        ServiceRegistry.getInstance().register(this);

        if ( AFastMethodInterceptor.flagToggle ) {
            CallStackFlags.shuttingDown = !previousFlag;
        }
    }


    /**
     * Starts periodically sampling the call stack.
     *
     * @param samplingInterval The rate in milliseconds in which samples of the call stack will be taken.
     * @param reporter Reporter to receive callgraphs as they are generated.
     */
    public void start(int samplingInterval, SampleReporter reporter) {
        // A closed sampler is never rescheduled, so `start` after `shutdown` does nothing.
        if (isClosed()) {
            return;
        }

        if ( null == reporter ) {
            // The no-op reporter is assigned before the dump attempt, so if opening the dump file
            // throws, sampling still proceeds with the no-op reporter.
            reporter = NoopSampleReporter.INSTANCE;

            // with trace logging on, samples are also dumped to a file
            if (traceLog.isTraceEnabled() && !AgentKernel.getInstance().isRestricted()) {
                try {
                    PrintWriter pw = openDumpWriter(settings.getApplicationName());
                    reporter = new DumpingSampleReporter(pw, nodeName, snapshot.getGuid());
                } catch (Exception e) {
                    LOG.trace(stringTable[17] + snapshot.getGuid() + "", e);
                }
            }
        }

        activeTask = new CallStackSampler2(pending, request, transactionSink, cpuTimeCapture, this, reporter, transactionMonitorRef);
        // The first run is delayed by two intervals and later runs follow every interval; with an
        // interval of 10 ms the task first runs at about 20 ms, then about 30 ms, 40 ms and so on.
        scheduledFuture = scheduler.scheduleAtFixedRate( activeTask, 2*samplingInterval, samplingInterval, AgentTimeUnit.MILLISECONDS);
        if ( scheduledFuture == null && debugEnabled ){
            LOG.debug( String.format( stringTable[16], activeTask) ) ;
            if ( !CallStackFlags.shuttingDown ) {
                return;
            }
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format( stringTable[18], this.toString(), activeTask.toString() ) ) ;
        }
    }

    public CallStackSampler2 getActiveTask() {
        return activeTask;
    }

    // Builds the dump directory as `<applicationName>/<dumpDirName>`, relative to the working
    // directory, and creates the missing directories. The file name is a timestamp between table
    // entries. `new PrintWriter(File)` throws `FileNotFoundException`, which is an `IOException`,
    // if the file cannot be created.
    PrintWriter openDumpWriter(String appliationName) throws IOException {
        String ts = TimeUtil.timestamp();
        File dumpDir = new File(appliationName, dumpDirName);
        dumpDir.mkdirs();
        String filename = stringTable[29] + ts + stringTable[28] + stringTable[27];
        File dumpfile = new File(dumpDir, filename);
        LOG.trace(stringTable[30] + dumpfile + "");
        return new PrintWriter(dumpfile);
    }


    public void recordAbort() {
        recordDroppedSample();
    }

    // The result is only a snapshot of the queue's state, because the sampling task may take or
    // add entries right after the check.
    public boolean isFull() {
        return pending.remainingCapacity()==0;
    }


    // Non-blocking enqueue that returns true only if the sample was queued. Closed samplers and
    // discarded samples return false without counting a drop. A full queue, or an `offer` that
    // fails because the queue filled between the check and the offer, counts as a dropped sample.
    public boolean submitSample(CallStackSample sample) {

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(stringTable[15], this.toString() ) ) ;
        }

        if ( isClosed() ) {
            return false;
        }

        if ( sample.isDiscarded() ) {
            return false;
        }

        if ( pending.remainingCapacity() == 0 ) {
            recordDroppedSample();
            return false;
        }

        if (debugEnabled) {
            LOG.debug(String.format(stringTable[14], this, sample ) ) ;
        }

        if ( !pending.offer(sample) ) {
            recordDroppedSample();
            return false;
        }

        return true;
    }

    public void submitSampleBlocking(CallStackSample sample) {

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(stringTable[33], this.toString() ) ) ;
        }

        if ( isClosed() ) {
            return;
        }

        // Waits up to the timeout for space. If it times out while the sampler is still open and
        // has a snapshot, it falls back to the non-blocking path with the snapshot's final sample,
        // which may itself be dropped if the queue is still full.
        try {
            if (!pending.offer(sample, QUEUE_OFFER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                LOG.error(stringTable[32]);
                if ( null != snapshot && !isClosed() ) {
                    submitSample( snapshot.getFinalSample() );
                }
            }
        } catch( InterruptedException ie ) {
            LOG.debug( stringTable[31], ie);
        }

        return;
    }

    /**
     * Stops the recording of stacks. Note that making this call cancels any further sampling.
     */
    public void pause() {

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(stringTable[13], this.toString() ) ) ;
        }

        if ( isClosed()) {
            return;
        }

        // Only signals the task; the scheduled future is left in place, and the sampler is neither
        // closed nor released.
        if ( null != activeTask ) {
            activeTask.markFinished();
        }

        Candidate s = snapshot;
        if (debugEnabled && s != null) {
            LOG.debug( stringTable[12] + s.getId());
        }
    }


    public void shutdown() {
        if ( debugEnabled ) {
            LOG.debug(String.format(stringTable[22], this ) ) ;
        }
        // `closed` is set before the queue is cleared so that concurrent submit calls return early
        // instead of refilling the queue.
        closed = true;
        if ( null != activeTask ) {
            activeTask.markFinished();
        }
        pending.clear();
        cancelTask();
    }


    // Keys the graph by the root element's text joined to its line number, and passes the element
    // count and the time since construction to the snapshot. The last argument to `addCallGraph`
    // is always true here.
    void reportGraph(CallGraph graph) {
        if ( debugEnabled ) {
            LOG.debug(String.format(stringTable[6], this ) ) ;
        }
        final CallElement rootElement = graph.getRoot();
        final String aligned = rootElement.toString() + stringTable[5] +
                rootElement.getLineNumber() + "";
        final int totalChildren = graph.getTotalElementCount();
        final long duration = TimeUtil.now() - startTime;
        snapshot.addCallGraph(aligned, totalChildren, duration, graph, true) ;
    }



    /**
     * Stops the scheduled periodic stack sampling task
     */
    void cancelTask () {
        if (debugEnabled) {
            LOG.debug( String.format( stringTable[0], this ) ) ;
        }
        // The future is nulled after cancelling, which makes `isRunning` report true from then on.
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
        if ( activeTask != null ) {
            scheduler.remove( activeTask );
        }
        releaseTask();
    }

    // Detaches and forgets the task, then drops the strong snapshot reference; `processGraph`
    // still reaches the candidate through `snapshotRef`.
    private void releaseTask () {
        if (activeTask != null) {
            if (debugEnabled) {
                LOG.debug(String.format( stringTable[21], this, activeTask ) ) ;
            }
            activeTask.detach();
            activeTask = null;
        }
        snapshot = null;
    }

    /**
     * Marks truncation and excluded packages on the graph and passes it to the snapshot.
     */
    void processGraph(CallGraph graph) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format( stringTable[4], toString() )) ;
        }

        // A graph already marked truncated keeps its own state and message; otherwise it is marked
        // truncated exactly when any drop was recorded.
        if (!graph.isDataTruncated()) {
            boolean dropped = dropCounter.get() > 0 ;
            graph.setDataTruncated( dropped );
            if ( dropped ) {
                graph.setDataTruncationMessage( truncationMessage );
            }
        }

        if ( !excludedPackages.isEmpty() ) {
            graph.setExcludedPackages(StringUtils.join(excludedPackages)) ;
        }

        if (debugEnabled) {
            LOG.debug(stringTable[1] + graph.getTotalElementCount()
                    + stringTable[2] + (TimeUtil.now() - startTime) + stringTable[3]);
        }

        // Prefers the strong reference and falls back to the weak one once `releaseTask` has run;
        // if both are gone, the graph is silently discarded.
        Candidate snapshot = this.snapshot ;
        if ( null == snapshot ) {
            snapshot = snapshotRef.get();
        }
        if (snapshot != null) {
            snapshot.onCallGraph(graph) ;
        }
    }

    // Every call type other than POJO and POCO counts as tracked, and `shouldRecordCall` keeps a
    // tracked call regardless of frame filters.
    private boolean isCallTypeTracked( final CallType type) {
        return type != CallType.POJO && type != CallType.POCO;
    }

    // Returns true when the frame should be hidden. Class and method inclusion are checked first,
    // so an included class inside an excluded package is kept and its package is not added to
    // `excludedPackages`. Otherwise an excluded-package frame is hidden and its package is
    // recorded, and any remaining frame is hidden only if its class name starts with a fixed
    // prefix.
    private boolean isTrackedFrame( final StackTraceElement element) {
        final String klass = element.getClassName() ;
        if( settings.isIncludedClass(klass)) {
            return false;
        }

        final String method = element.getMethodName() ;
        if( settings.isIncludedMethod(klass, method)) {
            return false;
        }

        if( settings.isExcludedPackageClass(klass)) {
            final String pkg = StringUtils.collapse(klass) ;
            excludedPackages.add(pkg);
            return true;
        }

        return klass.startsWith(stringTable[11]);
    }

    /**
     * @return true - if frame should be excluded.
     */
    private boolean isExcludedFrame( final StackTraceElement element, final FrameSet<StackTraceElement> frames, final int frameCount) {
        // Always false while the service-wide `frameExclusionEnabled` switch is off, so the
        // settings are then never consulted.
        return SnapshotService3.frameExclusionEnabled && settings.isExcludedFrame(
                element.getClassName(), frames, frameCount);
    }

    /**
     * @return true if the call should be represented
     */
    boolean shouldRecordCall( final ResolvedCall resolvedCall, final StackTraceElement element, final FrameSet<StackTraceElement> frames, final int frameCount) {
        // `&&` binds tighter than `||`, so this reads as tracked || (!excluded && !hidden). A POJO
        // call is kept only if it passes both frame filters; a tracked call type is kept even
        // inside an excluded package.
        return isCallTypeTracked(resolvedCall.getCallType())
                || !isExcludedFrame(element, frames, frameCount)
                && !isTrackedFrame(element);
    }

    ResolvedCall resolveCall(StackTraceElement frame) {
        return resolver.resolve(
                frame.getClassName(), frame.getMethodName(), frame.getFileName(), collectLocals, collectArguments);
    }

    private void recordDroppedSample() {
        // Short-circuit keeps the counter at 1 and logs only on the first drop, because later
        // calls see a nonzero count and skip the increment. The service-wide metric, if one is
        // available, is incremented on every drop.
        if ( 0 == dropCounter.get() && 1 == dropCounter.incrementAndGet()) {
            LOG.debug(stringTable[26]);
        }

        SnapshotMetrics info = SnapshotService3.getInfoProvider();
        if ( info != null) {
            info.incrementDroppedCallstackSamples();
        }
    }

    boolean isRunning () {
        // Without a scheduled future, the sampler counts as running, both before `start` and after
        // `cancelTask`.
        return scheduledFuture != null ? scheduledFuture.isActive() : true;
    }

    boolean isClosed () {
        return closed;
    }

    public boolean isRecording () {
        return true;
    }

    // Appends the task description when a task exists. A task without a future gets an extra
    // marker, plus a further marker while `shuttingDown` is set, and with no task at all only that
    // further marker is appended.
    public String describeState () {
        final StringBuilder builder = new StringBuilder(toString());
        if ( activeTask != null ) {
            builder.append(stringTable[25]).append(activeTask.toString());
            if ( scheduledFuture == null ){
                builder.append(stringTable[23]);
                if ( CallStackFlags.shuttingDown ) {
                    builder.append(stringTable[24]);
                }
            }
        } else {
            builder.append(stringTable[24]);
        }

        return builder.toString();
    }

    @Override
    public String toString () {
        return String.format(stringTable[19], super.toString(), snapshot != null ? snapshot.toString() : stringTable[20]);
    }

    // Flips only a one-character input with 71; longer inputs are returned as their characters
    // unchanged.
    private static char[] toXorChars( String raw ) {
        char[] chars = raw.toCharArray();
        if(chars.length == 1){ chars[0] ^= 71; }
        return chars;
    }
    // XORs each character in place with a key picked by its position modulo 5, cycling 1, 72, 62,
    // 25, 71, and returns the interned result.
    private static java.lang.String decodeStrings( final char[] charData ){
        for(int i=0,len=charData.length;i<len;i++){
          charData[i] = (char) (charData[i] ^ (i%5==0?1:(i%5==1?72:(i%5==2?62:(i%5==3?25:71)))));
        }
        return new java.lang.String(charData).intern();
    }
    // Built once at class initialisation and read by index for log messages, dump file name parts
    // and state descriptions.
    private static final String[] stringTable = {
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
            decodeStrings( toXorChars( "" ) ),
    };

    /**
     * Keeps count of the samples that a sampling task took and dropped.
     */
    public interface QualityTracker {

        /**
         * Reasons passed to `recordDrop` when a tracker counts a dropped snapshot.
         */
        enum SnapshotDropReason {
            CALLGRAPH_GEN_LIMIT,
            SNAPSHOT_COUNT_TRACKER_LIMIT,
            SNAPSHOT_STOPPED
        }

        void recordDrop(SnapshotDropReason reason);

        void recordSuccess();

        /**
         * Takes an interval value together with whether a session was active at that point.
         */
        void recordInterval(long interval, boolean sessionActive);

        void recordActivation();

        void recordDeactivation();

        boolean hasIssues();
    }
}
