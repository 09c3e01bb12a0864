/*
 * Runs on a fixed five-second schedule to turn error keys into server-side values and report how
 * often each key occurred. Callers anywhere use the static enableError methods to mark a key as
 * seen and add to its counter. Each run asks the report client for values for keys that are marked
 * but not yet resolved, stores them in countsByKey and passes the map to the error store. It then
 * reports and resets every resolved key's counter. State lives in static maps, so calls made
 * before or between runs, or made through another instance, show up in the next run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorReportClient;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BooleanFlag;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.javaspecific.KeyIterator;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ErrorMonitorTask implements JavaSpecificHook, ErrorProcessor
{
    private static Logger logger = Logger.getLogger(decodeXorChars(toXorChars("")));

    /**
     * Index 0 is logged when a run fails, 1 prefixes the debug timing, and 2 prefixes the
     * scheduled handle logged by the constructor.
     */
    private static final String[] logMessages = new String[]
    {
            decodeXorChars(toXorChars("")),
            decodeXorChars(toXorChars("")),
            decodeXorChars(toXorChars(""))
    };

    /**
     * These must stay above errorKeys and the static block that follows, because static
     * initializers run in text order. Placed later, they would still be null when the array is
     * built.
     */
    public static final String errorKeyB = decodeXorChars(toXorChars(""));
    public static final String errorKeyC = decodeXorChars(toXorChars(""));
    public static final String errorKeyD = decodeXorChars(toXorChars(""));
    public static final String errorKeyE = decodeXorChars(toXorChars(""));
    public static final String errorKeyF = decodeXorChars(toXorChars(""));
    public static final String errorKeyG = decodeXorChars(toXorChars(""));
    public static final String errorKeyH = decodeXorChars(toXorChars(""));
    public static final String errorKeyI = decodeXorChars(toXorChars(""));
    public static final String errorKeyJ = decodeXorChars(toXorChars(""));
    public static final String errorKeyK = decodeXorChars(toXorChars(""));
    public static final String errorKeyL = decodeXorChars(toXorChars(""));
    public static final String errorKeyM = decodeXorChars(toXorChars(""));
    public static final String errorKeyN = decodeXorChars(toXorChars(""));
    public static final String errorKeyO = decodeXorChars(toXorChars(""));
    public static final String errorKeyP = decodeXorChars(toXorChars(""));
    public static final String errorKeyQ = decodeXorChars(toXorChars(""));
    public static final String errorKeyR = decodeXorChars(toXorChars(""));
    public static final String errorKeyS = decodeXorChars(toXorChars(""));
    public static final String errorKeyT = decodeXorChars(toXorChars(""));
    public static final String errorKeyU = decodeXorChars(toXorChars(""));
    public static final String errorKeyV = decodeXorChars(toXorChars(""));
    public static final String errorKeyW = decodeXorChars(toXorChars(""));
    public static final String errorKeyX = decodeXorChars(toXorChars(""));
    public static final String errorKeyY = decodeXorChars(toXorChars(""));

    // Keys that are registered with the error store and monitored; errorKeyR, errorKeyS and errorKeyT are not among them.
    private static final String[] errorKeys = new String[] {
            errorKeyB,
            errorKeyC,
            errorKeyD,
            errorKeyE,
            errorKeyF,
            errorKeyG,
            errorKeyH,
            errorKeyI,
            errorKeyJ,
            errorKeyK,
            errorKeyY,
            errorKeyU,
            errorKeyV,
            errorKeyW,
            errorKeyX,
            errorKeyL,
            errorKeyM,
            errorKeyN,
            errorKeyO,
            errorKeyP,
            errorKeyQ
    };

    /**
     * Every monitored key starts here with a false flag, so run asks about a key only after some
     * enableError call has marked it.
     */
    private static final CacheMap<String, BooleanFlag> flagsByKey = new CacheMap<String, BooleanFlag>();
    static
    {
        for (String errorKey : errorKeys)
        {
            flagsByKey.put(errorKey, new BooleanFlag(false));
        }
    }
    /**
     * countsByKey gets a value for a key only once run has resolved it, while recordMetric fills
     * metricsByKey.
     */
    static CacheMap<String, ComponentId> countsByKey = new CacheMap<String, ComponentId>();
    static CacheMap<String, Counter> metricsByKey = new CacheMap<String, Counter>();

    private IConfigurationChannel configChannel;
    private ErrorEventProcessor errorStore;

    /**
     * This field is static and replaced by every constructor call. The client from the most
     * recently built instance is therefore used by all instances, including by flushErrors.
     */
    private static ErrorReportClient errorQueryClient;

    private ScheduledTask scheduledHandle;

    public ErrorMonitorTask(IConfigurationChannel configChannel,  ErrorEventProcessor errorStore)
    {
        this.configChannel = configChannel;
        this.errorStore = errorStore;

        for (String errorKey : errorKeys)
        {
            errorStore.registerErrorKey(errorKey, new StringErrorKey(errorKey));
        }

        errorQueryClient = new ErrorReportClient(this.configChannel);

        // The first run comes five seconds after construction, with one run every five seconds
        // after that.
        this.scheduledHandle = AgentConfiguration.getScheduler().scheduleAtFixedRate(this, 5L, 5L, AgentTimeUnit.SECONDS);

        logger.info(logMessages[2] + scheduledHandle);
    }

    public static CacheMap<String, Counter> getErrorMetrics()
    {
        return metricsByKey;
    }

    public static CacheMap<String, BooleanFlag> getErrorFlags()
    {
        return flagsByKey;
    }

    public void run()
    {
        long start = 0L;
        try
        {
            if (this.configChannel == null)
            {
                return;
            }
            if ((!this.configChannel.isInitializedAndAgentEnabled()))
            {
                return;
            }

            if (logger.isDebugEnabled())
            {
                start = TimeUtil.currentTime();
            }
            // There are 21 monitored keys. Once all 21 have values, the size test fails and no
            // query is made, but metrics are still reported.
            if ((countsByKey.size() != errorKeys.length) && (this.configChannel.isInitializedAndAgentEnabled()))
            {
                List errorRequests = new ArrayList();

                for (String errorKey : errorKeys)
                {
                    // A key is requested only if it was enabled at least once and has no value
                    // yet. The key itself is passed as all three identifying arguments.
                    if ((!countsByKey.containsKey(errorKey)) && (flagsByKey.get(errorKey).get()))
                    {
                        Object errorRequest = DiagnosticDataFactory.create(errorKey, errorKey, errorKey, ApplicationDiagnosticDataType.ERROR);
                        errorRequests.add(errorRequest);
                    }
                }
                if (errorRequests.size() > 0)
                {
                    // The result map is read as String keys with Long values, and the casts below
                    // rely on that.
                    Map countMap = errorQueryClient.queryErrors(errorRequests, logger).getResultMap();
                    if (countMap != null)
                    {
                        for (String errorKey : (Set<String>) countMap.keySet())
                        {
                            // Once stored, a key is left out of every later request, because the
                            // containsKey test above skips it.
                            countsByKey.put(errorKey, new ComponentId((Long)countMap.get(errorKey)));
                        }

                        this.errorStore.updateErrors(countMap);
                    }
                }
            }
            // This step runs on every cycle that gets past the config checks, whether or not a
            // query was made.
            reportMetrics();
        }
        catch (Throwable e)
        {
            // Any Throwable is logged and swallowed here, so it never leaves run.
            logger.error(logMessages[0], e);
            return;
        }
        finally
        {
            // The finally block also runs on the early returns above.
            if (logger.isDebugEnabled()) {
                logger.debug(logMessages[1] + (TimeUtil.currentTime() - start));
            }
        }
    }

    /**
     * Creates a missing counter with putIfAbsent. If two threads race, the loser drops its own new
     * counter and adds to the winner's, so no increment is lost.
     */
    private static void recordMetric(String key, int toAdd)
    {
        Counter metric = (Counter)metricsByKey.get(key);
        if (metric == null)
        {
            Counter newValue = new CounterState(0);
            metric = (Counter)metricsByKey.putIfAbsent(key, newValue);
            if (metric == null)
            {
                metric = newValue;
            }
        }
        metric.add(toAdd);
    }

    public static void enableErrorCount(String key, int toAdd)
    {
        // Null or empty keys are ignored, so they get neither a flag nor a counter.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // The flag is replaced with a new true flag on every call, not changed in place. A key
        // outside errorKeys can be added, but run never requests it.
        flagsByKey.put(key, new BooleanFlag(true));
        recordMetric(key, toAdd);
    }

    /**
     * For example, three calls between runs leave a count of 3 for the next report.
     */
    public static void enableError(String key)
    {
        enableErrorCount(key, 1);
    }

    public static void enableErrorKeyF()
    {
        enableError(errorKeyF);
    }

    public static void enableErrorKeyG() {
        enableError(errorKeyG);
    }

    /**
     * Only keys that already have a value are reported. Each report sends that value with the
     * counter read and reset to 0 by getAndSet, so every cycle reports only what happened since
     * the previous report. For example, a count of 3 is reported as 3 and then as 0 on the next
     * cycle, unless more calls arrive.
     */
    private void reportMetrics()
    {
        MetricsStore metricsStore = TransactionMonitorService.getTransactionMonitor().getMetricsStore();
        KeyIterator iterator = countsByKey.keyIterator();
        while (iterator.hasNext())
        {
            String key = (String) iterator.next();
            metricsStore.reportError(((ComponentId)countsByKey.get(key)).getValue().longValue(), ((Counter)metricsByKey.get(key)).getAndSet(0));
        }
    }

    /**
     * Uses the static client, so it needs at least one instance to have been built first.
     */
    public void flushErrors()
    {
        errorQueryClient.flush();
    }

    public void onStop() {}

    public void shutdown()
    {
        if (this.scheduledHandle != null)
        {
            // Passing false lets a run already in progress finish, and only later runs are
            // cancelled.
            this.scheduledHandle.cancel(false);
        }
    }

    // Decodes the obfuscated string constants.
    private static char[] toXorChars(String s) {
        // Only a one-char string is changed, with its single char XOR-ed by a fixed value. Longer
        // strings come back as their plain chars, to be handled by decodeXorChars.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            char[] target = chars; int value = target[0]; target[0] = (char)(value ^ 0x72);
        }
        return chars;
    }

    private static String decodeXorChars(char[] array) {
        // This follows the same five-position XOR cycle as the other file, but with its own set of
        // values, and the array is changed in place before interning.
        int len = array.length;
        for (int i = 0; i < len; i++) {
            char c = array[i];
            switch (i % 5) {
                case 0:
                    array[i] = (char)(c ^ 0x16);
                    break;
                case 1:
                    array[i] = (char)(c ^ 0x47);
                    break;
                case 2:
                array[i] = (char)(c ^ 0x69);
                break;
                case 3:
                array[i] = (char)(c ^ 0x71);
                break;
                default:
                array[i] = (char)(c ^ 0x72);
                break;
            }
        }
        return new String(array).intern();
    }
}
