/*
 * Measures the duration of matched method calls and reports them as info point metrics.
 * onMethodBegin returns the start time as the call state, or null when the account profile has
 * info points turned off. onMethodEnd computes the elapsed time and passes the call details to
 * InfoPointRecorder. reportInfoPoint applies a match point's filter, reports the call with its
 * error flag, adds the time to the transaction tracker when tracking allows, and reports each
 * configured metric value as a sum or an average. The should* overrides make the engine supply an
 * end callback, parameters and the return value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.KernelAccess;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InfoPointTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataGathering;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionTracker;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor to capture info points on methods.
 */
public class InfoPointInterceptor extends com.fenvetra.ee.agent.appagent.services.bciengine.FastMethodInterceptor
{
    /**
     * A format string with two slots, filled with the metric id and the value that failed to
     * parse.
     */
    private final static String PARSE_FAILURE_FORMAT;
    private final static String NAME;
    private final static String DESCRIPTION;

    private final static String[] MESSAGES;

    private static final Logger LOGGER;

    /**
     * Returns the start time of the call, or null if info points are disabled.
     */
    @Override
    public Object onMethodBegin(Object obj,
        String className,
        String methodName,
        Object[] params,
        int flags)
    {
        // checks if info point data collection is enabled before doing any more work.
        AccountProfile accountProfile = KernelAccess.get().getAccountProfile();
        // A missing account profile counts as enabled; timing is suppressed only when a profile
        // exists and has info points turned off.
        if (accountProfile != null && ! accountProfile.isInformationPointsEnabled() )
        {
            return null;
        }

        // The engine hands this value back to onMethodEnd as startTime, which casts it to Long.
        return com.fenvetra.ee.util.Clock.now();

    }

    /**
     * Called upon return or exception; records the elapsed time of the call.
     */
    @Override
    public void onMethodEnd(Object startTime, Object obj,
        String className,
        String methodName,
        Object[] params,
        Throwable exception,
        Object returnValue,
        int flags)
    {
        AccountProfile accountProfile = KernelAccess.get().getAccountProfile();
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace( MESSAGES[5] + className + "" + methodName );
        }
        // checks if info point data collection is enabled before doing any more work.
        if ( accountProfile != null && ! accountProfile.isInformationPointsEnabled() )
        {
            if ( LOGGER.isTraceEnabled() )
            {
                LOGGER.trace( MESSAGES[4] + accountProfile );
            }
            return;
        }

        // onMethodBegin returns null only when info points were disabled, so there is no start
        // time to measure from.
        if ( startTime == null )
        {
            LOGGER.trace( MESSAGES[3] );
            return;
        }

        Long startTimeL = (Long)startTime;
        // The elapsed time is the clock difference narrowed to int; for example, a start of 1000
        // and a current reading of 1250 give 250.
        int elapsedTime = (int)(com.fenvetra.ee.util.Clock.now() - startTimeL);

        TransactionMonitor em = TransactionMonitorHolder.get();
        TransactionTracker trackerNoWake = em.getTrackerNoWake();

        if ( trackerNoWake == null && SnapshotSettings.infoPointTrackingEnabled ) {
                // called for its side effect only; the no-wake tracker stays unset for this call
                em.getTracker();
        }

