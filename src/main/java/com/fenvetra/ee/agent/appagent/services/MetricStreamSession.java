/*
 * Handles transient METRIC_STREAM operations. Each MetricStreamRequest parameter is looked up in
 * the metric aggregation service and turned into a metric source, and all resolved sources go to
 * one MetricStreamingTask. That task shares the pendingEvents queue, and drainEvents empties the
 * queue for callers. Parameters whose metric is not found yet are retried 30 seconds later by a
 * MetricStreamTask, which checks that the same operation is still current. A new operation and
 * stopOperation both reset the stream first: the processor stops, the queue is cleared and any
 * pending retry is cancelled.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.AgentClock;
import com.fenvetra.ee.agent.commonservices.SessionCallback;
import com.fenvetra.ee.agent.commonservices.TransientOperationSession;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.CountingMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.RollingMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.SampledMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.SimpleMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.SummingMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.TimedMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricLookupException;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.SESSION_TYPE;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.MetricStreamRequest;
import com.fenvetra.ee.events.OperationContext;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class MetricStreamSession implements TransientOperationSession {

    private final static Logger LOG = Logger.getLogger(decode(unmask("")));

    private static final String[] MESSAGES = {decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask(""))};

    /**
     * Volatile because MetricStreamTask reads it on a scheduler thread through getOperation to see
     * whether its operation is still current.
     */
    private volatile OperationContext operation;
    private String opId;

    /**
     * Passed to the streaming task at construction, then emptied by drainEvents and cleared by
     * resetStream; it is the only channel for streamed events.
     */
    private final LinkedBlockingQueue<TransientEventData> pendingEvents = new LinkedBlockingQueue<TransientEventData>();

    private final Scheduler scheduler;
    private final MetricStreamingTask queueProcessor;
    /**
     * Holds only the most recent scheduled retry, so resetStream can cancel just that one.
     */
    private ScheduledTask pendingTask;
    private MetricAggregationService aggregator;


    public MetricStreamSession(AgentClock clock, Scheduler scheduler, MetricAggregationService aggregator) {
        this.scheduler = scheduler;
        this.aggregator = aggregator;
        // The processor keeps this scheduler and queue for the session's whole life; operations
        // only swap its context and sources.
        queueProcessor = new MetricStreamingTask(this.scheduler, pendingEvents, clock);
    }

    @Override
    public TransientOperationConstants.SESSION_TYPE getSessionType() {
        return TransientOperationConstants.SESSION_TYPE.METRIC_STREAM;
    }

    @Override
    public Set<TransientEventData> processEvents(Set<OperationContext> oprs){
        // A null input gives null, not an empty set.
        if (oprs != null) {
            Set<TransientEventData> s = new HashSet<TransientEventData>();
            for(OperationContext o : oprs){
               // handleOperation returns null on every path, so nothing is added and each
               // operation is only logged at debug level.
               TransientEventData due = handleOperation(o);
               if(due!=null){
                   s.add(due);
               }
               else if(LOG.isDebugEnabled()){
                   LOG.debug(
                           MESSAGES[7]
                                   + o);
               }
            }
            return s;
        }
        return null;
    }

    // dispatchers
    public TransientEventData handleOperation(OperationContext opr) {

        // Operations are matched by the enum constant's name; any other operation is ignored and
        // leaves the running stream unchanged.
        if (opr.getOperation().equals(TransientOperationConstants.OPERATIONS.METRIC_STREAM.name())) {
            // Stored before processOperation runs, because processOperation reads the field rather
            // than taking a parameter.
            this.operation = opr;
            processOperation();
        }
        return null;
    }

    private void processOperation(){
        // The reset runs even when operation is null, which is how stopOperation tears the stream
        // down without restarting it.
        resetStream();
        if(operation != null){
            queueProcessor.setOperationContext(operation);
            dispatchParameters(operation.getNvpList());
        }
    }

    private void dispatchParameters(ITransientOperationParameters[] params){

        // Collects the parameters whose metric could not be found, so they can be retried later.
        ArrayList<ITransientOperationParameters> deferredParams = new ArrayList<ITransientOperationParameters>();
        // handle parameters as they come
        List<MetricSource> sources = resolveMetrics(params, deferredParams);

        // The processor is started only when at least one source resolved.
        if(sources.size()>0){
            queueProcessor.addMetricSources(sources);
            queueProcessor.start();
        }

        // This method also runs from the retry task, so a retry that still misses metrics
        // schedules a further retry. For example, a metric that appears after 70 seconds is picked
        // up on the third pass, at about 90 seconds. The opId is captured here so the retry can
        // tell whether the operation has been replaced.
        if(deferredParams.size()>0 && operation != null){
            final String opId = this.operation.getOpId();

            LOG.info(MESSAGES[6]);
            // Overwrites any earlier handle, so only this retry stays cancellable by resetStream.
            pendingTask = scheduler.schedule(new MetricStreamTask(this,opId,deferredParams), 30L, AgentTimeUnit.SECONDS);
        }

    }


    private List<MetricSource> resolveMetrics(ITransientOperationParameters[] params, List<ITransientOperationParameters> deferredParams) {
        List<MetricSource> activeParameters = new ArrayList<MetricSource>();

        for(ITransientOperationParameters param : params){
            if(param instanceof MetricStreamRequest) {
                String metricPath = ((MetricStreamRequest)param).getMetricPath();
                Long metricId = ((MetricStreamRequest)param).getMetricId();

                // The key is always built with SUM and three null parts; the aggregator class that
                // comes back decides which source type is used.
                MetricKey key = new MetricKey(metricPath,MetricAggregatorType.SUM,null,null,null);
                try {
                    MetricAggregator metric = this.aggregator.findAggregator(key);
                    if(metric != null) {
                        // Sampled aggregators only get a warning and still go through the type
                        // checks below.
                        if(metric instanceof SampledMetricAggregator) {
                            LOG.warn(MESSAGES[5] +metricPath + MESSAGES[4]);
                        }

                        // The checks run in order and the first match wins. Counting and summing
                        // aggregators share one source type, and rolling and timed sources also
                        // get this session and the CURRENT rollup.
                        if(metric instanceof SimpleMetricAggregator)
                            activeParameters.add(new SimpleMetricSource(metricPath, metricId, metric));
                        else if(metric instanceof CountingMetricAggregator || metric instanceof SummingMetricAggregator)
                            activeParameters.add(new AccumulatedMetricSource(metricPath, metricId, metric));
                        else if(metric instanceof RollingMetricAggregator)
                            activeParameters.add(new RollingMetricSource(this, metricPath, metricId, metric, MetricTimeRollupType.CURRENT));
                        else if(metric instanceof TimedMetricAggregator)
                            activeParameters.add(new TimedMetricSource(this, metricPath, metricId, metric, MetricTimeRollupType.CURRENT));
                        else {
                            // Unsupported aggregator types are logged and dropped; they are not
                            // deferred.
                            LOG.warn(MESSAGES[1]+metric.getName()+MESSAGES[3]);
                        }

                        // Any aggregator that was found, supported or not, skips the throw below.
                        continue;
                    }
                    // A null lookup is turned into the same exception as a failed lookup, so both
                    // end up in the deferred list.
                    throw new MetricLookupException(metricPath);
                } catch (MetricLookupException e) {
                    LOG.warn(MESSAGES[2]+metricPath+ MESSAGES[0]);
                    deferredParams.add(param);
                }
            }
        }

        return activeParameters;
    }

    /**
     * cancel(false) lets a retry that is already running finish; a later retry still checks the
     * opId.
     */
    private void resetStream(){
        queueProcessor.stop();
        pendingEvents.clear();
        if(pendingTask != null){
            pendingTask.cancel(false);
        }
    }

    public void dispatchEvents(Set<OperationContext> evts, SessionCallback callback) {
        if(evts != null && evts.size()!=0) {
            // Null or empty sets are ignored; otherwise an EventDispatchTask runs one second
            // later.
            scheduler.schedule(new EventDispatchTask(this, evts, callback), 1L, AgentTimeUnit.SECONDS);
        }
    }

    @SuppressWarnings("unchecked")
    public void dispatchEvent(OperationContext evt, SessionCallback callback) {
        // A single event is wrapped in a one-element set so it takes the same delayed path.
        Set s = new HashSet();
        s.add(evt);
        dispatchEvents(s, callback);
    }

    @Override
    public void setOpId(String opId) {
        this.opId = opId;
    }

    /**
     * With operation null, processOperation only resets, so streaming stops and hasOpId returns
     * false.
     */
    public void stopOperation(String operation) {
        opId = null;
        this.operation = null;
        processOperation();
    }

    public String getOpId() {
        return opId;
    }

    @Override
    public boolean hasOpId() {
        return getOpId() != null;
    }

    /**
     * drainTo moves every event queued at that moment without blocking; it gives an empty list
     * when none are waiting.
     */
    public List<TransientEventData> drainEvents() {
        List<TransientEventData> events = new ArrayList<TransientEventData>();
        pendingEvents.drainTo(events);
        return events;
    }

    /**
     * Static accessors let MetricStreamTask read the current operation, re-dispatch parameters and
     * reuse this logger.
     */
    static OperationContext getOperation(MetricStreamSession session) {
        return session.operation;
    }

    static void dispatchDeferredParameters(MetricStreamSession session, ITransientOperationParameters[] params) {
        session.dispatchParameters(params);
    }

    static Logger getLogger() {
        return LOG;
    }

    // strings are stored XOR-masked
    private static char[] unmask(String s) {
        // Single-character strings get an extra XOR with a fixed value before decode.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5a;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its position modulo five, and the result is
        // interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
