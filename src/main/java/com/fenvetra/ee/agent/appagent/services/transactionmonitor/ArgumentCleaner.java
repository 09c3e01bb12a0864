package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernelHolder;
import com.fenvetra.ee.agent.appagent.kernel.config.RequestLogger;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotMapPool;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.commonservices.ClockSkew;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTSSEvent;
import com.fenvetra.ee.agent.util.ExitCallTypes;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.MapPoolUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.rest.RestConfigException;
import com.fenvetra.ee.rest.controller.request.TopSummaryStatsRequest;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.collections.PooledMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ControllerContext;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.sql.SqlParameterizer;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A process that receives recorded snapshot calls, combines them into
 * transaction top summaries and sends them off to the Controller. The summaries are sent
 * to the Controller every 5 minutes.
 *
 */
public class ArgumentCleaner implements TraceEntryProcessor {
    private static final String[] strings;
    private static final Logger logger;
    static{
        String[] strs = new String[25];
        strs[0] = decodeString(decodeChars(""));
        strs[1] = decodeString(decodeChars(""));
        strs[2] = decodeString(decodeChars(""));
        strs[3] = decodeString(decodeChars(""));
        strs[4] = decodeString(decodeChars(""));
        strs[5] = decodeString(decodeChars(""));
        strs[6] = decodeString(decodeChars(""));
        strs[7] = decodeString(decodeChars(""));
        strs[8] = decodeString(decodeChars(""));
        strs[9] = decodeString(decodeChars(""));
        strs[10] = decodeString(decodeChars(""));
        strs[11] = decodeString(decodeChars(""));
        strs[12] = decodeString(decodeChars(""));
        strs[13] = decodeString(decodeChars(""));
        strs[14] = decodeString(decodeChars(""));
        strs[15] = decodeString(decodeChars(""));
        strs[16] = decodeString(decodeChars(""));
        strs[17] = decodeString(decodeChars(""));
        strs[18] = decodeString(decodeChars(""));
        strs[19] = decodeString(decodeChars(""));
        strs[20] = decodeString(decodeChars(""));
        strs[21] = decodeString(decodeChars(""));
        strs[22] = decodeString(decodeChars(""));
        strs[23] = decodeString(decodeChars(""));
        strs[24] = decodeString(decodeChars(""));
        strings = strs;
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    /**
     * Status flag.
     * true means new submissions are dropped.
     */
    private static volatile boolean suspended = false;

    /**
     * Marker for snapshot calls accumulated for exit point and endpoint transactions.
     */
    public static final String tagCollections = decodeString(decodeChars(""));
    /**
     * Marker for snapshot calls attached to transaction snapshots.
     */
    public static final String tagSnapshotCalls = decodeString(decodeChars(""));

    // queue capacity
    private static int queueCapacity;
    /**
     * Period in milliseconds of the fast polling task.
     */
    public static  int configPollMs;
    // report interval - send all accumulated data to controller every 5min
    public static int reportIntervalMs;

    // non-zero makes the processing loops stop early
    public static int abortFlag = 0;

    /**
     * The only instance.
     */
    static ArgumentCleaner instance;
    static {
        // all values in milliseconds:
        configPollMs = 100;
        queueCapacity = 2048;
        reportIntervalMs = 300000;      // report to controller every 5min

        instance = new ArgumentCleaner();
    }

    /**
     * Scheduled task running every {@link #configPollMs} milliseconds.
     * Instance of {@link ArgumentCleanerTask}.
     */
    private ScheduledTask configTask;
    /**
     * Scheduled task for sending summaries to controller.
     * Instance of {@link StatsReportTask}.
     */
    private ScheduledTask windowTask;
    /**
     * Queue which receives the snapshot calls
     */
    private TraceQueue<Object> queue;
    /**
     * Sync for any work with collector.
     */
    private final Object lock = new Object();
    /**
     * Receives call summaries and combines into windowed TopSummaryStatsItem
     */
    private CallStatsStore collector;
    /**
     * Size of processing chunk
     */
    public static volatile int batchLimit = 50;

    /**
     * Last flush in epoch milliseconds
     */
    private long lastFlushTime;

    /**
     * Shared parameterizer, scratch object.
     */
    private SqlParameterizer parameterizer;

    /**
     * Instantiates a ArgumentCleaner object.
     * Schedules the polling task and the report-to-controller task.
     */
    private ArgumentCleaner() {
        collector = new CallStatsCollector();
        queue = new BoundedTraceQueue<Object>(queueCapacity, new LoggerAdapter(logger), this);
        configTask = AgentConfiguration.getFastScheduler().scheduleWithFixedDelay(new ArgumentCleanerTask(this), configPollMs, configPollMs, AgentTimeUnit.MILLISECONDS);

        logger.info(strings[7] + configPollMs + strings[6]);
        scheduleWindow();
        lastFlushTime =  TimeUtil.currentTimeMillis();
    }

    /**
     * Schedules summaries sending aligned to the 5 minute cycle.
     */
    private void scheduleWindow(){
        final int cycle = 5;
        int min = TimeFormatter.getMinuteOfHour(TimeUtil.currentTimeMillis());
        int rem = min % cycle;
        // schedule for next 5min cycle
        windowTask = AgentConfiguration.getScheduler().scheduleAtFixedRate(new StatsReportTask(this),
                reportIntervalMs - rem * 60 * 1000, reportIntervalMs, AgentTimeUnit.MILLISECONDS);
        logger.info(strings[22] + (reportIntervalMs / 1000 / 60) + strings[23]);
    }

    /**
     * Submits a chunk of data to the queue, it will be later transformed
     * into TopSummaryStatsItem-s.
     * @param payload data array
     */
    public static void submit(Object[] payload){
        if(suspended){
            return;
        }
        instance.queue.add(payload);
    }

    public static void suspend(){
        suspended = true;
    }

    public static void resume(){
        suspended = false;
    }

    /**
     * Suspends submissions and clears the collector.
     */
    public static void suspendAndClear(){
        int flag = abortFlag;

        suspended = true;
        synchronized (instance.lock) {
            instance.collector.takeAll();
        }
        if(AFastMethodInterceptor.trackingEnabled){
            flag++;
            abortFlag = flag;
        }
    }

    public static void resumeAfterClear(){
        abortFlag = 0;
        suspended = false;
    }

    /**
     * Remove one chunk from queue, process it and put results into collector.
     * This method may call collector accessors.
     * @param entry chunk from queue
     * @param trace has trace
     * @param traceLine trace action
     */
    private void processEntry(Object entry, final boolean trace, final String traceLine){
        final int flag = abortFlag;
        try {
            if(trace && null != traceLine){
                logger.trace(traceLine);
            }

            // array layout
            Object[] data = (Object[])entry;
            String tag = (String)data[0];
            if(tag == tagCollections){
                List<ExitCallContext> contx = (List<ExitCallContext>)data[1];
                Map<String, Map<String, SnapshotExitCall>> exits = (Map<String, Map<String, SnapshotExitCall>>)data[2];
                Map<String, Map<String, SnapshotExitCall>> bys = (Map<String, Map<String, SnapshotExitCall>>)data[3];
                Map<String, Map<String, SnapshotExitCall>> svcs = (Map<String, Map<String, SnapshotExitCall>>)data[4];
                Map<String, Map<String, SnapshotExitCall>> custm = (Map<String, Map<String, SnapshotExitCall>>)data[5];

                // exit call contexts
                if(null != contx){
                    for(ExitCallContext ctx : contx){
                        processContext(ctx, null, trace);
                        if(flag != 0){
                            break;
                        }
                    }
                }
                // EXIT CALLS
                if(null != exits){
                    processExitCallMap(exits, null, trace);
                }
                // BY
                if(null != bys){
                    processExitCallMap(bys, null, trace);
                }
                // ENDPOINTS
                if(null != svcs){
                    processExitCallMap(svcs, null, trace);
                }
                // CUSTOM
                if(null != custm){
                    processExitCallMap(custm, null, trace);
                }
                if(flag == 0){
                    return;
                }
            }

            if(tag == tagSnapshotCalls){
                // enum calls
                int len = data.length;
                for(int i = 1;i < len;i += 2){
                    String txnId = (String)data[i];
                    SnapshotExitCall[] calls = (SnapshotExitCall[])data[i+1];
                    if(null != calls){
                        for(SnapshotExitCall call : calls){
                            processExitCall(call, txnId, trace);
                            if(flag != 0){
                                break;
                            }
                        }
                    }
                    if(flag != 0){
                        return;
                    }
                }
            }
        } catch(Throwable e){
            logger.error(strings[8], e);
        }
    }

    /**
     * Process grouped collections
     * @param callMap collection of calls
     * @param txnId txn identifier
     * @param trace is it debug mode
     */
    private void processExitCallMap(Map<String, Map<String, SnapshotExitCall>> callMap, String txnId, boolean trace){
        final int flag = abortFlag;
        for(String id : callMap.keySet()){
            Map<String, SnapshotExitCall> calls = callMap.get(id);
            if(null != calls){
                for(SnapshotExitCall call : calls.values()){
                    processExitCall(call, txnId, trace);
                    if(flag != 0){
                        break;
                    }
                }
            }
            // throw away the mapping
            releaseMap(calls);
            if(flag != 0){
                break;
            }
        }
        releaseNestedMap(callMap);
    }

    /**
     * Put map to the pool
     * @param calls mapping
     */
    private void releaseMap(Map<String, SnapshotExitCall> calls){
        if(SnapshotMapPool.ownsMap(calls)){
            MapPoolUtil.release((PooledMap)calls);
        }
    }

    /**
     * Put nested map to the pool
     * @param calls mapping
     */
    private void releaseNestedMap(Map<String, Map<String, SnapshotExitCall>> calls){
        if(SnapshotMapPool.ownsNestedMap(calls)){
            MapPoolUtil.release((PooledMap)calls);
        }
    }

    /**
     * Checks whether a call took long enough to be recorded.
     * @param time duration in milliseconds
     * @return significant data
     */
    private boolean isSignificant(TransactionExitPointType type, int time){
        // database calls have their own threshold
        if(null != type && ExitCallTypes.isDatabaseCall(type)){
            return time >= SnapshotConfig2.flushIntervalSeconds;
        }
        return time >= SnapshotConfig2.batchSize;
    }

    /**
     * Turn SnapshotExitCall to TopSummaryStatsItem and accumulate in local collector.
     * @param val call object
     * @param txnId if not null, transaction is a part of snapshot
     * @param trace is it tracing mode
     */
    private void processExitCall(SnapshotExitCall val, String txnId, boolean trace){
        if(val.isCustomActivity()){
            return;
        }

        int duration = val.getMaxTimeTakenInMs();
        // sort out fast and insignificant
        if(!isSignificant(val.getType(), duration)){
            return;
        }

        String agent = val.getToComponentId();
        String detail = val.getDetailString();
        if(StringUtils.isEmpty(detail)){
            return;
        }
        // normalize the statement so that similar calls aggregate together
        if(txnId == null &&
           null != val.getType() && ExitCallTypes.isDatabaseCall(val.getType())
           && (val.containsProperty(strings[21],  strings[20])
               || SnapshotService3.alwaysParameterizeSql)){
            detail = prepareDetail(detail);
        }

        String name;

        int samples = val.getCount();
        int totalTime = val.getTimeTakenInMillis();
        int max = val.getMaxTimeTakenInMs();
        int min = val.getMinTimeTakenInMs();

        name = (val.getExitPointName() == null)?
                    EnumUtils.enumNameCopy(val.getType(), val.getType())
                        :val.getExitPointName();


        if(!trace){
            synchronized (lock) {
                instance.collector.record(agent, name, txnId, samples, totalTime, max, min, detail);
            }
            if(abortFlag == 0){
                return;
            }
        }

        int fn = (int) TransactionMonitorService.getTransactionMonitor().getNodeConfig().getComponentID();
        logTrace(agent, detail, samples, totalTime, max, min, totalTime / samples, name, fn);
    }

    /**
     * Normalizes a detail string with the shared SQL parameterizer.
     * @param cleaner content
     * @return normalized string.
     */
    private String prepareDetail(String cleaner){
        if(parameterizer == null){
            parameterizer = new SqlParameterizer(cleaner);
        }
        parameterizer.parse(cleaner);
        return parameterizer.getParameterizedSql();
    }

    /**
     * Turn an exit call context to TopSummaryStatsItem and accumulate in local collector.
     * @param val call object
     * @param txnId if not null, transaction is a part of snapshot
     * @param trace is it tracing mode
     */
    private void processContext(ExitCallContext val, String txnId, boolean trace){
        String agent;
        String name ;
        // unify to Hierarchical/Base call model
        agent = val.getResolvedComponentId() == null ? val.getDefaultComponentId() : val.getResolvedComponentId();
        name = val.getExitPointName();
        String detail = val.getDetailString();
        if(val.isCustomActivity() || StringUtils.isEmpty(detail)){
            return;
        }

        if(txnId == null &&
            val.getType() != null
            && ExitCallTypes.isDatabaseCall(val.getType())){
            detail = prepareDetail(detail);
        }

        int samples = 1;
        int time = val.getTimeTakenInMs();
        int max = -1; // not set here
        int min = -1; // not set here

        if(!isSignificant(val.getType(), time)){
            return;
        }

        if(!trace){
            synchronized (lock) {
                instance.collector.record(agent, name, txnId, samples, time, max, min, detail);
            }
            if(abortFlag == 0){
                return;
            }
        }

        int fn = (int) TransactionMonitorService.getTransactionMonitor().getNodeConfig().getComponentID();
        logTrace(agent, detail, samples, time, max, min, time / samples, name, fn);
    }

    /**
     * Process a batch from the queue.
     */
    static void drainQueueOf(ArgumentCleaner cleaner){
        cleaner.drainQueue();
    }

    /**
     * Process up to {@link #batchLimit} entries from the queue.
     */
    private void drainQueue(){
        final int flag = abortFlag;

        TraceQueue<Object> q = instance.queue;
        Object entry;

        int quota = batchLimit;
        // check the quota first so that no entry is taken and then dropped
        while(quota > 0 && null != (entry = q.poll())){
            processEntry(entry, false, null);
            quota--;
            if(flag != 0){
                break;
            }
        }
    }

    /**
     * Process given entry and perform trace.
     * When tracing, entry is processed to string and sent out. If
     * processing results wrong values, they will be visible in trace.
     * No data is sent to any collector. Use for debug purposes only.
     * @param entry data probe
     * @param info trace row
     */
    public void process(Object entry, String info){
        processEntry(entry, true, info);
    }

    /**
     * Writes one processed call to the trace log.
     * @param fromAgent            from agent
     * @param realMetricName       metric name
     * @param aggregatedName       exit point name
     */
    private void logTrace(String fromAgent, String realMetricName, int cnt,
                          int sum, int max, int min, int avg,
                          String aggregatedName, int fn) {
        StringBuilder sb = new StringBuilder();

        sb.append("").append(strings[11])
          .append(realMetricName)
          .append(strings[17])
          .append(aggregatedName)
          .append(strings[12])
          .append(sum)
          .append(strings[15])
          .append(max)
          .append(strings[13])
          .append(min)
          .append(strings[9])
          .append(cnt)
          .append(strings[14])
          .append(avg)
          .append(strings[19])
          .append(fn)
          .append(strings[10])
          .append(fromAgent)
          .append(strings[18]);
        logger.trace(strings[16] + sb.toString()+ "");
    }

    /**
     * Takes the collected summaries and sends them to controller.
     */
    private void flushStats(){
        Map<String, TopSummaryCollector> map = null;

        // save current flush time;
        long flushTime = lastFlushTime;
        synchronized (lock) {
            map = instance.collector.takeAll();
            // timestamp
            lastFlushTime = TimeUtil.currentTimeMillis();
        }

        ClockSkew skew =
                TransactionMonitorService.getTransactionMonitor()
                        .getNodeConfig().getSkewHandler().getClockSkew();
        long sms = flushTime;
        // adjust for clock skew
        if(skew.active){
            if(skew.ahead){
                sms += skew.offsetMs;
                if(abortFlag != 0){
                    sms -= skew.offsetMs;
                }
            } else {
                sms -= skew.offsetMs;
            }
        }
        int min = TimeFormatter.getMinuteOfHour(sms);
        min -= min % 5;
        long ts = TimeFormatter.atMinute(sms, min);
        if(map == null || map.isEmpty()){
            return;
        }

        sendStats(map, ts);
    }

    /**
     * Send to controller summaries of calls gathered during last collection window.
     * @param map           collected call summaries by name
     * @param getTimeMillis timestamp of the reporting window
     */
    private void sendStats(Map<String, TopSummaryCollector> map, long getTimeMillis) {
        final int doWhile = abortFlag;

        try {
            LoggerAdapter logAdapter;
            TopSummaryStatsRequest control;
            ControllerContext ctx;
            TopSummaryStatsRequest log;

            logAdapter = new LoggerAdapter(logger);
            control = AgentKernelHolder.getKernel().createTopSummaryStatsRequest(logAdapter,
                                          TransactionMonitorService.getTransactionMonitor().getNodeConfig().getControllerHost(),
                                          TransactionMonitorService.getTransactionMonitor().getNodeConfig().getControllerPort(), TransactionMonitorService.getTransactionMonitor().getNodeConfig().getMachineID());
            // concatenate all collections into one big collection

            List<TopSummaryStatsItem> all = new ArrayList<TopSummaryStatsItem>();

            for (String name : map.keySet()) {

                TopSummaryCollector summaries = map.get(name);
                all.addAll(summaries.getTopSummaries(getTimeMillis));

                if (doWhile != 0) {
                    break;
                }
            }
            if(logger.isDebugEnabled()){
                logSummaries(all);
            }
            if(AgentDebugEventSender.hasTSSListeners) {
                AgentDebugTSSEvent tssEvent = new AgentDebugTSSEvent(strings[2], all);
                AgentDebugEventSender.getInstance().onEvent(tssEvent);
            }
            control.setItems(all);
            control.setNodeId(TransactionMonitorService.getTransactionMonitor().getNodeConfig().getNodeIDString());
            ctx = control.execute();
            if(ctx.isFailed()){
                logger.warn(strings[0] + ctx.getFailureReason());
                if(doWhile == 0){
                    return;
                }
            }

            log = AgentKernelHolder.getKernel().readTopSummaryStatsResponse(ctx, logAdapter);
            if (log.isRequestLoggingEnabled()) {
                RequestLogger.logRequestPair(strings[4], control, log);
            }

            if(!log.isSuccess()){
                logger.warn(strings[1] + log.getStatusMessage());
            }

        } catch (RestConfigException ex) {
            logger.error(strings[3], ex);
        } catch (Throwable ex){
            logger.error(strings[5], ex);
        }
    }

    private void logSummaries(Collection<TopSummaryStatsItem> all){
        final int doWhile = abortFlag;

        logger.debug(strings[24]);
    	for(TopSummaryStatsItem item : all){
    		logger.debug(item.toString());
    		if(doWhile != 0){
                break;
            }
    	}
    }

    /**
     * Returns whether new submissions are dropped.
     */
    static boolean isSuspended() {
        return suspended;
    }

    /**
     * Queues the exit calls of a snapshot for summarizing.
     */
    public static void clean(Object[] payload) {
        submit(payload);
    }

    static boolean isDisabled() {
        return suspended;
    }

    static void runCleanup(ArgumentCleaner cleaner) {
        cleaner.drainQueue();
    }

    /**
     * Flush accumulated collections.
     */
    static void flushStatsOf(ArgumentCleaner cleaner){
        cleaner.flushStats();
    }

    /**
     * Access to singular logger object.
     * @return Shared instance.
     */
    static Logger getLogger() {
        return logger;
    }

    private static char[] decodeChars(String str){
        char[] cs = str.toCharArray();
        if(cs.length == 1){
            cs[0] ^= 0x2f;
        }
        return cs;
    }

    private static String decodeString(char[] cs){
        int i;
        for(i = 0;i < cs.length;++i){
            char c = cs[i];
            char q;
            switch(i % 5){
                case 0:{
                    q = 'R';
                } break;
                case 1:{
                    q = 'M';
                } break;
                case 2:{
                    q = '5';
                } break;
                case 3:{
                    q = ';';
                } break;
                default:{
                    q = '/';
                }
            }
            cs[i] = (char)(c ^ q);
        }
        return new String(cs).intern();
    }
}