        // The tracker passed on is the no-wake tracker read above, which may be null even after
        // the getTracker call.
        InfoPointRecorder.record(flags, obj, className, methodName, params, exception, returnValue, elapsedTime, trackerNoWake, LOGGER);
    }

    /**
     * Reports one finished call for a resolved match point; a null match point is logged at trace
     * level and ignored.
     */
    static void reportInfoPoint(InfoPointMatch matchPoint, Object target,
            String className, String methodName,
            Object[] params, Throwable exception, Object returnValue,
            int elapsedTime,
            InfoPointTracker trackerNoWake)
    {
        if (null == matchPoint)
        {
            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace( MESSAGES[1]);
            }
            return;
        }

        // checks whether the info point meets its filter criteria before reporting.
        boolean shouldReport = MethodDataGathering.passesFilter(matchPoint.getFilterConfig(), target, className,
                methodName, params, exception, returnValue);

        // A call rejected by the filter reports nothing, neither the call itself nor any of its
        // metrics.
        if (!shouldReport)
        {
            if (!LOGGER.isDebugEnabled())
            {
                return;
            }
            LOGGER.debug( MESSAGES[0] + matchPoint.getName() + "" );
            return;
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug( MESSAGES[2] + matchPoint.getName() + "");
        }

        // The call is counted with its elapsed time and an error flag that is true whenever an
        // exception was thrown.
        TransactionMonitorHolder.get().getInfoPointCollector().reportCall(elapsedTime, exception != null, matchPoint.getName(), matchPoint);

        // Per-transaction recording needs both the global tracking switch and a non-null tracker.
        if (SnapshotSettings.infoPointTrackingEnabled && null != trackerNoWake)
        {
            trackerNoWake.addInfoPoint(matchPoint.getInfoPointKey(), elapsedTime);
        }



        // Each metric definition gathers its own value from the target, parameters or return
        // value, and an empty result skips that metric.
        for (InfoPointMetricDefinition metricDef : matchPoint.getMetricDefinitions())
        {
            String value = MethodDataGathering.gatherValue(target, className,
                methodName, params, returnValue, metricDef.getMethodDataGathererConfig(), true);

            if (com.fenvetra.ee.util.string.Strings.isNotEmpty(value))
            {
                try
                {
                    // Values are parsed as double and then truncated toward zero, so "12.9"
                    // reports 12 and "-3.7" reports -3. AVERAGE metrics go to reportAverage, and
                    // every other rollup type goes to reportSum.
                    long longValue = (long) Double.parseDouble(value);
                    if (metricDef.getMetricTimeRollupType() == MetricTimeRollupType.AVERAGE)
                    {
                        TransactionMonitorHolder.get().getInfoPointCollector().reportAverage(metricDef.getName(), longValue, matchPoint.getName(), matchPoint);
                    }
                    else
                    {
                        TransactionMonitorHolder.get().getInfoPointCollector().reportSum(metricDef.getName(), longValue, matchPoint.getName(), matchPoint);
                    }
                }
                catch (NumberFormatException e)
                {
                    // warn only once; later failures are logged at debug level
                    if (!TransactionMonitorHolder.get().getInfoPointCollector().isParseFailureWarned())
                    {
                    	LOGGER.warn(String.format(PARSE_FAILURE_FORMAT, metricDef.getMetricId(), value));
                    	TransactionMonitorHolder.get().getInfoPointCollector().setParseFailureWarned();
                        continue;
                    }
                    if (LOGGER.isDebugEnabled())
                    {
                    	LOGGER.debug(String.format(PARSE_FAILURE_FORMAT, metricDef.getMetricId(),value));
                    }
                    continue;
                }
            }
        }
    }

    @Override
    public int getInterceptorId()
    {
        return FastInterceptorClassRegistry.getInfoPointInterceptorId();
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        // Must stay true, because all timing and reporting happen in onMethodEnd.
        return true;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        // Parameters are requested from the engine and are later forwarded for filtering and
        // metric gathering.
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        // The return value is forwarded in the same way, for filters and metric gatherers that
        // read it.
        return true;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    static
    {

        // MESSAGES is assigned only after all six entries are filled, and the logger is created
        // last.
        String[] tmp = new String[6];
        PARSE_FAILURE_FORMAT = unmask(prepare(""));
        NAME = unmask(prepare(""));
        DESCRIPTION = unmask(prepare(""));
        tmp[0] = unmask(prepare(""));
        tmp[1] = unmask(prepare(""));
        tmp[2] = unmask(prepare(""));
        tmp[3] = unmask(prepare(""));
        tmp[4] = unmask(prepare(""));
        tmp[5] = unmask(prepare(""));
        MESSAGES = tmp;
        LOGGER = Logger.getLogger(unmask(prepare("")));
    }
               private static char[] prepare(String s) { char[] chars = s.toCharArray(); if (chars.length == 1) chars[0] ^= (char) 9; return chars; }              private static String unmask(char[] chars) { int length = chars.length; for(int i=0;length>i;i++) { switch(i%5) { case 0: chars[i] = (char)(chars[i] ^ 39); break;case 1: chars[i] = (char)(chars[i] ^ 29); break;case 2: chars[i] = (char)(chars[i] ^ 67); break;case 3: chars[i] = (char)(chars[i] ^ 53); break;default: chars[i] = (char)(chars[i] ^ 9); } } return new String(chars).intern(); }
}
