/*
 * Periodically reads a growing list of metric sources and publishes each batch as one
 * TransientEventData on a queue shared with a consumer. The expected order is: setOperationContext
 * first, then addMetricSources (which does nothing while the context is null), then start, which
 * runs this object every 5 seconds after a 5-second delay. Each run stamps its readings with one
 * adjusted timestamp and the current context's operation and session details. stop cancels the
 * schedule and clears both the context and the sources.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.StreamingMetricData;
import com.fenvetra.ee.events.OperationContext;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.agent.commonservices.ClockService;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class MetricStreamingTask implements JavaSpecificHook
{
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    private static final AgentLogger logAdapter = new LoggerAdapter(logger);
    /**
     * Acts as back-pressure: run publishes nothing while the queue holds more than this many
     * events.
     */
    private static final int maxQueueSize = 10;
    private static final RawMetricValue emptyMetricValue = new RawMetricValue(0L, 0L, 0L, 0L, 0L);
    
    private volatile ScheduledTask scheduledTask;
    private final LinkedBlockingQueue<TransientEventData> eventQueue;
    /**
     * Replaced as a whole array and never changed in place, so a reader always sees a complete
     * array.
     */
    private volatile ExecutionFlags [] metricSources = new ExecutionFlags[0];
    private final Scheduler scheduler;

    private final ClockService clockService;
    private volatile OperationContext operationContext;

    public MetricStreamingTask(Scheduler scheduler, LinkedBlockingQueue<TransientEventData> eventQueue, ClockService clockService)
    {
        this.scheduler = scheduler;
        this.eventQueue = eventQueue;
        this.clockService = clockService;
    }

    public void run()
    {
        // When this static flag is set, the loop below stops after the first source.
        boolean flag = ExecutionFlags.shortCircuit;
        // Reading the volatile field once keeps the whole pass on one array, even if
        // addMetricSources or stop swaps it meanwhile.
        ExecutionFlags[] metrics = this.metricSources;
        if (metrics == null) {
            return;
        }

        // With 10 queued events the run still adds an 11th; with 11 it logs and skips this cycle
        // entirely.
        if (eventQueue.size() > maxQueueSize) {
            logger.debug(strings[1]);
            return;
        }

        long ts = TimeUtil.now();
        // One adjusted timestamp is used for every reading and for the event itself, so a batch
        // shares a single time.
        long time = clockService.adjustTimestamp(ts);


        List<ITransientOperationResult> transferData = new ArrayList<ITransientOperationResult>();
        for (ExecutionFlags metric : metrics) {
            RawMetricValue value = metric.readValue(logAdapter);
            // The check avoids building the message string when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug(metric.getMetricName() + " " + metric.getMetricId() + strings[0] + value);
            }
            StreamingMetricData streamingMetricData = new StreamingMetricData();
            streamingMetricData.setMetricId(metric.getMetricId());
            streamingMetricData.setMetricName(metric.getMetricName());
            streamingMetricData.setType(metric.getType());
            streamingMetricData.setTimeStamp(new Date(time));
            streamingMetricData.setRawMetricValue(value == null ? null : value);
            transferData.add(streamingMetricData);
            if (flag) {
                break;
            }
        }

        TransientEventData data = new TransientEventData();
        // The context fields are copied at run time, so a later setOperationContext affects only
        // future events.
        data.setOperation(operationContext.getOperation());
        data.setOpId(operationContext.getOpId());
        data.setSessionId(operationContext.getSessionId());
        data.setSessionType(operationContext.getSessionType());
        data.setTimestamp(time);
        data.setData(transferData.toArray(new ITransientOperationResult[transferData.size()]));

        eventQueue.add(data);
    }

    public void addMetricSources(List<? extends ExecutionFlags> inMetricSources)
    {
        boolean flag = ExecutionFlags.shortCircuit;
        if (operationContext == null) {
            return;
        }
        
        // Copy-on-write: with 2 existing and 3 new sources, a length-5 array is built, the old
        // entries go to indices 0 and 1, and the new ones fill indices 2 to 4.
        ExecutionFlags[] newMetricSourcs = new ExecutionFlags[metricSources.length + inMetricSources.size()];
        System.arraycopy(metricSources, 0, newMetricSourcs, 0, metricSources.length);
        int i = metricSources.length;
        for (ExecutionFlags source : inMetricSources) {
            newMetricSourcs[i++] = source;
            if (flag) {
                break;
            }
        }
        // A single volatile write publishes the new array to run.
        metricSources = newMetricSourcs;
    }

    /**
     * Called when everything has to be purged.
     */
    public synchronized void stop(){
        if(scheduledTask != null) {
            // Passing false lets a run that is already in progress finish instead of interrupting
            // it.
            scheduledTask.cancel(false);
            scheduledTask = null;    
        }
        operationContext = null;
        this.metricSources = new ExecutionFlags[0];
    }

    public synchronized void start()
    {
        // The null check stops repeated start calls from scheduling the task twice.
        if(scheduledTask == null){
            scheduledTask = scheduler.scheduleRepeating(this, 5L, 5L, AgentTimeUnit.SECONDS);
        }
    }

    public void setOperationContext(OperationContext operationContext) {
        this.operationContext = operationContext;
    }

    public OperationContext getOperationContext() {
        return operationContext;
    }

    private static final String[] strings = new String[] {
            decode(toChars("")),
            decode(toChars(""))};

    private static String decode(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 112; break;
                case 1: key = 45; break;
                case 2: key = 122; break;
                case 3: key = 125; break;
                default: key = 42; break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
    /**
     * A single-character input gets one extra XOR with 42 before it is passed to decode; longer
     * inputs are returned unchanged.
     */
    private static char[] toChars(String str) {
        char [] chars = str.toCharArray();
        if (chars.length == 1) {
          chars[0] ^= 42;
        }
        return chars;
    }
}
