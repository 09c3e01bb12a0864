/*
 * Bridges PHP agent processes to the transaction monitor by turning their protobuf messages into
 * business transactions, metrics, snapshots, errors and memory-tracking entries. A request
 * normally arrives twice. processBTInfoRequest resolves the business transaction and decides
 * whether a snapshot is wanted, keeping that decision in a BtInfoContext cached under the request
 * ID. processBTDetails later looks the context up by request ID, checks the message ID against it,
 * then records metrics, snapshot, errors and information-point data. Both paths build a throwaway
 * TransactionContext2 through getCTC, which becomes the monitor's current context and is released
 * through resetCTC in a finally block, and both lock on the canonical string from getRequestIDLock
 * so work for one request ID does not interleave. The kernel drives the lifecycle:
 * setServiceContext publishes the singleton, configure starts the ZMQ proxy and registers the
 * property listener, and start registers the config handler.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;
import appdynamics.pb.EPType;
import appdynamics.pb.Instrumentation;
import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.matchrule.BackendIdUtil;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.MemoryMonitorState;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService2;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CacheEntryInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTContextRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ConfigurableEntryPointDemarcator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TimeTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsRecorder2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.CachedErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedErrorWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPoint;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.agent.util.LongKeyMap;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotDataSummary;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.collections.ElementQueue;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AgentProxyService implements ProxyCallbacks,ServicePropertyListener{

    /**
     * Lookup table of 61 strings filled once by the static initializer and read by fixed index for
     * log fragments and names. Index 3 is both the service name returned by getName and the
     * service key for the property listener, index 39 is the only property servicePropertyChanged
     * reacts to, index 4 keys the config data listener, and index 43 names the catch-all
     * transaction used when the BT limit is reached.
     */
    private final static String[] decodedStrings = new String[61];

    static {
        // j starts at -1 so the first ++j writes slot 0, and the 61 assignments below fill slots 0
        // to 60 exactly; one more entry without enlarging the array would throw during class
        // initialization and leave the class unusable.
        int i = -1;
        String[] table = decodedStrings; int j = i;
    /*            0 */table[++j] = xorDecode(toXorChars(""));
    /*            1 */table[++j] = xorDecode(toXorChars(""));
    /*            2 */table[++j] = xorDecode(toXorChars(""));
    /*            3 */table[++j] = xorDecode(toXorChars(""));
    /*            4 */table[++j] = xorDecode(toXorChars(""));
    /*            5 */table[++j] = xorDecode(toXorChars(""));
    /*            6 */table[++j] = xorDecode(toXorChars(""));
    /*            7 */table[++j] = xorDecode(toXorChars(""));
    /*            8 */table[++j] = xorDecode(toXorChars(""));
    /*            9 */table[++j] = xorDecode(toXorChars(""));
    /*           10 */table[++j] = xorDecode(toXorChars(""));
    /*           11 */table[++j] = xorDecode(toXorChars(""));
    /*           12 */table[++j] = xorDecode(toXorChars(""));
    /*           13 */table[++j] = xorDecode(toXorChars(""));
    /*           14 */table[++j] = xorDecode(toXorChars(""));
    /*           15 */table[++j] = xorDecode(toXorChars(""));
    /*           16 */table[++j] = xorDecode(toXorChars(""));
    /*           17 */table[++j] = xorDecode(toXorChars(""));
    /*           18 */table[++j] = xorDecode(toXorChars(""));
    /*           19 */table[++j] = xorDecode(toXorChars(""));
    /*           20 */table[++j] = xorDecode(toXorChars(""));
    /*           21 */table[++j] = xorDecode(toXorChars(""));
    /*           22 */table[++j] = xorDecode(toXorChars(""));
    /*           23 */table[++j] = xorDecode(toXorChars(""));
    /*           24 */table[++j] = xorDecode(toXorChars(""));
    /*           25 */table[++j] = xorDecode(toXorChars(""));
    /*           26 */table[++j] = xorDecode(toXorChars(""));
    /*           27 */table[++j] = xorDecode(toXorChars(""));
    /*           28 */table[++j] = xorDecode(toXorChars(""));
    /*           29 */table[++j] = xorDecode(toXorChars(""));
    /*           30 */table[++j] = xorDecode(toXorChars(""));
    /*           31 */table[++j] = xorDecode(toXorChars(""));
    /*           32 */table[++j] = xorDecode(toXorChars(""));
    /*           33 */table[++j] = xorDecode(toXorChars(""));
    /*           34 */table[++j] = xorDecode(toXorChars(""));
    /*           35 */table[++j] = xorDecode(toXorChars(""));
    /*           36 */table[++j] = xorDecode(toXorChars(""));
    /*           37 */table[++j] = xorDecode(toXorChars(""));
    /*           38 */table[++j] = xorDecode(toXorChars(""));
    /*           39 */table[++j] = xorDecode(toXorChars(""));
    /*           40 */table[++j] = xorDecode(toXorChars(""));
    /*           41 */table[++j] = xorDecode(toXorChars(""));
    /*           42 */table[++j] = xorDecode(toXorChars(""));
    /*           43 */table[++j] = xorDecode(toXorChars(""));
    /*           44 */table[++j] = xorDecode(toXorChars(""));
    /*           45 */table[++j] = xorDecode(toXorChars(""));
    /*           46 */table[++j] = xorDecode(toXorChars(""));
    /*           47 */table[++j] = xorDecode(toXorChars(""));
    /*           48 */table[++j] = xorDecode(toXorChars(""));
    /*           49 */table[++j] = xorDecode(toXorChars(""));
    /*           50 */table[++j] = xorDecode(toXorChars(""));
    /*           51 */table[++j] = xorDecode(toXorChars(""));
    /*           52 */table[++j] = xorDecode(toXorChars(""));
    /*           53 */table[++j] = xorDecode(toXorChars(""));
    /*           54 */table[++j] = xorDecode(toXorChars(""));
    /*           55 */table[++j] = xorDecode(toXorChars(""));
    /*           56 */table[++j] = xorDecode(toXorChars(""));
    /*           57 */table[++j] = xorDecode(toXorChars(""));
    /*           58 */table[++j] = xorDecode(toXorChars(""));
    /*           59 */table[++j] = xorDecode(toXorChars(""));
    /*           60 */table[++j] = xorDecode(toXorChars(""));
    }

    /**
     * Static initializers run in text order, but this logger name goes straight through xorDecode
     * and does not depend on the table above being filled.
     */
    static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
    /**
     * Set only by setServiceContext, so getInstance returns null until the kernel has handed this
     * service its context.
     */
    private static AgentProxyService instance;
    private ServiceContext serviceContext;

    /**
     * These static fields read TransactionMonitorService when the class loads, so the transaction
     * monitor must already exist by then or class initialization fails.
     */
    private static final BTContextRegistry btRegistry = TransactionMonitorService.getTransactionMonitor().getBTRegistry();
    private static final ErrorMessageHandler loggerErrorMsgHandler = new ErrorMessageHandler();
    /**
     * Records exit-call metrics per component when a backend metric carries a read/write category;
     * it registers against the metrics registry captured at class load.
     */
    private static final ExitCallDataHolder componentExitCallMethodDataHolder = new ExitCallDataHolder(TransactionMonitorService.getTransactionMonitor().getMetricsContext().getRegistry());

    private static final TransactionMonitor txMonitor = TransactionMonitorService.getTransactionMonitor();
    /**
     * Shared string cache that getRequestIDLock uses as a registry of one canonical lock object
     * per request ID.
     */
    private static final ConcurrentStringMap<String, String> requestIDMap = BtInfoCache.getStringCache();

    /**
     * Its version stamps a context when a tagged or cross-app snapshot is requested, and
     * resetOldBTInfo later refreshes it with that stamp.
     */
    private static final RequestCounterTracker diagSessionReqCounter = (RequestCounterTracker) ErrorSettings.getDiagSessionCounter();
    /**
     * Per-BT budget: it decides whether a slow threshold goes back to the agent and whether a
     * slow-session snapshot may be taken.
     */
    private static final ErrorSettings slowRequestCounter = ErrorSettings.getSlowRequestCounter();
    /**
     * Per-BT budget that decides whether the agent is asked to send a snapshot on error and
     * whether a STATS_APP trigger may snapshot.
     */
    private static final ErrorSettings errorRequestCounter = ErrorSettings.getErrorRequestCounter();

    /**
     * One handler serves every getConfig request, receives controller config changes after start,
     * and mirrors the memory-monitoring switch.
     */
    private static final ConfigHandler configHandler = new ConfigHandler();

    public static ConfigHandler getConfigHandler() {
        return configHandler;
    }

    @Override
    public String getName() {
        return decodedStrings[3];
    }

    public static AgentProxyService getInstance() {
        return instance;
    }

    @Override
    public void setServiceContext(ServiceContext serviceContext) {
        // Publishes this object as the singleton before anything else runs, because the kernel
        // calls setServiceContext ahead of configure and start.
        instance = this;
        this.serviceContext = serviceContext;
    }

    @Override
    public void configure(ConfigData configData) throws AgentConfigException {
        // The ZMQ proxy is started from the raw configuration properties before the listener is
        // registered, so the transport exists by the time any property change arrives.
        ZmqProxyStarter.start(configData.getProperties());
        serviceContext.getServiceManager().getConfigManager().registerConfigPropertyChangeListener(decodedStrings[3], new String[]{decodedStrings[39]}, this);
    }

    @Override
    public void start() throws AgentStartException {
        // Config data changes under key 4 go to configHandler from start onward; between configure
        // and start it keeps only what it already holds.
        serviceContext.getServiceManager().getConfigManager().registerConfigDataChangeListener(decodedStrings[4], configHandler);
    }

    @Override
    public void allServicesStarted() {
        // Runs once every agent service is up, letting ProxyAgentBase flush work it held back
        // while dependencies were still starting.
        ProxyAgentBase.getInstance().flushPending();
    }

    @Override
    public void hotEnable() {
    }

    @Override
    public void hotDisable() {
    }

    @Override
    public void stop() throws AgentStopException {
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newValue) {
        // Only property 39 is acted on; newValue is read as a boolean with false as the fallback,
        // and both the global MemoryMonitorState and configHandler get the same value so the
        // monitor and the config served to PHP agents agree.
        if (decodedStrings[39].equals(propertyName)) {
            logger.debug(decodedStrings[50] + propertyName + decodedStrings[49] + newValue);
            boolean memoryOn = StringUtils.getBoolean(newValue, false);
            MemoryMonitorState.setEnabled(memoryOn);
            configHandler.setMemoryMonitoringEnabled(memoryOn);
        }
    }

    @Override
    public void processBTDetails(PHPAgentProtobufs.BTDetails btDetails) {
        // markStart is paired with one markEnd on each exit, and each early return passes its own
        // metric tag (BTDETAILS1 to BTDETAILS3) so the health monitor can tell which exit was
        // taken; exceptions are swallowed below and still reach BTDETAILS4.
        ProxyHealthMonitor.markStart();
        // Stays null until getCTC runs, so the finally block can call resetCTC safely even when
        // the method leaves before a context exists.
        TransactionContext2 btCtc = null;
        long requestID = btDetails.getBtInfoRequest().getRequestID();
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(BtDetailsFormatter.appendBtDetails(btDetails, null));
            }

            // Unlike processBTInfoRequest, this lookup creates the business transaction when it is
            // missing, so details for a request that was never decided can still be recorded.
            TransactionHolder th = getOrCreateTransaction(btDetails.getBtInfoRequest());

            // With no business transaction, nothing can be reported; the cache entry for the
            // request is still touched through getOrCreateContextById before leaving.
            if (th == null) {
                logger.warn(decodedStrings[30]);
                BtInfoCache.getOrCreateContextById(requestID);
                ProxyHealthMonitor.markEnd(ProxyHealthDataHolder.METRIC.BTDETAILS1);
                return;
            }

            long messageID = btDetails.getBtInfoRequest().getMessageID();
            BtInfoContext ctx = null;
            PHPAgentProtobufs.BTInfoResponse btInfo = null;

            PHPAgentProtobufs.BTDetails.BTInfoState btInfoState = btDetails.getBtInfoState();

            //noinspection EnumSwitchStatementWhichMissesCases
            switch (btInfoState) {
                // First details for a request: under the per-request lock, a missing context or
                // one without a stored decision is replaced by a fresh BtInfoContext, and an
                // existing one is reset so snapshot state left from an earlier exchange is
                // released before the context is marked active.
                case INITIAL_BT_START:
                    synchronized (getRequestIDLock(requestID)) {
                        ctx = BtInfoCache.getContext(requestID);
                        if (logger.isDebugEnabled()) {
                            logger.debug(decodedStrings[32] + requestID + decodedStrings[36] + messageID);
                        }

                        if (ctx == null || ctx.getBtInfo() == null) {
                            logger.warn(decodedStrings[38] + requestID + decodedStrings[33]);
                            ctx = new BtInfoContext();
                            BtInfoCache.putContext(requestID, ctx);
                            if (ProxyHealthMonitor.shortCircuit) {
	                            resetOldBTInfo(requestID, ctx);
                            }
                        } else {
	                        resetOldBTInfo(requestID, ctx);
                        }

                        // Marking the context active makes any later processBTInfoRequest for the
                        // same request ID return null instead of making a second decision.
                        ctx.setActive(true);
                    }
                    break;

                // Details sent after the agent received a decision must match it: the context and
                // its BtInfoResponse must exist and carry the same message ID. Example: stored
                // message ID 3 and details with message ID 2 are logged and dropped with tag
                // BTDETAILS3.
                case RESPONSE_RECEIVED:
                    ctx = BtInfoCache.getContext(requestID);

                    if (ctx == null || ctx.getBtInfo() == null) {
                        logger.error(decodedStrings[37] + requestID + decodedStrings[34]);
                        ProxyHealthMonitor.markEnd(ProxyHealthDataHolder.METRIC.BTDETAILS2);
                        return;
                    }

                    btInfo = ctx.getBtInfo();
                    if (btInfo.getMessageID() != messageID) {
                        logger.error(decodedStrings[29] + requestID + decodedStrings[28] + btInfo.getMessageID() + decodedStrings[31] + messageID);
                        BtInfoCache.getOrCreateContextById(requestID);
                        ProxyHealthMonitor.markEnd(ProxyHealthDataHolder.METRIC.BTDETAILS3);
                        return;
                    }

                    break;

                // For any other state no context check is made, so ctx and btInfo stay null and
                // printBTDetailsSummary falls back to its short form.
                default:
                    break;
            }


            PHPAgentProtobufs.BTInfoRequest request = btDetails.getBtInfoRequest();
            // Once details come in for a request that made a cross-app call, its outgoing backend
            // ID is removed from the correlation cache.
            if (request.hasCrossAppCorrelationBackendId()) {
                long outgoingbackendId = request.getCrossAppCorrelationBackendId();
                txMonitor.getBTRegistry().getCorrelationCache().remove(outgoingbackendId);
            }
            btCtc = getCTC(th, request);
            BusinessTransaction2 bt = th.businessTransaction;

            PHPAgentProtobufs.BTMetrics btMetrics = btDetails.getBtMetrics();
            PHPAgentProtobufs.SnapshotInfo snapshotInfo = null;

            if (btDetails.hasSnapshotInfo()) {
                snapshotInfo = btDetails.getSnapshotInfo();
            }

            // Runs before reportBTMetric so the state holder already has the request's start time
            // when reportBTMetric records the response time against it.
            setStartTime(btCtc, btMetrics, snapshotInfo);
            reportBTMetric(bt, btCtc, btMetrics);

            if (logger.isDebugEnabled()) {
                logger.debug(printBTDetailsSummary(bt, btDetails, btInfo, btCtc));
            }

            // if the snapshotInfo is defined, process it
            if (snapshotInfo != null && bt.getId() > 0) {
                processSnapshot(requestID, ctx, snapshotInfo, bt, btCtc);
            }

            // process the errorInfo
            if (btDetails.hasErrors()) {
                reportBTErrors(btDetails.getErrors());
            }

            // report information point metrics
            if (btDetails.getInfoPointMetricsCount() > 0) {
                reportInfoPointMetrics(btDetails.getInfoPointMetricsList());
            }

            // A RESPONSE_RECEIVED pass ends with the same getOrCreateContextById call that the
            // early exits use for this request ID.
            if (btInfoState == PHPAgentProtobufs.BTDetails.BTInfoState.RESPONSE_RECEIVED) {
                BtInfoCache.getOrCreateContextById(requestID);
            }

        } catch (Exception ex) {
            // Any failure is logged and swallowed so the callback never throws back into the proxy
            // transport; the finally still clears the current context.
            logger.error(decodedStrings[35], ex);
        } finally {
            resetCTC(btCtc);
        }

        ProxyHealthMonitor.markEnd(ProxyHealthDataHolder.METRIC.BTDETAILS4);
    }

    private void setStartTime(final TransactionContext2 ctc, final PHPAgentProtobufs.BTMetrics btMetrics,
                              final PHPAgentProtobufs.SnapshotInfo snapshotInfo) {
        TimeTracker st = ctc.getStateHolder();

        // The metrics timestamp wins; with ProxyHealthMonitor.shortCircuit clear, the snapshot
        // timestamp is used only when the metrics carry none.
        if (btMetrics.hasTimestamp()) {
            st.setStartTime(btMetrics.getTimestamp());
            if (! ProxyHealthMonitor.shortCircuit) {
                return;
            }
        }

        if (snapshotInfo != null) {
            st.setStartTime(snapshotInfo.getSnapshot().getTimestamp());
        }
    }

    @Override
    public void processSelfBackendReResolution(PHPAgentProtobufs.SelfReResolution reResolutionData) {
    	// Drops the backend ID the PHP agent reports for self re-resolution from the transaction
    	// monitor.
    	txMonitor.removeBackend(reResolutionData.getBackendId());
    }

    @Override
    public void processProcSnapshot(PHPAgentProtobufs.ProcessSnapshot p) {

        // Read once per call so every branch below sees the same value even if the health monitor
        // changes it meanwhile.
        boolean shortCircuit = ProxyHealthMonitor.shortCircuit;
        final ProcessSnapshotNodeRequest pdr = CallGraphRequestQueue.getCurrentRequest();

        ProcessSnapshotData procSnapshotData;
        String callGraphProcessSnapshotSummary;

        // Picks the summary label: a negative snapshot request ID means an unsolicited snapshot
        // labelled from its own timestamp in server time, otherwise the pending
        // CallGraphRequestQueue request supplies the timestamp. Example: ID -1 uses p's timestamp,
        // ID 7 with a pending request uses the request's timestamp, and ID 7 with none pending is
        // logged and dropped.
        resolveSummary:
        {
            if (p.getSnapshotRequestID() < 0) {
                long ts = txMonitor.getAgentIdentity().getSkewHandler().toServerTime(p.getTimestamp());
                callGraphProcessSnapshotSummary = decodedStrings[55] + new Date(ts);
                if (! shortCircuit) {
                    break resolveSummary;
                }
            }

            if (pdr != null) {
                long ts = txMonitor.getAgentIdentity().getSkewHandler().toServerTime(pdr.getTimestamp());
                callGraphProcessSnapshotSummary = decodedStrings[53] + new Date(ts);
                if (! shortCircuit) {
                    break resolveSummary;
                }
            }

            logger.warn(decodedStrings[51] + p.getSnapshotRequestID());
            return;
        }

        procSnapshotData = new ProcessSnapshotData();
        try {
            ProcessSnapshotDataSummary psdSummary = new ProcessSnapshotDataSummary();
            procSnapshotData.setProcessSnapshotDataSummary(psdSummary);
            psdSummary.setSummary(callGraphProcessSnapshotSummary);

            ProcessCallGraphData pcd = new ProcessCallGraphData();
            procSnapshotData.setSnapshotData(pcd);
            ProcessCallGraph pcg = new ProcessCallGraph();
            pcd.setCallGraph(pcg);

            if (p.getBtCallsCount() > 0) {
                procSnapshotData.setBtCalls(ProtobufConverter.toBtCalls(p.getBtCallsList()));
            }

            // The PHP side sends call elements as a flat list; the first numOfRootElements entries
            // of the converted queue become the graph roots.
            List callElementList = p.getProcessCallGraph().getCallElementsList();
            int numOfRoots = p.getProcessCallGraph().getNumOfRootElements();

            long requestId = p.getSnapshotRequestID();

            // The total count is set even for an empty list, which leaves a graph with zero
            // elements and no roots.
            pcg.setTotalElementCount(callElementList.size());
            PhpCallElementConverter si = new PhpCallElementConverter(callElementList, null);
            if (!callElementList.isEmpty()) {
                ElementQueue cQueue = si.toCallElements(true);
                // The array length comes from the message, so the converted queue must hold at
                // least numOfRoots elements for every get below to succeed.
                CallElement[] rootElements = new CallElement[numOfRoots];
                for (int i = 0; i < rootElements.length; i++) {
                    rootElements[i] = (CallElement) cQueue.get(i);

                    if (shortCircuit) {
	                    break;
                    }
                }
                pcg.setRoots(rootElements);
                pcg.setCallElementQueue(cQueue);
                pcg.setNumRoots(numOfRoots);
            }
            psdSummary.setSnapshotRequestID(requestId);
            psdSummary.setApplicationComponentId(txMonitor.getAgentIdentity().getComponentID());
            psdSummary.setApplicationComponentNodeId(txMonitor.getAgentIdentity().getNodeID());
            psdSummary.setApplicationId(StringUtils.getInt(txMonitor.getAgentIdentity().getApplicationID()));
            psdSummary.setHasDeepDiveData(true);
            psdSummary.setRequestGUID(p.getGuid());
            // Time taken is the sum of elapsed times that CallGraphRequestQueue.sumElapsedTime
            // computes over the converted call graph, not a value sent by the agent.
            psdSummary.setTimeTakenInMilliSecs(CallGraphRequestQueue.sumElapsedTime(pcd));
            // Server start time is the agent timestamp passed through the skew handler, while
            // local start time keeps the raw agent timestamp.
            psdSummary.setServerStartTime(txMonitor.getAgentIdentity().getSkewHandler().toServerTime(p.getTimestamp()));
            psdSummary.setLocalStartTime(p.getTimestamp());
            
            // The PHP process ID is the one transaction property attached to the snapshot, under
            // the name held at index 57.
            NameValuePair snapshotProperty = new NameValuePair(decodedStrings[57], Integer.valueOf(p.getProcessID()));

            procSnapshotData.setTransactionProperties(new NameValuePair[]{snapshotProperty});
            txMonitor.reportProcessSnapshot(procSnapshotData);
        } catch (Exception e) {
            logger.error(decodedStrings[54], e);
        } finally {
	        boolean debugEnabled = logger.isDebugEnabled();
            final long requestId = p.getSnapshotRequestID();

	        // Only a solicited snapshot (request ID zero or more) clears the current request, so
	        // an unsolicited one never removes a pending request it did not answer.
	        if (requestId >= 0) {
                CallGraphRequestQueue.clearCurrentRequest();

                if (debugEnabled) {
                    logger.debug(decodedStrings[56] + String.valueOf(requestId));
                    if (shortCircuit) {
                        logger.debug(decodedStrings[52]);
                    }
                }
	        } else if (debugEnabled) {
		        logger.debug(decodedStrings[52]);
	        }

        }
    }

    @Override
    public void processAppException(PHPAgentProtobufs.ExceptionInfo exceptionInfo) {
        reportAppException(exceptionInfo);
    }

    @Override
    public void processInstanceTrackingData(PHPAgentProtobufs.InstanceTrackingInfo instanceTrackingInfo) {

	    boolean shortCircuit = ProxyHealthMonitor.shortCircuit;
	    // Each instance reported by the agent becomes a CacheEntryInfo carrying name, count and
	    // size with no second field, and is fed to the shared memory monitor; with shortCircuit
	    // clear every instance is tracked.
	    MemoryObjectMonitor memoryManager = ObjectMonitorService2.getMemoryManager();
        for (int i = 0; i < instanceTrackingInfo.getInstancesCount(); i++) {
            PHPAgentProtobufs.InstanceInfo instance = instanceTrackingInfo.getInstances(i);
            CacheEntryInfo entryInfo = new CacheEntryInfo(instance.getName(), null, instance.getCount(), instance.getSize());
            memoryManager.trackEntry(entryInfo);

	        if (shortCircuit) {
		        return;
	        }

        }

    }

    private String printBTDetailsSummary(BusinessTransaction2 bt, PHPAgentProtobufs.BTDetails btDetails, PHPAgentProtobufs.BTInfoResponse btInfo, TransactionContext2 ctc) {

        String summary;
        // With no stored decision only the BT ID is shown; otherwise the summary flags whether the
        // slow threshold changed since the decision. Example: threshold sent as 500 ms and now 650
        // ms gives thresholdUpdated true.
        if (btInfo == null) {
            summary = decodedStrings[22] + bt.getId();
        } else {
            boolean thresholdUpdated = false;
            BTCurrentMinuteThresholds thresholds = txMonitor.getThresholdManager().getThresholds(bt);
            if (thresholds != null) {
                if (btInfo.getCurrentSlowThreshold() != thresholds.getSlowThreshold()) {
	                thresholdUpdated = true;
                }
            }

            summary = BtDetailsFormatter.appendSnapshotDecision(btDetails, null, btInfo, thresholdUpdated, ctc.getUserExperience().name()).toString();
        }

        return summary;
    }

    private void reportBTMetric(BusinessTransaction2 bt, TransactionContext2 ctc, PHPAgentProtobufs.BTMetrics md) {

        // timeTaken is read as milliseconds and goes both to the threshold evaluator and to the
        // recorded response time.
        int rtInMilliSecs = md.getTimeTaken();

        ThresholdResult result = TransactionMonitorService.getTransactionMonitor().getBTMetricsService().getThresholdEvaluator().evaluate(bt, rtInMilliSecs);

        if (result != null) {
            // For CARRY_ON and TRUNCATE the evaluator's message becomes the context's session key;
            // other outcomes leave it unset.
            switch (result.getResult()) {
                case CARRY_ON:
                case TRUNCATE:
                    ctc.setSessionKey(result.getMessage());
                    break;
                default:
                    break;
            }
        }

        // The error is marked before the response time is recorded, so this response counts as an
        // error response.
        if (md.getIsError()) {
            ctc.getStateHolder().getErrorTracker().markError();
        }

        ctc.getStateHolder().recordResponseTime(ctc, null, rtInMilliSecs);

        // BT metrics go to ProxyAgentBase first, then the backend exit-call metrics are recorded
        // against the same business transaction.
        ProxyAgentBase.getInstance().reportBtMetrics(ctc, md);

        // process the backend exit call details
        reportBackendExitCallMetrics(bt, md.getBackendMetricsList());
    }

    /**
     * Base response with every snapshot flag off; processBTInfoRequest starts from it and turns on
     * only the flags it grants, and it is also the whole answer when an exception occurs.
     */
    private PHPAgentProtobufs.BTInfoResponse.Builder makeNoSnapshotRequiredBTInfoResponse(int messageID, long requestID) {
        PHPAgentProtobufs.BTInfoResponse.Builder bld = PHPAgentProtobufs.BTInfoResponse.newBuilder();
        bld.setMessageID(messageID);
        bld.setRequestID(requestID);
        bld.setIsSnapshotRequired(false);
        bld.setSendSnapshotIfError(false);
        bld.setSendSnapshotIfContinuing(false);
        return bld;
    }

    @Override
    public byte[] getConfig(final PHPAgentProtobufs.ConfigRequest configRequest) {
        // Config requests are served entirely by configHandler, which holds the latest controller
        // config and the memory-monitoring switch.
        return configHandler.getConfig(configRequest);
    }

    @Override
    public PHPAgentProtobufs.BTInfoResponse processBTInfoRequest(PHPAgentProtobufs.BTInfoRequest btInfoRequest) {
	    boolean shortCircuit = ProxyHealthMonitor.shortCircuit;

	    ProxyHealthMonitor.markStart();

        try {

	        // Each transaction the agent lists as cancelled has its context fetched or created and
	        // reset, releasing snapshot and counter state before this request is decided.
	        for (Long transactionID : btInfoRequest.getTransactionsToCancelList()) {
		        BtInfoContext ctx = BtInfoCache.getOrCreateContextById(transactionID);
		        resetOldBTInfo(transactionID, ctx);

		        if(shortCircuit){
			        break;
		        }
	        }

            boolean snapshotRequested = false;
            long requestId = btInfoRequest.getRequestID();
            int msgId = btInfoRequest.getMessageID();
            BtInfoContext ctx = null;
            TransactionContext2 ctc = null;

            // Built up front so every path, including the stale and no-transaction exits, answers
            // with the same message and request IDs.
            PHPAgentProtobufs.BTInfoResponse.Builder btInfoBuilder = makeNoSnapshotRequiredBTInfoResponse(msgId, requestId);
            PHPAgentProtobufs.BTInfoResponse btInfoResponse = null;

            try {

                if (logger.isDebugEnabled()) {
	                logger.debug(BtDetailsFormatter.appendBtInfoRequest(btInfoRequest, null));
                }

                // Decisions for one request ID run under the same lock as the INITIAL_BT_START
                // branch of processBTDetails, so the active flag and stored decision cannot change
                // while this method reads them.
                synchronized (getRequestIDLock(requestId)) {
                    ctx = BtInfoCache.getContext(requestId);

                    // Three outcomes for an existing context: active means details already started
                    // and the request gets null; a stored message ID greater than this one means a
                    // stale request, answered with no snapshot and no state change; a message ID
                    // above 1 resets the old state for reuse. Example: stored 4, incoming 3 is
                    // stale; stored 2, incoming 3 is reset. A newly created context leaves the
                    // block straight away.
                    checkExistingContext:
                    {
                        if (ctx == null) {
                            if (logger.isDebugEnabled()) {
	                            logger.debug(decodedStrings[44] + requestId + decodedStrings[42] + msgId);
                            }

                            ctx = new BtInfoContext();
                            BtInfoCache.putContext(requestId, ctx);
                            if (!shortCircuit) {
                                break checkExistingContext;
                            }
                        }

                        if (ctx.isActive()) {
	                        if (logger.isDebugEnabled()) {
	                            logger.debug(decodedStrings[48] + requestId + decodedStrings[42] + (msgId));
	                        }

	                        BtInfoCache.getOrCreateContextById(requestId);
	                        ProxyHealthMonitor.markEnd(ProxyHealthDataHolder.METRIC.BTINFOREQUEST2);
	                        return null;
                        } else if (ctx.getBtInfo().getMessageID() > msgId) {
	                        if (logger.isDebugEnabled()) {
							    logger.debug(decodedStrings[47] + requestId);
	                        }

						    btInfoResponse = btInfoBuilder.build();
						    ProxyHealthMonitor.markEnd(ProxyHealthDataHolder.METRIC.BTINFOREQUEST3);
						    return btInfoResponse;
                        } else if (msgId > 1) {
	                        resetOldBTInfo(requestId, ctx);
                        }
                    }

                    TransactionHolder th = null;
                    // Each case only looks the transaction up (createIfNotFound is false), so a
                    // request never registers a new business transaction here; with shortCircuit
                    // clear every case breaks after its lookup.
                    PHPAgentProtobufs.BTIdentifier.Type btIdentifierType = btInfoRequest.getBtIdentifier().getType();
                    switch (btIdentifierType) {
                        case UNREGISTERED_BUSINESS_TRANSACTION:
                            th = getTransaction(btInfoRequest, false);
                            if (!shortCircuit) {
	                    		break;
                            }
                        case REGISTERED_BUSINESS_TRANSACTION:
                            th = getRegisteredTransaction(btInfoRequest);
	                        if (!shortCircuit) {
	                            break;
	                        }
                        case REGISTERED_REMOTE_BUSINESS_TRANSACTION:
                            th = getRemoteRegisteredTransaction(btInfoRequest, false, false);
	                        if (!shortCircuit) {
	                            break;
	                        }
                        case UNREGISTERED_REMOTE_BUSINESS_TRANSACTION:
                            th = getRemoteUnRegisteredTransaction(btInfoRequest, false, false);
	                        if (!shortCircuit) {
	                            break;
	                        }
                        default:
                            th = null;
                    }

                    if (th == null && txMonitor.getBTRegistry().getRegisteredCount()
                                          + txMonitor.getBTRegistry().getPendingCount() >= txMonitor.btLimit.getValue()) {
                        // no match and the BT limit is reached: fall back to a catch-all BT
                        BusinessTransaction2 bt = btRegistry.find(decodedStrings[43],
                                AgentKernelLoader.getKernel().getDefaultEntryPointType(), null);
                        // The catch-all transaction is used only when overflow BTs are enabled;
                        // the context is flagged as an error and the BT ID is kept in its
                        // elapsed-time slot, which resetOldBTInfo later reads back as the counter
                        // key.
                        if (bt != null && txMonitor.getOverflowBTConfig().isEnabled()) {
                            th = new TransactionHolder(bt);
	                        if (th != null) {
		                        ctx.setError(true);
		                        ctx.setElapsedTime(th.businessTransaction.getId());
	                        }
                        }
                    }

                    // No transaction at all still gets a well-formed answer, built from the
                    // context with every snapshot flag off.
                    if (th == null) {
                        if (logger.isDebugEnabled()) {
	                        logger.debug(decodedStrings[41]);
                        }
                        btInfoResponse = ctx.buildBtInfo(btInfoBuilder);
                        ProxyHealthMonitor.markEnd(ProxyHealthDataHolder.METRIC.BTINFOREQUEST4);
                        return btInfoResponse;
                    }

                    BusinessTransaction2 bt = th.businessTransaction;
                    long btId = bt.getId();
                    // -1 marks that no thresholds exist for this minute; the slow threshold is
                    // sent back only when a real value replaced it.
                    int currentSlowThreshold = -1;

                    BTCurrentMinuteThresholds thresholds = txMonitor.getThresholdManager().getThresholds(bt);

                    if (thresholds != null) {
                        currentSlowThreshold = thresholds.getSlowThreshold();
                    }

                    ctc = getCTC(th, btInfoRequest);

                    // getCTC sets entry point from the presence of correlation, so this branch
                    // covers requests without correlation; the last-minute average is sent only
                    // when at least one call was counted, which avoids reporting an empty minute.
                    if (!ctc.isEntryPoint()) {
                        TransactionMetrics btMetrics = bt.getMetrics();
                        if (btMetrics.getCallCount() > 0) {
                            btInfoBuilder.setAverageResponseTimeForLastMinute(btMetrics.getAverageResponseTime());
                        }
                    }

                    // When the limiter refuses, the context is marked as not an exit point and the
                    // answer carries no snapshot or threshold flags.
                    if (!txMonitor.getTransactionLimiter().isAllowed(ctc)) {
                        ctc.setExitPoint(false);
                        if (logger.isDebugEnabled()) {
	                        logger.debug(decodedStrings[45]);
                        }
                        return ctx.buildBtInfo(btInfoBuilder);
                    }
                    // Stores the BT ID in the context and marks it sampled when the request has no
                    // correlation.
                    ctx.setIdAndSampled(bt.getId(), !ctc.isEntryPoint());

                    // For requests without correlation, snapshot settings decide: when enabled the
                    // agent must send a snapshot, the context is stopped and keeps the settings,
                    // and the method returns at once so slow and error flags are never added.
                    // Requests with correlation instead get sendSnapshotIfContinuing.
                    snapshotDecision:
                    {
                        if (!ctc.isEntryPoint()) {
	                        if (btInfoRequest.hasIncomingCrossAppSnapshotEnabled()) {
		                        txMonitor.getCrossAppSnapshotState().setIncomingSnapshotEnabled(btInfoRequest.getIncomingCrossAppSnapshotEnabled());
	                        }

	                        SnapshotSettings snapshotSettings = txMonitor.getSnapshotSettings(ctc);
                            ctx.setSnapshotConfig(snapshotSettings);
                            if (snapshotSettings.getEnabled()) {
                                snapshotRequested = true;
                                btInfoBuilder.setIsSnapshotRequired(true);
                                ctx.setStopped(true);
                                ctx.setSnapshotConfig(snapshotSettings);

                                if (snapshotSettings.getTag() != null ||
                                            snapshotSettings.getPolicy() == SnapshotPolicy.CROSS_APP_POLICY) {
                                    // A tagged or cross-app snapshot stamps the context with the
                                    // diag counter's version; the non-zero stamp is what later
                                    // makes resetOldBTInfo refresh the counter.
                                    ctx.setTimestamp(diagSessionReqCounter.getVersion());
                                }

                                return ctx.buildBtInfo(btInfoBuilder);
                            }
                            if (! shortCircuit) {
	                            break snapshotDecision;
                            }
                        }

						assert (btInfoRequest.hasCorrelation()) : decodedStrings[46];
						btInfoBuilder.setSendSnapshotIfContinuing(true);
                    }

                    // The slow threshold goes back only while the BT still has slow-request
                    // budget, so the agent stops sending slow snapshots once the budget is used
                    // up.
                    if (currentSlowThreshold != -1 &&
                                !slowRequestCounter.isExhausted(btId)) {
                        btInfoBuilder.setCurrentSlowThreshold(currentSlowThreshold);
                    }

                    // Same rule for errors: while the error budget lasts, the agent is asked to
                    // send a snapshot if the request fails.
                    if (!errorRequestCounter.isExhausted(btId)) {
                        btInfoBuilder.setSendSnapshotIfError(true);

                    }

                    btInfoResponse = ctx.buildBtInfo(btInfoBuilder);
                }

            } catch (Exception e) {
                // If a snapshot had been granted, the context is reset so the stopped flag and
                // snapshot settings do not outlive the failed decision; the agent then gets a
                // fresh no-snapshot response.
                logger.error(e.getMessage(), e);
                if (snapshotRequested) {
                    resetOldBTInfo(requestId, ctx);
                }
                return makeNoSnapshotRequiredBTInfoResponse(msgId, requestId).build();
            } finally {
                // Runs on every exit of the inner block, so the current context is cleared and any
                // built context is completed even on the early returns.
                resetCTC(ctc);
            }

            return btInfoResponse;

        } finally {
	        // Runs on every exit of the method, including those that already called markEnd with
	        // their own tag.
	        ProxyHealthMonitor.markEnd(ProxyHealthDataHolder.METRIC.BTINFOREQUEST5);

        }
    }

    private String getRequestIDLock(long requestId) {
        // putIfAbsent makes the first thread's string the canonical instance for this ID and later
        // threads get that same object back, so synchronizing on the result serializes all work
        // for one request ID. Example: two threads with ID 42 both lock the first "42" stored.
        String sRequestId = String.valueOf(requestId);
        String prevVal = requestIDMap.putIfAbsent(sRequestId, sRequestId);
        if (prevVal == null) return sRequestId;
        return prevVal;
    }

    private void resetOldBTInfo(long requestId, BtInfoContext ctx) {

        if (logger.isDebugEnabled()) {
	        logger.debug(decodedStrings[1] + requestId);
        }

        // A null context is tolerated because callers pass whatever the cache returned.
        if (ctx == null) {
            // no old context to reset
            if (logger.isDebugEnabled()) {
	            logger.debug(decodedStrings[0]);
            }
            return;
        }

        // The diag counter is refreshed with the context's stamp before the fields are cleared,
        // since the key and stamp are read from the context itself. The key is the BT ID kept in
        // the elapsed-time slot for error (overflow) contexts and the request ID otherwise.
        BtInfoCache.finishContext(ctx);
        if (ctx.getTimestamp() > 0) {
            long key;
            if (ctx.isError()) {
                key = ctx.getElapsedTime();
            } else {
                key = ctx.getRequestId();
            }
            diagSessionReqCounter.refresh(key, ctx.getTimestamp());
        }
        // Restores defaults: default snapshot settings, not stopped, no stamp, no error, elapsed
        // time -1, so a reused context starts like a new one.
        ctx.setSnapshotConfig(SnapshotSettings.defaults);
        ctx.setStopped(false);
        ctx.setTimestamp(0);
        ctx.setError(false);
        ctx.setElapsedTime(-1);

    }

    private final String processSnapshotGUIDsToString(PHPAgentProtobufs.Snapshot s){
	    boolean shortCircuit = ProxyHealthMonitor.shortCircuit;
	    String snapshotGuidsAsString = null;
        // Returns null when the snapshot lists no process snapshot GUIDs; otherwise joins them in
        // order, placing the separator before every entry except the first.
        int processSnapshotGUIDsCount = s.getProcessSnapshotGUIDsCount();
        if(processSnapshotGUIDsCount > 0){
            StringBuilder seperatedSnapshotGUID = new StringBuilder();
            for (int i = 0; i < processSnapshotGUIDsCount; i++) {
	            if(i != 0){
		            seperatedSnapshotGUID.append("");
	            }
                seperatedSnapshotGUID.append(s.getProcessSnapshotGUIDs(i));

	            if (shortCircuit) {
		            break;
	            }

            }
            snapshotGuidsAsString = seperatedSnapshotGUID.toString();
        }
        return snapshotGuidsAsString;
    }

    private void processSnapshot(long requestId, BtInfoContext ctx, PHPAgentProtobufs.SnapshotInfo snapshotInfo,
                                 BusinessTransaction2 btInfo, TransactionContext2 btCtc) {

	    boolean shortCircuit = ProxyHealthMonitor.shortCircuit;
	    try {
            // Errors and exceptions carried in the snapshot are reported first, before any
            // decision on keeping the snapshot, so they are recorded even when it is later
            // dropped.
            PHPAgentProtobufs.Snapshot s = snapshotInfo.getSnapshot();

            long btId = btInfo.getId();

            if (s.hasErrorInfo()) {
                processErrorInfo(s.getErrorInfo());
            }

            if (s.hasExceptionInfo()) {
                processExceptionInfo(s.getExceptionInfo());
            }

            PHPAgentProtobufs.SnapshotInfo.Trigger snapshotTrigger = snapshotInfo.getTrigger();

            // A REQUIRED trigger was already granted by processBTInfoRequest and skips this block;
            // any other trigger must pass the limiter and then earn its own settings.
            if (snapshotTrigger != PHPAgentProtobufs.SnapshotInfo.Trigger.REQUIRED) {
                if (!txMonitor.getTransactionLimiter().isAllowed(btCtc)) {

                    logger.info(decodedStrings[15] + requestId + decodedStrings[10] + btId + decodedStrings[18]);
                    return;
                }

                SnapshotSettings agentSnapshotSettings = SnapshotSettings.defaults;

                // STATS_APP needs a state holder and an error-sampling permit for the BT,
                // SLOW_DIAG_SESSION needs a slow-session permit and marks the context as a
                // requested snapshot, and MANUAL takes the manual settings; with shortCircuit
                // clear each case breaks after its own work.
                switch (snapshotTrigger) {
                    case STATS_APP:
                        if (!btCtc.hasStateHolder() || !errorRequestCounter.tryAcquire(btCtc.getTransaction().getId())) {
                            break;
                        }
                        agentSnapshotSettings = new SnapshotSettings(true, btCtc.getServiceName(), SnapshotPolicy.ERROR_SAMPLING, null,null);
	                    if (!shortCircuit) {
	                        break;
	                    }

                    case SLOW_DIAG_SESSION:
                        if (!slowRequestCounter.tryAcquire(btCtc.getTransaction().getId())) {
                            break;
                        }
                        btCtc.setUserIdentity(btCtc.getCallGraph().getName());
                        btCtc.setSnapshotRequested(true);
                        agentSnapshotSettings = new SnapshotSettings(true, btCtc.getCallGraph().getName(), SnapshotPolicy.INFLIGHT_SLOW_SESSION, null, null);
	                    if (!shortCircuit) {
	                        break;
	                    }

                    case MANUAL:
                        agentSnapshotSettings = SnapshotDecision.getManualSettings();
                        break;

                    default:
                        break;
                }

                // Granted settings register the snapshot with the limiter and store the settings
                // on the context; anything else is logged with its trigger and the snapshot is
                // dropped.
                if (agentSnapshotSettings.getEnabled()) {
                    txMonitor.getTransactionLimiter().registerSnapshot(btCtc);
                    ctx.setStopped(false);
                    ctx.setSnapshotConfig(agentSnapshotSettings);
                } else {
                    if (logger.isInfoEnabled()) {
	                    logger.info(decodedStrings[15] + requestId + decodedStrings[10] + btId + decodedStrings[7] + snapshotTrigger.toString() + decodedStrings[21]);
                    }
                    return;
                }

            }

            // The context becomes an exit point, holds the request ID in its elapsed-time slot,
            // and is keyed by the snapshot GUID.
            btCtc.setExitPoint(true);
            btCtc.setElapsedTime(requestId);
            btCtc.setTransactionKey(s.getSnapshotGUID());
            if (s.hasUpstreamCrossAppSnashotGUID()) {
                txMonitor.getCrossAppSnapshotState().setUpstreamSnapshotGUID(s.getUpstreamCrossAppSnashotGUID());
            }

            if (logger.isDebugEnabled()) {
	            logger.debug(decodedStrings[19] + btId + decodedStrings[20] + requestId + decodedStrings[8] + s.getTimestamp());
            }

	        // The converter is given the transaction context here, unlike process snapshots; the
	        // first converted element becomes the call graph root and an empty list leaves the
	        // graph null.
	        List callElementList = s.getCallGraph().getCallElementsList();
            PhpCallElementConverter si = new PhpCallElementConverter(callElementList, btCtc);

            CallGraph cg = null;
            if (!callElementList.isEmpty()) {
                ElementQueue cQueue = si.toCallElements(false);
                cg = new CallGraph();
                cg.setCpuTimeEnabled(false);
                cg.setTotalElementCount(callElementList.size());
                cg.setRoot((CallElement) cQueue.get(0));
                cg.setCallElementQueue(cQueue);
	            if (shortCircuit) {
		            cg = null;
	            }
            }

            PHPAgentProtobufs.HTTPRequestData requestData = s.getHttpRequestData();

            String urlPath = requestData.getUrl().toStringUtf8();
            String sessionId = requestData.getSessionID().toStringUtf8();
	        List<Common.NameValuePair> paramList = requestData.getHttpParamsList();
	        List<Common.NameValuePair> headerList = requestData.getHeadersList();
            List<Common.NameValuePair> sessionList = requestData.getSessionEntriesList();

            // Initial capacity covers params, headers and session entries; the request method and
            // response code appended later only grow the list.
            List<NameValuePair> nameValuesList = new ArrayList<NameValuePair>(paramList.size() + headerList.size() + sessionList.size());

            for (Common.NameValuePair nameValuePair : paramList) {
	            String nvpName = nameValuePair.getName();
	            // Parameter names are matched by upper-casing them, so any letter case matching
	            // the prefix at index 6 gets the prefix at index 14 added in front.
	            if (nvpName.toUpperCase().startsWith(decodedStrings[6])) {
		            nvpName = decodedStrings[14] + nvpName;
	            }
                nameValuesList.add(new NameValuePair(nvpName, nameValuePair.getValue()));
	            if (shortCircuit) {
		            break;
	            }
            }
            for (Common.NameValuePair nameValuePair : headerList) {
                String nvpValue = nameValuePair.getValue();
                // Headers and session entries get fixed name prefixes so they stay distinct from
                // HTTP parameters in the one combined list.
                nameValuesList.add(new NameValuePair(decodedStrings[12] + nameValuePair.getName(), nvpValue));

	            if (shortCircuit) {
		            break;
	            }

            }
            for (Common.NameValuePair nameValuePair : sessionList) {
                String nvpValue = nameValuePair.getValue();
                nameValuesList.add(new NameValuePair(decodedStrings[16] + nameValuePair.getName(), nvpValue));

	            if (shortCircuit) {
		            break;
	            }

            }

            // Request method and response code always go last, after every param, header and
            // session entry.
            nameValuesList.add(new NameValuePair(decodedStrings[13], requestData.getRequestMethod()));
            nameValuesList.add(new NameValuePair(decodedStrings[9], requestData.getResponseCode()));

            TimeTracker stW = btCtc.getStateHolder();

            // The callback holds the timing state, raw snapshot and request data for later use,
            // after the context has taken the call graph.
            SnapshotCallback callback = new SnapshotCallback(this, stW, s, urlPath, sessionId, requestData, nameValuesList);

            // The converter processes the snapshot before its snapshot manager is handed to
            // addCallGraph below.
            si.processSnapshot(s);

            btCtc.setCorrelationId(s.getSnapshotGUID());

            // The EUM GUID is optional and passed as null when absent.
            String eumGuid = s.hasEumGUID() ? s.getEumGUID(): null;

            String secondarySnapshotIdList = processSnapshotGUIDsToString(s);


            ctx.addCallGraph(btCtc, cg, si.getSnapshotManager(), String.valueOf(s.getProcessID()), eumGuid, secondarySnapshotIdList, callback, s.getTotalTimeMS());
        } catch (Exception e) {
            // A failure drops only this snapshot; the caller still goes on to errors and
            // information points.
            logger.error(decodedStrings[11] + requestId, e);
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[17] + requestId);
            }
        }
    }

    public static void markPartialSnapshotIfDelayed(RequestSegmentData rsd, TimeTracker stW, PHPAgentProtobufs.Snapshot s) {
        final long beginTime = stW.getStartTime();
        final long snapshotTime = s.getTimestamp();

        // Marks the segment as delayed when the snapshot was taken after the request began, with
        // the offset in milliseconds clamped to Integer.MAX_VALUE. Example: start 1000 and
        // snapshot 1250 give an offset of 250; equal or earlier times leave the segment unchanged.
        if (snapshotTime > beginTime) {
            long delayMs = snapshotTime - beginTime;
            int delayInt = (int) Math.min(delayMs, Integer.MAX_VALUE);

            rsd.setDelayedDeepDive(true);
            rsd.setDelayedDeepDiveOffSet(delayInt);
        }
    }

    public static TransactionMatchPointConfig getTransactionConfig(TransactionEntryPointType type) {
        // The cast assumes the entry-point demarcator is configurable; any other kind throws
        // ClassCastException.
        return ((ConfigurableEntryPointDemarcator) TransactionMonitorService.getEntryPointDemarcator(type)).getMatchPointConfig();
    }

    private TransactionHolder getOrCreateTransaction(PHPAgentProtobufs.BTInfoRequest btInfoRequest) {

        TransactionHolder th = null;
        PHPAgentProtobufs.BTIdentifier btIdentifier = btInfoRequest.getBtIdentifier();

        //noinspection EnumSwitchStatementWhichMissesCases
        switch (btIdentifier.getType()) {
            case UNREGISTERED_BUSINESS_TRANSACTION:
                th = getTransaction(btInfoRequest, true);
                break;
            case REGISTERED_BUSINESS_TRANSACTION:
                th = getRegisteredTransaction(btInfoRequest);
                break;
            case REGISTERED_REMOTE_BUSINESS_TRANSACTION:
                th = getRemoteRegisteredTransaction(btInfoRequest, true, true);
                break;
            case UNREGISTERED_REMOTE_BUSINESS_TRANSACTION:
                th = getRemoteUnRegisteredTransaction(btInfoRequest, true, true);
                break;
        }

        return th;
    }

    private TransactionHolder getRemoteRegisteredTransaction(PHPAgentProtobufs.BTInfoRequest btInfoRequest,
                                                             boolean trackCrossAppBindInfo, boolean createIfNotFound) {
        PHPAgentProtobufs.Correlation correlation = btInfoRequest.getCorrelation();

        try {
            // Correlation is converted once and reused for tracking, lookup and creation; an
            // IllegalArgumentException from any of these steps turns into a null result.
            ThreadSafeList correlationList = ProtobufConverter.toCorrelation(correlation);
            if (trackCrossAppBindInfo) {
                txMonitor.trackCorrelation(correlationList);
            }
            long btId = btInfoRequest.getBtIdentifier().getBtID();
            BusinessTransaction2 bt = btRegistry.findRemote(btId, correlationList);

            // Creation only happens when allowed, so lookups from processBTInfoRequest never
            // register a remote transaction.
            if (bt == null && createIfNotFound) {
                bt = btRegistry.createRemote(btId,
                        correlationList);
            }

            return bt == null ? null : new TransactionHolder(bt, correlationList);

        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private TransactionHolder getRemoteUnRegisteredTransaction(PHPAgentProtobufs.BTInfoRequest btInfoRequest,
                                                               boolean trackCrossAppBindInfo, boolean createIfNotFound) {
        try {

            TransactionHolder th;
            PHPAgentProtobufs.Correlation correlation = btInfoRequest.getCorrelation();
            ThreadSafeList correlationList = ProtobufConverter.toCorrelation(correlation);

            if (trackCrossAppBindInfo) {
                txMonitor.trackCorrelation(correlationList);
            }

            PHPAgentProtobufs.UnRegisteredRemoteBT unRegisteredRemoteBT = btInfoRequest.getBtIdentifier().getUnregisteredRemoteBT();
            // Whether the remote BT was discovered decides if a naming config built from the
            // scheme type is passed to discovery; otherwise discovery gets none.
            boolean discovered = unRegisteredRemoteBT.getMatchCriteriaType() ==
                    PHPAgentProtobufs.UnRegisteredRemoteBT.MatchCriteriaType.DISCOVERED;
            String btName = unRegisteredRemoteBT.getBtName().toStringUtf8();
            // The entry-point type arrives as text and is parsed into the enum before the name
            // lookup.
            TransactionEntryPointType entryPointType =
                    EnumUtils.parseEnum(TransactionEntryPointType.class,
                            unRegisteredRemoteBT.getEntryPointType());

            // An existing transaction with this name and entry-point type always wins, whatever
            // createIfNotFound is.
            BusinessTransaction2 bt = btRegistry.find(btName, entryPointType, null);

            if (bt == null && !createIfNotFound) {
                return null;
            }

            if (bt != null) {
                return new TransactionHolder(bt, correlationList);

            }

            if (!createIfNotFound) return null;

            // otherwise create one from the inbound backend and the bt name
            long inboundBackendId = correlation.getIncomingBackendId();
            // Both branches discover the remote transaction from the BT name, entry-point type,
            // incoming backend ID and correlation, differing only in the naming config; a null
            // result is logged with the name and gives a null holder.
            if (discovered) {
                String namingConfig =
                        unRegisteredRemoteBT.getNamingSchemeType();

                DiscoveryNamingConfig config = new DiscoveryNamingConfig(namingConfig);
                bt = btRegistry.discoverRemote(btName, config, entryPointType, inboundBackendId,
                        correlationList);

                if (bt == null) {
                    logger.warn(decodedStrings[40] + btName);
                    return null;
                }

                th = new TransactionHolder(bt, correlationList);

            } else {

                bt = btRegistry
                        .discoverRemote(btName, null, entryPointType, inboundBackendId, correlationList);
                if (bt == null) {
                    logger.warn(decodedStrings[40] + btName);
                    return null;
                }

                th = new TransactionHolder(bt, correlationList);
            }

            return th;

        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private TransactionHolder getRegisteredTransaction(PHPAgentProtobufs.BTInfoRequest btInfoRequest) {
        // Registered transactions are found purely by ID, and an unknown ID gives null.
        BusinessTransaction2 bt = btRegistry.findById(btInfoRequest.getBtIdentifier().getBtID());
        return bt == null ? null : new TransactionHolder(bt);
    }

    private TransactionHolder getTransaction(PHPAgentProtobufs.BTInfoRequest btInfoRequest, boolean createIfNotFound) {

        PHPAgentProtobufs.UnRegisteredBT unregisteredBT = btInfoRequest.getBtIdentifier().getUnregisteredBT();
        PHPAgentProtobufs.BTInfo btInfo = unregisteredBT.getBtInfo();
        EPType.EntryPointType epType = btInfo.getEntryPointType();
        String btName = btInfo.getInternalName().toStringUtf8();

        TransactionEntryPointType type = ProtobufConverter.toEntryPointType(epType);

        // A custom match-point definition ID means per-backend discovery, so the entry point's
        // shared naming config is not applied.
        boolean perBackendDiscoveryConfig = unregisteredBT.hasCustomMatchPointDefinitionId();
        TransactionMatchPointConfig config = getTransactionConfig(type);
        TransactionHolder th;

        // Without a match-point or discovery config for the entry-point type no transaction can be
        // named, so this is logged as fatal and null is returned.
        if (config == null || config.getDiscoveryConfig() == null) {
            logger.fatal(decodedStrings[58] + type);
            return null;
        }

        DiscoveryNamingConfig discoveryConfig = perBackendDiscoveryConfig ? null : config.getDiscoveryConfig().getNamingConfig();
        BTLookup btLookup = TransactionMonitorService.getEntryPointDemarcator(type).getBTLookup();
        if (createIfNotFound) {
            BusinessTransaction2 bt = btLookup.findOrCreate(btName, discoveryConfig, false);

            if (bt == null) {
                logger.warn(decodedStrings[40] + btName);
                return null;
            }

            // A transaction already configured is returned as it is; only discovered ones get the
            // custom match-point definition ID stamped on their match rule.
            if (bt.isConfigured()) {
                return new TransactionHolder(bt);
            }

            if (perBackendDiscoveryConfig) {
                MatchCriteria matchCrit = bt.getMatchCriteria();
                if (matchCrit != null && matchCrit.getMatchRule() != null) {
                    matchCrit.getMatchRule().setId(unregisteredBT.getCustomMatchPointDefinitionId());
                }
            }

            th = new TransactionHolder(bt);

        } else {
            // The non-creating path looks the name up in the registry with the same naming config
            // that discovery would have used.
            BusinessTransaction2 bt = btRegistry.find(btName, type, discoveryConfig);
            th = bt == null ? null : new TransactionHolder(bt);
        }

        return th;
    }

    private TransactionContext2 getCTC(TransactionHolder txInitHolder, PHPAgentProtobufs.BTInfoRequest btInfoRequest) {
        BusinessTransaction2 bt = txInitHolder.businessTransaction;
        boolean hasCorrelation = btInfoRequest.hasCorrelation();
        // The holder's correlation must be empty exactly when the request has no correlation,
        // which is checked only when assertions are enabled.
        assert hasCorrelation != txInitHolder.correlation.isEmpty();

        // A new context per call, filled from the holder's correlation; entry point means the
        // request carried correlation, and the exit-call sequence is copied from it.
        TransactionContext2 ctc = new TransactionContext2(bt);
        ctc.flushStates(txInitHolder.correlation);

        if (hasCorrelation) {
            ctc.setExitCallSequence(btInfoRequest.getCorrelation().getExitCallSequence());
        }

        ctc.setEntryPoint(hasCorrelation);

        // The context becomes the monitor's current context, so every caller must reach resetCTC
        // in a finally block or it stays current.
        TransactionMonitorService.getTransactionMonitor().setCurrentContext(ctc);
        return ctc;
    }

    private void resetCTC(TransactionContext2 ctc) {
        // The current context is cleared even when ctc is null, and only a context that was built
        // is completed through the demarcator sink.
        TransactionMonitorService.getTransactionMonitor().clearCurrentContext();
        if (ctc != null) {
            TransactionMonitorService.getDemarcatorSink().complete(ctc);
        }
    }

    private void reportInfoPointMetrics(List<PHPAgentProtobufs.InformationPointMetrics> pBTInfoMetricsList) {
	    boolean shortCircuit = ProxyHealthMonitor.shortCircuit;
	    // Information points come from the current proxy config; without them nothing can be
	    // matched, so the whole batch is logged and skipped.
	    LongKeyMap entityIdToEntityMap = ((ProxyConfig) ConfigHandler.getConfigReference().get()).getInfoPoints();
        if (entityIdToEntityMap == null) {
            logger.warn(decodedStrings[5]);
            return;
        }

        MetricsRecorder2 metricsRecorder = TransactionMonitorService.getTransactionMonitor().getMetricsRecorder();

        for (PHPAgentProtobufs.InformationPointMetrics btInfoMetrics : pBTInfoMetricsList) {
            InfoPoint entity = (InfoPoint) entityIdToEntityMap.get((long) btInfoMetrics.getInfoPointID());
            // Metrics for an information point ID missing from the config are skipped one by one
            // while shortCircuit is clear.
            if (entity == null && ! shortCircuit) {
	            continue;
            }

            // Time, call count and error count update the information point's counters under its
            // metric path.
            metricsRecorder.updateCounters(btInfoMetrics.getTimeTaken(),
                    btInfoMetrics.getNumOfCalls(),
                    btInfoMetrics.getNumOfErrors(),
                    entity.getMetricPath(),
                    entity);

            for (PHPAgentProtobufs.InformationPointMetrics.Custom custom : btInfoMetrics.getCustomMetricsList()) {

                // SUM custom metrics become a calls-per-minute value truncated to long; other
                // rollups go to an aggregator with value, call count, min and max, each truncated.
                // Example: 12.7 is recorded as 12.
                if (custom.getRollup() == Instrumentation.CustomMetricDefinition.Rollup.SUM) {
                    //noinspection NumericCastThatLosesPrecision
                    metricsRecorder.recordCallsPerMin(custom.getName(), (long) custom.getValue(), entity.getMetricPath(), entity);

	                if (shortCircuit) {
		                metricsRecorder.getAggregator(custom.getName(),
				                entity.getMetricPath(), entity).report((long) custom.getValue(),
				                custom.getNumOfCalls(), (long) custom.getMinValue(), (long) custom.getMaxValue());
	                }

                } else {
                    metricsRecorder.getAggregator(custom.getName(),
                            entity.getMetricPath(), entity).report((long) custom.getValue(),
                            custom.getNumOfCalls(), (long) custom.getMinValue(), (long) custom.getMaxValue());

                }

	            if (shortCircuit) {
		            break;
	            }

            }

	        if (shortCircuit) {
		        break;
	        }


        }

        if (shortCircuit) {
            logger.warn(decodedStrings[5]);
        }
    }

    private void reportBTErrors(PHPAgentProtobufs.BTErrors btErrors) {
        ProxyHealthMonitor.markStart();
        // Exceptions are processed before errors, and the health monitor times both under the
        // ERRORS tag.
        try {

            if (btErrors.hasExceptionInfo()) {
                processExceptionInfo(btErrors.getExceptionInfo());
            }

            if (btErrors.hasErrorInfo()) {
                processErrorInfo(btErrors.getErrorInfo());
            }

        } finally {
            ProxyHealthMonitor.markEnd(ProxyHealthDataHolder.METRIC.ERRORS);
        }
    }

    private void reportAppException(final PHPAgentProtobufs.ExceptionInfo exceptionInfo) {
        ProxyHealthMonitor.markStart();
        try {

            processExceptionInfo(exceptionInfo);

        } finally {
            ProxyHealthMonitor.markEnd(ProxyHealthDataHolder.METRIC.ERRORS);
        }
    }

    private void processExceptionInfo(final PHPAgentProtobufs.ExceptionInfo exceptionInfo) {
	    boolean shortCircuit = ProxyHealthMonitor.shortCircuit;
        // Each converted entry is reported with its own count and no exception name.
        for (ErrorEntry entry : ProtobufConverter.toErrorEntries(exceptionInfo)) {
            ErrorInfo ei = getPHPErrorObject(entry, null, entry.getCount());
            TransactionMonitorService.getTransactionMonitor().getErrorProcessor().report(ei);

	        if (shortCircuit) {
		        break;
	        }

        }
    }

    private static ErrorInfo getPHPErrorObject(ErrorEntry entry, String exceptionName, int count) {
        AgentContext atms = TransactionMonitorService.getTransactionMonitor();
        CachedErrorRecord eInfo = new CachedErrorRecord(new LoggedErrorWrapper(entry, exceptionName, count));

        // An error that arrives with no active session is marked detached from any transaction.
        if (atms.getActiveSession() == null) {
            eInfo.setDetached(true);
        }

        return eInfo;
    }

    private void processErrorInfo(PHPAgentProtobufs.ErrorInfo pErrorInfo) {
	    boolean shortCircuit = ProxyHealthMonitor.shortCircuit;

	    // Each error is handed to the shared logger error handler; with shortCircuit clear all of
	    // them are handled.
	    for (PHPAgentProtobufs.Error pError : pErrorInfo.getErrorsList()) {
            loggerErrorMsgHandler.handle(pError);

	        if (shortCircuit) {
		        break;
	        }

        }
    }

    private static void reportBackendExitCallMetrics(BusinessTransaction2 bt,
                                                     List<PHPAgentProtobufs.BackendMetric> backendMetricsList) {
	    boolean shortCircuit = ProxyHealthMonitor.shortCircuit;

	    for (PHPAgentProtobufs.BackendMetric backendMetric : backendMetricsList) {
            try {
                PHPAgentProtobufs.BackendIdentifier backendIdentifier;
                boolean registered;
                ExitCallInfo exitCallInfo = null;

                backendIdentifier = backendMetric.getBackendIdentifier();

                // Unregistered backends bring exit-call details that are needed both for
                // resolution and for recording unresolved calls; registered ones leave
                // exitCallInfo null.
                registered = backendIdentifier.getType() == PHPAgentProtobufs.BackendIdentifier.Type.REGISTERED;

                if (!registered) {
                    exitCallInfo = ProtobufConverter.toExitCallInfo(backendIdentifier.
                            getUnregisteredBackend().getExitCallInfo());
                }
                TransactionExitPointType exitType = ProtobufConverter.toExitPointType(backendIdentifier);
                // The exit-point subtype falls back to the exit type's own name when none is sent.
                String subType = backendIdentifier.hasExitPointSubtype() ?
                        backendIdentifier.getExitPointSubtype() : exitType.name();

                // Unresolved backends are queued for resolution here; identifyingProperty comes
                // from the resolved name's quoted flag, so it can be true only when backend is
                // non-null.
                DisplayName backend = resolveBackend(registered, backendIdentifier, true, exitCallInfo);
                boolean identifyingProperty = backend != null ? backend.quoted : false;

                // Calls to an overflow backend are skipped until that backend is registered, then
                // recorded under its name, while identifyingProperty keeps the value from the
                // original resolution.
                if (exitCallInfo != null && exitCallInfo.isOverflowBackend()) {
                    if (!exitCallInfo.isOverflowBackendRegistered()) {
                        continue;
                    }
					String conjugateBackendName = BackendIdUtil.toBackendName(exitCallInfo.getOverflowBackend());
                    backend = new DisplayName(conjugateBackendName, false, null);
	                if (shortCircuit) {
		                return;
	                }
                }

                int numOfCalls = backendMetric.getNumOfCalls();
                // A metric with no calls is logged and skipped, since averages over zero calls
                // cannot be recorded.
                if (numOfCalls <= 0) {
                    logger.error(decodedStrings[25] + backend + decodedStrings[27]);
	                if (!shortCircuit) {
		                continue;
	                }
                }
                assert numOfCalls > 0 : decodedStrings[24];

                // A null category means no read/write classification; an unknown category also
                // yields null after being logged.
                PHPExitCallCustomMetricName metricNameCategory = getCategoryMetricName(backendMetric);

                ExitCallMetrics exitCallMetrics = (ExitCallMetrics) bt.getMetrics();
                // With a category, a resolved backend is recorded in the component holder and the
                // BT metrics, and an unresolved one as an unresolved call; without a category, a
                // resolved backend goes to the BT metrics and the exit-call recorder, and an
                // unresolved one again as an unresolved call.
                recordMetrics:
                {
                    if (metricNameCategory != null) {
                        if (backend != null) {
                            componentExitCallMethodDataHolder.record(backend.name, identifyingProperty, exitType,
                                    subType, backendMetric.getTimeTaken(), backendMetric.getNumOfCalls(), backendMetric.getNumOfErrors(), false,
                                    metricNameCategory, backendMetric.getMinCallTime(), backendMetric.getMaxCallTime());

                            exitCallMetrics.recordBackendCall(backend.name, identifyingProperty, exitType,
                                    subType, backendMetric.getTimeTaken(), backendMetric.getNumOfCalls(), backendMetric.getNumOfErrors(), false,
                                    metricNameCategory, backendMetric.getMinCallTime(), backendMetric.getMaxCallTime(), bt.getTier());
	                        if (!shortCircuit) {
		                        break recordMetrics;
	                        }
                        }

                        exitCallMetrics.recordUnresolvedCall(bt, exitCallInfo, exitType,
                                subType, backendMetric.getTimeTaken(), backendMetric.getNumOfCalls(), backendMetric.getNumOfErrors(), false,
                                metricNameCategory, backendMetric.getMinCallTime(), backendMetric.getMaxCallTime(), identifyingProperty);

	                    if (!shortCircuit) {
		                    break recordMetrics;
	                    }

                    }

                    if (backend != null) {
                        exitCallMetrics.recordBackendCall(backend.name, identifyingProperty, exitType,
                                subType, backendMetric.getTimeTaken(), backendMetric.getNumOfCalls(), backendMetric.getNumOfErrors(), false,
                                metricNameCategory, backendMetric.getMinCallTime(), backendMetric.getMaxCallTime(), bt.getTier());

                        TransactionMonitorService.getTransactionMonitor().getExitCallRecorder().record(
                                bt.getTier(), exitType, subType, backend.name, identifyingProperty,
                                backendMetric.getTimeTaken(),
                                backendMetric.getNumOfErrors()>0, true, numOfCalls,
                                backendMetric.getNumOfErrors(),
                                backendMetric.getMinCallTime(),
                                backendMetric.getMaxCallTime());

                        if (shortCircuit) {
                            exitCallMetrics.recordUnresolvedCall(bt, exitCallInfo, exitType,
                                    subType, backendMetric.getTimeTaken(), backendMetric.getNumOfCalls(), backendMetric.getNumOfErrors(), false,
                                    metricNameCategory, backendMetric.getMinCallTime(), backendMetric.getMaxCallTime(), identifyingProperty);

                        }
                    } else {
                        exitCallMetrics.recordUnresolvedCall(bt, exitCallInfo, exitType,
                                subType, backendMetric.getTimeTaken(), backendMetric.getNumOfCalls(), backendMetric.getNumOfErrors(), false,
                                metricNameCategory, backendMetric.getMinCallTime(), backendMetric.getMaxCallTime(), identifyingProperty);

                    }
                }

                // Backends resolved with the quoted flag also feed foreign application metrics
                // under their name.
                if (identifyingProperty) {
                    String regBackendName = backend.name;
                    txMonitor.getForeignAppMetrics().record(regBackendName, exitType,
                            subType, false,
                            backendMetric.getTimeTaken(),
                            backendMetric.getNumOfCalls(),
                            backendMetric.getNumOfErrors(),
                            false,
                            backendMetric.getMinCallTime(),
                            backendMetric.getMaxCallTime());
                }
            } catch (AggregatorCreationException e) {
                logger.error(decodedStrings[26]);
            } catch (MetricRegistrationException e) {
                logger.error(decodedStrings[23]);
	            if (!shortCircuit) {
		            return;
	            }
            }

	        if (shortCircuit) {
		        return;
	        }

        }
    }

    public static DisplayName resolveBackend(boolean registered, PHPAgentProtobufs.BackendIdentifier backendIdentifier,
                                             boolean cacheUnresolvedBackend, ExitCallInfo exitCallInfo) {
        DisplayName backend = null;
        // Registered backends use the component ID, quoted when the agent flags it as a foreign
        // app; a component ID of 0 means no component, so the backend-ID name is used unquoted.
        if (registered) {
            PHPAgentProtobufs.RegisteredBackend registeredBackend = backendIdentifier.
                    getRegisteredBackend();
            long componentId = registeredBackend.getComponentID();
            if (componentId == 0) {
                String backendName = BackendIdUtil.toBackendName(String.valueOf(registeredBackend.getBackendID()));
                backend = new DisplayName(backendName, false, null);
            } else {
                boolean privateTier = registeredBackend.hasComponentIsForeignAppID() ? registeredBackend.
                        getComponentIsForeignAppID() : false;
                backend = new DisplayName(String.valueOf(componentId), privateTier, null);
            }
        } else {
            assert exitCallInfo != null : decodedStrings[2];

            // Unregistered calls try the reported mapping first, then a resolved but unreported
            // backend using its component name and foreign flag.
            BackendInfo resolvedMapping = AbstractExitCallInterceptor.getCache().getBackendForCall(exitCallInfo);
            if (resolvedMapping != null) {

                String backendName = BackendIdUtil.toBackendName(resolvedMapping.getId());
                backend = new DisplayName(backendName, false, null);
            } else {
                BackendInfo resolvedNonReported = AbstractExitCallInterceptor.getCache().getResolvedBackend(exitCallInfo);
                if (resolvedNonReported != null) {
                    boolean resolvedPrivateTier = resolvedNonReported.isForeign();
                    backend = new DisplayName(resolvedNonReported.getComponentName(), resolvedPrivateTier, null);
                } else {
                    // When nothing resolves, the call is given an overflow backend named after its
                    // string form, unless it is already pending; null is returned either way, so
                    // the caller records an unresolved call.
                    if (cacheUnresolvedBackend) {
                        // queue the exit call for resolution unless it is already pending
                        if (!AbstractExitCallInterceptor.getCache().getPendingCalls().contains(exitCallInfo)) {
                            AbstractExitCallInterceptor.getCache().assignOverflowBackend(exitCallInfo, exitCallInfo.toString());
                        }
                    }
                }
            }

        }
        return backend;
    }

    private static PHPExitCallCustomMetricName getCategoryMetricName(PHPAgentProtobufs.BackendMetric backendMetric) {
        String category = backendMetric.getCategory();
        // An absent or empty category gives null; otherwise the text is matched against READ,
        // WRITE, READ_WRITE and MISC ignoring case. Example: "read" gives READ, and "bulk" is
        // logged and gives null.
        if (!backendMetric.hasCategory() || StringUtils.isEmpty(category)) {
            return null;
        }



        assert (category != null) : decodedStrings[59];
        if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.READ.name())) {
            return PHPExitCallCustomMetricName.READ;
        }

        if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.WRITE.name())) {
            return PHPExitCallCustomMetricName.WRITE;
        }

        if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.READ_WRITE.name())) {
            return PHPExitCallCustomMetricName.READ_WRITE;
        }

        if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.MISC.name())) {
            return PHPExitCallCustomMetricName.MISC;
        }

        logger.error(decodedStrings[60] + category);
        return null;
    }

    /**
     * Protected hook that reports true here; subclasses can override it.
     */
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    private static char[] toXorChars(String s) {
        // Only a one-character string is changed here, by XOR with 0x29, before xorDecode applies
        // its own key; longer or empty strings pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x29;
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        // Each character is XORed with one of five keys picked by its position modulo 5, so the
        // keys repeat every five characters; for example position 7 uses the key of slot 2.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
