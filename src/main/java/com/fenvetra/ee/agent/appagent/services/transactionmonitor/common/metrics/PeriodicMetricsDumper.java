/*
 * Runs as a periodic hook for an ExitCallMetricCache. Each run takes the business-transaction
 * counts collected since the last run, reports them as a diagnostics event, and then logs the
 * collected exit-call metrics. Both maps are taken by swapping in an empty CacheMap, so values
 * recorded during a run land in the fresh map for the next one. The owner's last dump time marks
 * the start of each reported window.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.DiagnosticsMap;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.EventHelper;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

import java.util.Iterator;
import java.util.Map;

class PeriodicMetricsDumper
    implements JavaSpecificHook
    {
    private final ExitCallMetricCache owner;
    /**
     * Counts completed runs; it is used only to decide when to ask for a longer period.
     */
    private int runCount = 0;
    private long periodSeconds;
    private static final String[] strings;

    static
        {
        String[] decoded = new String[3];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        strings = decoded;
        }
    
    PeriodicMetricsDumper(ExitCallMetricCache owner, long periodSeconds)
        {
        this.owner = owner;
        this.periodSeconds = periodSeconds;
        }

    public void run()
        {
        // getAndSet hands this run the old map and leaves an empty one in place, so the same
        // counts are never read by two runs.
        CacheMap currentAccumulators = (CacheMap)ExitCallMetricCache.getBusinessTransactionCounts(this.owner).getAndSet(new CacheMap());
        long now = this.owner.getServerTime();
        // With nothing counted no event is sent, but the dump time still advances below, so the
        // next window starts now.
        if(!currentAccumulators.isEmpty())
            {
            Map window = AccumulatorSummary.toMap(currentAccumulators);
            Map report = EventHelper.getInstance().getDiagnosticsFormatter().format(new DiagnosticsMap(window));
            if(ExitCallMetricCache.getLogger().isDebugEnabled())
                {
                ExitCallMetricCache.getLogger().debug(strings[1] + report);
                }
            // The event spans from the previous dump time to now and carries the formatted report.
            AgentEventData evt = new AgentEventData(ExitCallMetricCache.getLastDumpTime(this.owner), NotificationSeverity.WARN, EventType.AGENT_DIAGNOSTICS, report, strings[2]);
            evt.setEndTime(now);
            evt.setSubType(strings[2]);
            ExitCallMetricCache.getAgentServices(this.owner).addEvent(evt);
            }
        ExitCallMetricCache.setLastDumpTime(this.owner, now);
        ++this.runCount;
        // After fifteen runs at a 60-second period, the owner is asked to schedule dumps every 300
        // seconds; this instance's periodSeconds does not change, so each later run here asks
        // again.
        if(this.periodSeconds == 60L && (long)this.runCount >= 15L)
            {
            this.owner.scheduleDump(300L);
            }
        // Runs after the counts are handled, whether or not an event was sent.
        this.logMetrics();
        }

    private void logMetrics()
        {
        int flag = Settings.controlFlag;
        // Swapped out like the counts, so each metric is logged by at most one run and the map
        // starts empty again.
        CacheMap calls = (CacheMap)ExitCallMetricCache.getExitCallMetrics(this.owner).getAndSet(new CacheMap());
        if(calls.size() > 0)
            {
            ExitCallMetricCache.getLogger().info(strings[0]);
            Iterator iter = calls.getValues().iterator();
            while(iter.hasNext())
                {
                ExitCallMetric ecm = (ExitCallMetric)iter.next();
                ExitCallMetricCache.getLogger().info(ecm.toString());
                // A non-zero flag stops the loop after the first entry.
                if(flag != 0)
                    break;
                }
            }
        }

    // Reverses the XOR obfuscation of a string literal, using a repeating five-value key.
    private static String decode(String encoded)
        {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; ++i)
            {
            int key;
            switch(i % 5)
                {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 50;
                    break;
                }
            chars[i] = (char)(chars[i] ^ key);
            }
        // The result is interned, so equal strings share one instance.
        return new String(chars).intern();
        }
    }
