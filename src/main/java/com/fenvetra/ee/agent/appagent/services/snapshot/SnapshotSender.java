/*
 * Turns finished request Candidates into RequestSegmentData, buffers them with process snapshots
 * in two bounded queues, and sends them to the controller in one PUT per run. trackRequest and
 * submit call buildSegment, which returns null when the transaction context or business
 * transaction id is missing, or when the segment is deferred into segmentSource. Built segments
 * are then offered to segmentQueue. Each run drains the deferred store and both queues, calls
 * sendBatch, then reportExitCalls. Estimated sizes of deep-dive segments and process snapshots
 * accumulate in two byte counters until resetCounters, and isSegmentBufferFull uses the segment
 * counter to refuse new tracking.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.appagent.kernel.config.RequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.RequestFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotElement;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ArgumentCleaner;
import com.fenvetra.ee.agent.commonservices.ClockService;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.ServiceEndPointSet;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.rest.controller.request.PutRequest;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.ControllerContext;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SnapshotSender implements JavaSpecificHook {
    /**
     * Logger name is built at class load from decodeString(toXorChars(...)).
     */
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    /**
     * Passed to removeExitCall when invalid exit calls are dropped.
     */
    private final LoggerAdapter logWrapper = new LoggerAdapter(logger);

    /**
     * Caps how many consecutive null controller responses produce a warning; the failure count
     * itself keeps growing past it.
     */
    private static final int MAX_FAILED_ATTEMPTS = 5;
    /**
     * Offers beyond this many waiting segments fail at once rather than block.
     */
    private static final int SEGMENT_QUEUE_CAPACITY = 500;
    /**
     * Offers beyond this many waiting process snapshots fail at once rather than block.
     */
    private static final int PROCESS_QUEUE_CAPACITY = 100;
    /**
     * Looked up by position throughout the class, and the trailing comments give each index, so
     * reordering entries changes which text each log call prints.
     */
    private static final String[] messages = new String[]{decodeString(toXorChars("")) /*0*/, decodeString(toXorChars("")) /*1*/, decodeString(toXorChars("")) /*2*/, decodeString(toXorChars("")) /*3*/, decodeString(toXorChars("")) /*4*/, decodeString(toXorChars("")) /*5*/, decodeString(toXorChars("")) /*6*/, decodeString(toXorChars("")) /*7*/, decodeString(toXorChars("")) /*8*/, decodeString(toXorChars("")) /*9*/, decodeString(toXorChars("")) /*10*/, decodeString(toXorChars("")) /*11*/, decodeString(toXorChars("")) /*12*/, decodeString(toXorChars("")) /*13*/, decodeString(toXorChars("")) /*14*/, decodeString(toXorChars("")) /*15*/, decodeString(toXorChars("")) /*16*/, decodeString(toXorChars("")) /*17*/, decodeString(toXorChars("")) /*18*/, decodeString(toXorChars("")) /*19*/, decodeString(toXorChars("")) /*20*/, decodeString(toXorChars("")) /*21*/, decodeString(toXorChars("")) /*22*/, decodeString(toXorChars("")) /*23*/, decodeString(toXorChars("")) /*24*/, decodeString(toXorChars("")) /*25*/, decodeString(toXorChars("")) /*26*/, decodeString(toXorChars("")) /*27*/, decodeString(toXorChars("")) /*28*/, decodeString(toXorChars("")) /*29*/, decodeString(toXorChars("")) /*30*/, decodeString(toXorChars("")) /*31*/, decodeString(toXorChars("")) /*32*/, decodeString(toXorChars("")) /*33*/, decodeString(toXorChars("")) /*34*/, decodeString(toXorChars("")) /*35*/, decodeString(toXorChars("")) /*36*/, decodeString(toXorChars(""))};/*37*/

    /**
     * Shared zero-length array set on segments whose candidate has no exit calls, so those
     * segments never carry null.
     */
    private final static SnapshotExitCall[] EMPTY_EXIT_CALLS = new SnapshotExitCall[0];

    private final IConfigurationChannel configChannel;
    private final RequestSnapshotRecorder debugDumper;
    /**
     * Running estimate of deep-dive segment bytes; it only grows through consumeSegmentBytes until
     * resetCounters sets it back to zero.
     */
    private final Counter segmentBytes = new CounterState(0);
    /**
     * Holds segments deferred by buildSegment; run takes them at the start of every cycle.
     */
    private final DeferredSegmentStore segmentSource;
    private final BlockingQueue<RequestSegmentData> segmentQueue = new ArrayBlockingQueue<RequestSegmentData>(SEGMENT_QUEUE_CAPACITY);
    private final Counter processBytes = new CounterState(0);
    private final BlockingQueue<ProcessSnapshotData> processQueue = new ArrayBlockingQueue<ProcessSnapshotData>(PROCESS_QUEUE_CAPACITY);
    private final RequestFactory controllerConnector;
    private final SegmentFilter samplingFilter;
    /**
     * Volatile, so a value written by setAcceptingSegments on one thread is seen by the thread
     * running run.
     */
    private volatile boolean acceptingSegments = true;
    private final TransactionMonitor monitor;

    /**
     * Consecutive null responses from the controller; only sendBatch reads or writes it.
     */
    private int failureCount = 0;

    /**
     * Constructs a new snapshot sender.
     */
    public SnapshotSender(IConfigurationChannel configChannel, RequestSnapshotRecorder debugDumper,
                          RequestFactory controllerConnector, SegmentFilter samplingFilter, DeferredSegmentStore segmentSource,
                          TransactionMonitor monitor) {
        this.configChannel = configChannel;
        this.debugDumper = debugDumper;
        this.controllerConnector = controllerConnector;
        this.samplingFilter = samplingFilter;
        this.segmentSource = segmentSource;
        this.monitor = monitor;

    }

    /**
     * Tracks the performance of the specified {@link Candidate Request}.
     *
     * @param candidate
     * @return true if the job is successfully queued for processing, false otherwise
     */

    public boolean trackRequest(Candidate candidate) {

        // Built only under debug so the concatenation costs nothing otherwise.
        if (logger.isDebugEnabled()) {
            logger.debug(messages[10] + candidate.getDeepDivePolicy() + messages[4] + messages[3] + candidate.getRequestName() + messages[4] + messages[5] + candidate.getRequestId() + ""
            );
        }
        // Checks run in order: an already processed candidate is refused before the buffer limit
        // is consulted, and both before any segment is built.
        if (candidate.isProcessed()) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[1] + candidate);
            }
            return false;
        } else if (isSegmentBufferFull()) {
            logger.info(messages[7] +
                    SnapshotService3.segmentBufferLimitKb
                    + messages[2]
                    + messages[8]
            );
            return false;
        } else {
            try {
                // Null means no context, no positive business transaction id, or deferral; none of
                // these is queued here.
                final RequestSegmentData segmentData = buildSegment(candidate, samplingFilter);
                if (segmentData == null) {
                    return false;
                }
                // Non-blocking offer; it fails once the segment queue holds its capacity of
                // entries.
                boolean queued = segmentQueue.offer(segmentData);
                if (!queued) {
                    logger.warn(
                            messages[9]
                    );
                }
                // The debug event fires even when the offer failed, so listeners can see segments
                // that were never queued.
                sendDebugEvent(segmentData, monitor);
                return queued;
            } catch (Throwable t) {
                logger.error(messages[6], t);
                return false;
            }
        }
    }

    /**
     * Same offer as offerSegment, but a full queue is logged instead of reported to the caller.
     */
    public void queueSegment(RequestSegmentData segmentData) {
        if (!segmentQueue.offer(segmentData)) {
            logger.warn(
                    messages[31]);
        }
    }

    public void queueProcessSnapshot(ProcessSnapshotData processSnapshotData) {
        try {
            // Despite its name this only adds the snapshot's estimated size to processBytes; an
            // IOException there is logged and the snapshot is still queued below.
            sendProcessSnapshot(processSnapshotData);

        } catch (IOException e) {
            logger.error(messages[19], e);
        }

        // Fails once the process queue holds its capacity of entries.
        if (!processQueue.offer(processSnapshotData)) {
            logger.warn(messages[20]
            );
        }
    }

    /**
     * Drops waiting data without sending it; the byte counters are left as they are.
     */
    public void clearQueues() {
        segmentQueue.clear();
        processQueue.clear();
    }


    /**
     * Lets isSegmentBufferFull report false again after the counters have reached the limit.
     */
    public void resetCounters() {
        segmentBytes.set(0);
        processBytes.set(0);
    }


    public void run() {
        // Read once so one cycle logs consistently.
        boolean debug = logger.isDebugEnabled();

        try {
            // When the channel is not ready or the agent is disabled, nothing is drained and
            // queued data waits for a later run.
            if (this.configChannel.isInitializedAndAgentEnabled()) {
                // Send any jobs which are currently queued up for transmission
                List<RequestSegmentData> segmentDataCollection = new ArrayList<RequestSegmentData>();
                // Deferred segments are taken before the queued ones, so they come first in the
                // batch.
                segmentDataCollection.addAll(segmentSource.takeSegments());
                // drainTo moves every entry present now, freeing room for new offers while this
                // batch is sent.
                segmentQueue.drainTo(segmentDataCollection);
                List<ProcessSnapshotData> processQueueCollection = new ArrayList<ProcessSnapshotData>();
                processQueue.drainTo(processQueueCollection);
                if (!segmentDataCollection.isEmpty() || !processQueueCollection.isEmpty()) {
                    // When segments are not accepted, the drained data is only held in these local
                    // lists and is lost when run returns.
                    if (!acceptingSegments) {
                        if (debug) {
                            logger.debug(messages[26]);

                        }
                    } else {
                        // sendBatch catches its own exceptions, so reportExitCalls still runs
                        // after a failed send.
                        sendBatch(segmentDataCollection, processQueueCollection, controllerConnector);

                        // Exit-call reporting and the size debug lines happen only when segments
                        // were sent; a batch of process snapshots alone skips them.
                        if (!segmentDataCollection.isEmpty()) {
                            reportExitCalls(segmentDataCollection);

                            if (debug) {
                                logger.debug(messages[30] + segmentDataCollection.size() + messages[28] + segmentBytes + messages[27]);
                                logger.debug(messages[30] + processQueueCollection.size() + messages[29] + processBytes + messages[27]);
                            }
                        }

                    }

                }
            }

        } catch (Throwable e) {
            // Catching Throwable keeps an error in one cycle from escaping run.
            logger.warn(messages[25], e);

        }
    }

    private void sendBatch(List<RequestSegmentData> segmentDataCollection, List<ProcessSnapshotData> processQueueCollection, RequestFactory connector) {
        try {
            // A fresh adapter per batch, passed to both request factories.
            LoggerAdapter wrapper = new LoggerAdapter(logger);
            PutRequest headerRequest =
                    connector.createHeaderRequest(
                            this.configChannel.getControllerHost(), this.configChannel.getControllerPort(), this.configChannel.getMachineID(), wrapper);

            // The header carries the controller host, port, machine id and node id string; both
            // lists are attached before the context is created.
            headerRequest.setNodeIdString(configChannel.getNodeIDString());

            headerRequest.setSegments(segmentDataCollection);
            headerRequest.setProcessSnapshots(processQueueCollection);
            logSegments(segmentDataCollection);

            ControllerContext ctx = headerRequest.createContext();
            // An invalid or failed context ends the send without touching failureCount.
            if (ctx.isInvalid() || ctx.hasFailed()) {
                logger.error(messages[15] + ctx.getError());
                return;
            }
            try {
                PutRequest response = connector.createPutRequest(ctx, wrapper);

                if (response != null) {
                    // Any non-null response resets the failure streak, even one that was not
                    // accepted.
                    failureCount = 0;
                    // Log response specific debug messages
                    if (response.isLoggingEnabled()) {
                        RequestLogger.logRequestPair(messages[18], headerRequest, response);
                    }
                    if (!response.isAccepted()) {
                        logger.warn(messages[17] + response.getStatus());
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug(messages[12] + response.getStatus());
                    }

                } else {
                    // The post-increment compares the old value: failures with counts 0 through 4
                    // warn, so five in a row are logged and later ones stay silent until a
                    // non-null response resets the count.
                    if (failureCount++ < MAX_FAILED_ATTEMPTS) {
                        logger.warn(messages[14]);
                    }
                }
            } catch (RestException e) {
                // A RestException is logged but does not count toward failureCount.
                logger.error(messages[16] + e);
            }
        } catch (Exception e) {
            logger.warn(messages[13], e);
        }
    }

    private void reportExitCalls(List<RequestSegmentData> segmentData) {
        // Layout is a header then a GUID and exit-call array per segment: three segments give 1 +
        // 3 * 2 = 7 slots.
        int length = (segmentData.size() * 2) + 1;
        Object[] callsPaths = new Object[length];
        callsPaths[0] = messages[11];

        int i = 1;
        boolean hasExitCalls = false;
        for (RequestSegmentData data : segmentData) {
            callsPaths[i++] = data.getRequestGUID();
            callsPaths[i++] = data.getSnapshotExitCalls();
            if (data.getSnapshotExitCalls() != null && data.getSnapshotExitCalls().length > 0) {
                hasExitCalls = true;
            }
        }

        // The array goes to ArgumentCleaner only when at least one segment has a non-empty
        // exit-call array.
        if (hasExitCalls) {
            ArgumentCleaner.clean(callsPaths);
        }
    }


    public boolean offerSegment(RequestSegmentData segment) {
        return segmentQueue.offer(segment);
    }

    public int getSegmentBytes() {
        return segmentBytes.get();
    }

    public int consumeSegmentBytes(int expected) {
        // Adds the estimate to the running segment total that isSegmentBufferFull reads.
        return segmentBytes.add(expected);
    }

    public int consumeProcessBytes(int expected) {
        // Adds the estimate to the running process total; isSegmentBufferFull does not read it.
        return processBytes.add(expected);
    }


    public boolean submit(Candidate candidate) {
        // Plain alias of trackRequest.
        return trackRequest(candidate);
    }

    public RequestSegmentData buildSegment(Candidate candidate, SegmentFilter policy) throws IOException {
        long btId = candidate.getBusinessTransactionId();
        TransactionContext2 txData = candidate.getTransactionContext();
        // The missing-context check comes before the id check: it is logged at debug in dev mode
        // and at warn otherwise, while a non-positive id returns null silently.
        if (null == txData) {
            if (AgentKernel.getInstance().isDevMode()) {
                logger.debug(messages[24]);
            } else {
                logger.warn(messages[24]);
            }
            return null;
        }

        if (btId <= 0) {
            return null;
        }

        RequestSegmentData headerInfo = new RequestSegmentData();

        ServiceEndPointSet serviceEndPointsData = txData.getServiceEndPoints();
        if (null != serviceEndPointsData && serviceEndPointsData.size() > 0) {
            headerInfo.setServiceEndPointIds(serviceEndPointsData.toIdArray());
        }

        // Tags the segment with this node's id from the configuration channel.
        headerInfo.setApplicationComponentNodeId(configChannel.getNodeID());    // identify yourself

        headerInfo.setBusinessTransactionId(btId);
        // Fills timing, exit calls, deep-dive data and request data before the deferral decision,
        // so a deferred segment is already complete.
        fillSegmentTiming(headerInfo, candidate, this.configChannel.getSkewHandler());

        // Checked only when assertions are enabled.
        assert txData.getTransaction().getId() == btId;

        RequestUserExperience userExperience = txData.getUserExperience();
        headerInfo.setUserExperience(EnumUtils.enumNameCopy(userExperience, userExperience));

        // shouldDefer is always evaluated, but in dev mode its answer is ignored and the segment
        // is never deferred.
        if (policy.shouldDefer(headerInfo, txData, monitor) && !AgentKernel.getInstance().isDevMode()) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[22] + headerInfo.getRequestGUID()
                        + messages[23]);
            }
            // Stored with the request key and name; returning null keeps trackRequest from queuing
            // it as well.
            segmentSource.defer(headerInfo, txData.getRequestKey(), candidate.getRequestName());
            return null;
        }
        // Only non-deferred segments get the summary here.
        appendLogSummary(headerInfo, candidate.getRequestName());

        if (logger.isDebugEnabled()) {
            // Recording runs only when debug logging is on.
            debugDumper.record(headerInfo, true);
        }

        return headerInfo;
    }

    private void fillSegmentTiming(RequestSegmentData segmentData, Candidate candidate, ClockService skewHandler) throws IOException {
        segmentData.setTimeTakenInMilliSecs(candidate.getTimeTakenMs());
        segmentData.setSnapshotExitSequence(candidate.getSnapshotExitSequence());

        if (candidate.getLogMessageCount() > 0) {
            segmentData.setLogMessages(candidate.getLogMessages());
        }

        // The start time is shifted by the controller channel's clock service before it is stored.
        segmentData.setServerStartTime(skewHandler.adjustTime(candidate.getStartTime()));
        setCallChainFrom(segmentData, candidate.getCallChain());
        // Exit calls are filled before fillSnapshotData, so the size estimate there includes them.
        fillExitCalls(segmentData, candidate.getExitCallData());
        fillSnapshotData(segmentData, candidate);
        // The candidate's truncation flag only adds messages[0] when fillExitCalls has not already
        // marked the segment truncated, so the ExitCallData message takes priority.
        if (candidate.isExitCallsTruncated() && !segmentData.isExitCallsDataTruncated()) {
            segmentData.setExitCallsDataTruncated(true);
            segmentData.setExitCallsDataTruncationMessage(messages[0]);
        }
        segmentData.setTransactionProperties(NameValuePair.convertMap(candidate.getTransactionProperties()));
        fillRequestData(segmentData, candidate);
        // Each TransactionData writes its own fields into the segment after the request data.
        for (TransactionData transactionData : candidate.getSnapshotData().getTransactionData()) {
            transactionData.fillSegment(segmentData);
        }
        segmentData.setEndToEndLatency(candidate.getEndToEndLatency());
        segmentData.setEndToEndUserExperience(candidate.getEndToEndUserExperience());
    }

    /**
     * Populates the candidate's SnapshotData from its context and business transaction, then lets
     * each element write into the segment.
     */
    static void fillRequestData(RequestSegmentData segmentData, Candidate candidate) {
        SnapshotData snapshotData = candidate.getSnapshotData();
        SnapshotCollector.populateSnapshot(candidate.getTransactionContext(), null, candidate.getBusinessTransaction(), snapshotData);
        for (SnapshotElement element : snapshotData.getElements()) {
            element.fillSegment(segmentData);
        }
    }


    /**
     * Keeps valid calls in their original order and detaches invalid ones from their call element:
     * [A valid, B invalid, C valid] becomes [A, C], with B removed from its element when it has
     * one.
     */
    private SnapshotExitCall[] filterValidExitCalls(SnapshotExitCall[] exitCalls) {

        List<SnapshotExitCall> exitCallsToSend = new ArrayList<SnapshotExitCall>(exitCalls.length);

        for (int i = 0; i < exitCalls.length; i++) {
            SnapshotExitCall snapshotExitCall = exitCalls[i];
            if (snapshotExitCall.isValid()) {
                exitCallsToSend.add(snapshotExitCall);
            } else {
                if (snapshotExitCall.getCallElement() != null) {
                    snapshotExitCall.getCallElement().removeExitCall(snapshotExitCall, logWrapper);
                }
            }
        }
        return exitCallsToSend.toArray(new SnapshotExitCall[exitCallsToSend.size()]);
    }

    private void setCallChainFrom(RequestSegmentData headerInfo, List<ComponentEntry> callChain) {
        // An empty chain marks the segment first in its chain and leaves its call chain unset.
        if (callChain.isEmpty()) {
            headerInfo.setFirstInChain(true);
            return;
        }
        headerInfo.setCallChain(ComponentEntry.toCallChain(callChain));
    }

    private void fillSnapshotData(RequestSegmentData headerInfo, Candidate candidate) throws IOException {

        CallGraph callGraph = candidate.getCallGraph();
        // Deep-dive fields and byte accounting apply only when the candidate has a call graph.
        if (null != callGraph) {

            TransactionSnapshotData snapshotData = new TransactionSnapshotData();
            snapshotData.setCallGraph(callGraph);
            headerInfo.setSnapshotData(snapshotData);
            headerInfo.setHasDeepDiveData(true);
            headerInfo.setDeepDivePolicy(candidate.getDeepDivePolicy());
            headerInfo.setDelayedDeepDive(candidate.getDelayedDeepDive());
            headerInfo.setDelayedDeepDiveOffSet(candidate.getDelayedDeepDiveOffset());

            // Estimated after the deep-dive fields are set, so they count toward the total.
            consumeSegmentBytes(SnapshotSizeEstimator.estimateSize(headerInfo));

            // Going over the limit only logs; the segment is still returned and queued by the
            // caller.
            if (isSegmentBufferFull()) {
                logger.info(messages[7] +
                        SnapshotService3.segmentBufferLimitKb
                        + messages[21]);
            }

            headerInfo.setDiagnosticSessionGUID(candidate.getDiagnosticSessionGUID());
        }

        // Runs for every segment, with or without a call graph.
        AgentKernelLoader.getKernel().decorateSegment(headerInfo, candidate);
    }

    private void sendProcessSnapshot(ProcessSnapshotData headerInfo) throws IOException {
        // getSnapshotData must return non-null here.
        CallGraph callGraph = headerInfo.getSnapshotData().getCallGraph();
        if (null != callGraph) {
            consumeProcessBytes(SnapshotSizeEstimator.estimateSize(headerInfo));

            // Logs while the segment buffer is over its limit; the snapshot is queued regardless.
            if (isSegmentBufferFull()) {
                logger.info(messages[35] +
                        SnapshotService3.processBufferLimitKb
                        + messages[21]);
            }
        }
    }


    private void fillExitCalls(RequestSegmentData segmentData, ExitCallData policy) {
        SnapshotExitCall[] exitCalls = policy.getExitCalls();
        // The ExitCallData truncation flag and message overwrite whatever the segment held before.
        segmentData.setSnapshotExitCalls(exitCalls == null ? EMPTY_EXIT_CALLS : filterValidExitCalls(exitCalls));
        segmentData.setExitCallsDataTruncated(policy.isTruncated());
        segmentData.setExitCallsDataTruncationMessage(policy.getTruncationMessage());
    }

    public boolean isSegmentBufferFull() {

        // The limit is read on every call and converted from KB; with 512 it is 524288 bytes, and
        // exactly that many bytes is not yet full.
        return segmentBytes.get() > (SnapshotService3.segmentBufferLimitKb * 1024);
    }

    public void setAcceptingSegments(boolean acceptingSegments) {
        this.acceptingSegments = acceptingSegments;
    }


    private void logSegments(List<RequestSegmentData> segmentDataCollection) {
        // Prints every segment's toString only under debug.
        if (logger.isDebugEnabled()) {
            for (RequestSegmentData segmentData : segmentDataCollection) {
                logger.debug(segmentData.toString());

            }
        }
    }


    /**
     * Both the builder's initial capacity and the cutoff for appended log text.
     */
    private static final int LOG_TRUNCATE_MAX_LENGTH = 256;

    /**
     * Sets the default summary if the segment has none and appends the segment's
     * log messages to the summary.
     *
     * @param segmentData
     * @param defaultSummary
     */
    public static void appendLogSummary(RequestSegmentData segmentData, String defaultSummary)
    {
        // An empty summary is replaced by the default before log text is appended.
        if (StringUtils.isEmpty(segmentData.getSummary())) {
            segmentData.setSummary(defaultSummary);
        }
        //append transaction log messages to the summary
        NameValuePair[] logMessages = segmentData.getLogMessages();
        if (logMessages != null) {
            StringBuilder logBuilder = new StringBuilder(LOG_TRUNCATE_MAX_LENGTH);
            for (NameValuePair message : logMessages) {
                logBuilder.append(message.getValue());
                // The check follows each append, so the text can pass the cutoff: messages of 200
                // and 100 characters reach 300, get the marker, and stop the loop.
                if (logBuilder.length() > LOG_TRUNCATE_MAX_LENGTH) {
                    logBuilder.append(messages[36]);
                    break;
                }
            }
            StringBuilder summaryBuilder = new StringBuilder(300);
            String summary = segmentData.getSummary();
            if (summary != null) {
                summary = summary.trim();
            }
            String logSummary = logBuilder.toString().trim();
            summaryBuilder.append(summary);
            if (!StringUtils.isEmpty(summary)) {
                // The separator goes in only when both the trimmed summary and the trimmed log
                // text are non-empty.
                if(logSummary.length() > 0) summaryBuilder.append(messages[37]);
            }
            // The untrimmed log text is appended; the trimmed copy is used only for the length
            // check.
            summaryBuilder.append(logBuilder.toString());
            segmentData.setSummary(summaryBuilder.toString());
        }
    }

    public void sendDebugEvent(RequestSegmentData segmentData, TransactionMonitor monitor) {
        // Does nothing unless snapshot listeners are registered.
        if (AgentDebugEventSender.hasSnapshotListeners) {
            try {
                BusinessTransaction2 bt = monitor
                        .findBusinessTransaction(Long.valueOf(segmentData.getBusinessTransactionId()));
                // Fallback carrying only the id, used when the monitor has no matching business
                // transaction.
                BusinessTransaction btData = new BusinessTransaction();
                btData.setId(segmentData.getBusinessTransactionId());
                AgentDebugEventSender.getInstance().onEvent(
                        new AgentDebugSnapshotEvent(messages[33], segmentData, segmentData.isFirstInChain()
                                ? messages[34]
                                : messages[32],
                                segmentData.getRequestGUID(), segmentData.getDiagnosticSessionGUID(),
                                bt != null ? bt.toBusinessTransaction() : btData, segmentData
                                .getDeepDivePolicy()));
            } catch (Throwable e) {
                // Any failure is logged so a debug listener cannot break tracking.
                logger.error(e.toString(), e);
            }
        }
    }

    public JavaSpecificHook createSnapshotTask() {
        // Each call returns a new task bound to this sender.
        return new SnapshotSendTask(this);
    }

    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        // Only a one-character input is altered; longer input comes back as its character array
        // unchanged.
        if (chars.length == 1) chars[0] ^= 17;
        return chars;
    }

    /**
     * XORs each character in place with a key that cycles every five positions and returns the
     * interned string.
     */
    private static String decodeString(char[] chars) {
        int len = chars.length;
        for (int idx = 0; len > idx; idx++) {
            switch (idx % 5) {
                case 0:
                    chars[idx] ^= 41;
                    break;
                case 1:
                    chars[idx] ^= 58;
                    break;
                case 2:
                    chars[idx] ^= 93;
                    break;
                case 3:
                    chars[idx] ^= 74;
                    break;
                default:
                    chars[idx] ^= 17;
            }
        }
        return new String(chars).intern();
    }
}
