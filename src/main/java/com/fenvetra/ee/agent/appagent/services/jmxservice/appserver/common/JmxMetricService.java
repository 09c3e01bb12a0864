/*
 * Drives JMX metric collection for the agent: a one-shot scheduled run() detects app-server
 * MBeanServers, hands them to the JmxRuleManager and creates the MBeanCollector, and from then on
 * collectMetrics() and refresh notifications poll that collector. Controller config comes in
 * through loadConfiguration(), which removes deleted rules, registers normal and generic rules and
 * records the newest last-modified stamp. applyTimestamps() writes that stamp back into the
 * outgoing request and, once per detection, the discovered server names. When timing is enabled,
 * polling time accumulates in totalElapsed, which ElapsedReporter logs and clears every minute.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.jmxservice.Config;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.AppServerDetector;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.MBeanCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationObserver;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationSignals;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;

public class JmxMetricService implements JavaSpecificHook, MetricGenerationObserver, ConfigDataListener, JmxHandler
{
    private static final String EMPTY_STRING = "";

    private static final Logger logger;

    private final int batchSize = 10;

    private AgentContext kernelContext;

    /**
     * Milliseconds spent polling since the last ElapsedReporter report; ElapsedReporter reads and
     * zeroes it through getTotalElapsed.
     */
    private AtomicInteger totalElapsed = new AtomicInteger(0);
    /**
     * Set from the config key strings[0] at construction, defaulting to false, and later changed
     * by applyConfig.
     */
    private boolean timingEnabled = false;

    /**
     * Raised by run() after servers are registered and cleared by applyTimestamps once their names
     * are written to a request.
     */
    private volatile boolean namesPending = false;

    private JmxRuleManager metricRules;

    /**
     * Null until run() finds at least one server; collectMetrics and update check for null before
     * polling, and volatile makes the assignment visible to scheduler threads.
     */
    private volatile MBeanCollector metricCollector = null;

    private ServiceContext agentEnv;

    private AppServerLimits mbeanRegistry;

    private final Scheduler scheduler;
    private final ScheduledTask refreshTask;    
    /**
     * One instance is reused for every refresh request; it reads the collector through
     * getCollector each time it runs.
     */
    private JavaSpecificHook updateRunnable = new MetricRefreshTask(this);
    /**
     * -1 means no rule stamp has been recorded yet; applyTimestamps treats that value specially.
     */
    private long lastModified = -1L;
    private ScheduledTask pollTask;

	/**
	 * Seventeen strings, each built by xorDecode at class load; config lookups and log calls pick
	 * them by index.
	 */
	private static final String[] strings;
    
	static {
		String strs[] =new String[] { xorDecode(toXorChars("")), 
				xorDecode(toXorChars("")),
				xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), 
                xorDecode(toXorChars("")), 
                xorDecode(toXorChars("")), 
                xorDecode(toXorChars("")), 
                xorDecode(toXorChars("")), 
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars(""))};
		strings = strs;
		logger = Logger.getLogger(xorDecode(toXorChars("")));	 
	}
	
	// ~ Constructors
	// -----------------------------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param scheduler
     * @param agentContext
     * @param config Config map for property access
     * @param serviceEnv
     */
    public JmxMetricService(Scheduler scheduler, AgentContext agentContext, Map<String, String> config, ServiceContext serviceEnv)
    {
        // global flag; a non-zero value alters the control flow
        int flowMode = FlowControl.mode;

        // Setup context and register config listener
        this.kernelContext = agentContext;
        // Registering hands this instance to the config notifier so it can be called back with
        // later configuration.
        this.kernelContext.getConfigNotifier().addListener(this);

        this.agentEnv = serviceEnv;


        // Initialize config properties
        Config.pollIntervalSeconds = StringUtils.getInt(config.get(strings[3]), 120);
        // Missing keys fall back to defaults: a 120-second poll interval, a batch size of 2 and
        // property logging off.
        Config.metricBatchSize = StringUtils.getInt(config.get(strings[7]), 2);
        Config.propertyLoggingEnabled = StringUtils.getBoolean(config.get(strings[5]), false);

        // The same AppServerLimits instance goes to the rule manager here and to each
        // MBeanCollector created in run().
        mbeanRegistry = new AppServerLimits(agentContext);

        metricRules = new JmxRuleManager(mbeanRegistry);

        // Callback configuration        
        logger.info(strings[6] + Config.pollIntervalSeconds + strings[4]);
        // run() fires once after the poll interval, for example 120 seconds by default, to detect
        // servers; the handle is kept so cancelRefresh can cancel it.
        refreshTask = scheduler.schedule(this, Config.pollIntervalSeconds, AgentTimeUnit.SECONDS);

        // get agent timing and start timer
        timingEnabled = StringUtils.getBoolean(config.get(strings[0]), false);
        // ElapsedReporter first runs after the same poll interval and then every 60 seconds; it
        // logs only while timing is enabled.
        pollTask = scheduler.scheduleRepeating(new ElapsedReporter(this, null), Config.pollIntervalSeconds, 60L, AgentTimeUnit.SECONDS);

        // The field is set after scheduling because the calls above use the parameter; update()
        // later schedules through this field.
        this.scheduler = scheduler;
        if (flowMode != 0)
        {
            AFastMethodInterceptor.flowToggle = !AFastMethodInterceptor.flowToggle;
        }
    }

    public JmxRuleManager getMetricRules()
    {
        return metricRules;
    }

    public void cancelRefresh()
    {
        refreshTask.cancel(true);
    }

    public void applyConfig(Map<String, String> config) 
    {
        // Passing the current value as the default means a config map without the key leaves
        // timing as it was.
        timingEnabled = StringUtils.getBoolean(config.get(strings[0]), timingEnabled);
    }

    /**
     * Polls the metric collector, if one exists. When timing is enabled the
     * elapsed time is added to the running total.
     */
    public void collectMetrics()
    {
    	// if the agent is not initialized and enabled, return immediately
    	if (!agentEnv.getAgent().getConfigManager().getIConfigChannel().isInitializedAndAgentEnabled())
        {
    		return;
        }
        // start stays 0 when timing is off, and the check below uses that to skip accumulation;
        // with timing on, a 37 ms poll adds 37 to totalElapsed.
        long start = 0;
        if (timingEnabled)
        {
            start = System.currentTimeMillis();
        }

        // Poll for values
        if (null != metricCollector)
        {
        	metricCollector.poll();
        }

        // Accumulate elapsed time
        if (start > 0)
        {
        	// Each poll's duration is cast to int before it is added to the shared counter.
        	totalElapsed.addAndGet((int)(System.currentTimeMillis() - start));
        }
    }

    public void loadConfiguration(ConfigRequest2 request)
    {
        int flowMode = FlowControl.mode;
        // Long.MIN_VALUE marks that no rule has been seen, so any real stamp replaces it and
        // lastModified changes only if at least one rule was scanned.
        long rulesLastMod = Long.MIN_VALUE;

        // Process rule deletes
        Map<String, Set<String>> ruleDeletes = request.getDeletedEntities();
        if (null != ruleDeletes)
        {
            // Only deletions of the JMX_CONFIG entity type apply here; Long.valueOf throws
            // NumberFormatException on a non-numeric id, which ends the load before any rules are
            // registered.
            Set<String> jmxDeletes = ruleDeletes.get(EntityType.JMX_CONFIG.name());
            if (null != jmxDeletes && jmxDeletes.size() > 0) 
            {
                Set<Long> ruleIds = new HashSet<Long>();
                for (String ruleId : jmxDeletes) ruleIds.add(Long.valueOf(ruleId));
                metricRules.removeRules(ruleIds);
            }
        }

        // Process rules list
        JMXMetricRule[] jmxRules = request.getJmxMetricRules();
        if (null != jmxRules && jmxRules.length > 0)
        {
            // Rules are registered first, and the loop then keeps the largest getLastUpdated
            // value; for example, stamps 5, 9 and 7 leave 9.
            metricRules.registerRules(jmxRules);

            for (JMXMetricRule rule : jmxRules)
            {
                if (rule.getLastUpdated() > rulesLastMod)
                {
                    rulesLastMod = rule.getLastUpdated();
                }
                if (flowMode != 0)
                {
                    break;
                }
            }
        }

        // Process generic rules list
        JMXMetricRule[] genericRules = request.getGenericJmxMetricRules();
        if (null != genericRules && genericRules.length > 0)
        {
            // Generic rules feed the same running maximum, so the result is the newest stamp
            // across both arrays.
            metricRules.registerRules(genericRules);
            for (JMXMetricRule rule : genericRules)
            {
                if (rule.getLastUpdated() > rulesLastMod)
                {
                    rulesLastMod = rule.getLastUpdated();
                }
                if (flowMode != 0)
                {
                    break;
                }
            }
        }

        if (Long.MIN_VALUE != rulesLastMod)
        {
            lastModified = rulesLastMod;
        }

        // Adjust last mod based on last mod server side
        long rulesLastModServerSide = request.getJmxLastModifiedServerSide();
        // A positive server-side stamp replaces the rule-derived value; zero or a negative value
        // leaves lastModified as it was.
        if (rulesLastModServerSide > 0)
        {
            lastModified = rulesLastModServerSide;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(strings[2] + lastModified + strings[1] +
                rulesLastModServerSide);
        }
    }

    public void applyTimestamps(ConfigRequest2 request)
    {
        int flowMode = FlowControl.mode;
        boolean resetRequested = request.isResetRequested();
        // With flowMode 0, a reset skips the block below, so the request keeps -1.
        if (resetRequested)
        {
            // Set a version to return
            request.setJmxLastModified(-1L);
        }

        if (!resetRequested || flowMode != 0)
        {
            // No rules received yet
            if (-1 == lastModified)
            {
                // While lastModified is still the initial -1, the request carries -22 instead,
                // which differs from the -1 sent on a reset.
                request.setJmxLastModified(-22L);
                if (flowMode != 0)
                {
                    request.setJmxLastModified(lastModified);
                }
            }
            else
            {
                request.setJmxLastModified(lastModified);
            }
        }

        // Pass up the server names once after they have been discovered
        if (namesPending)
        {
            // The names are the keys of the server map stored by run(); clearing the flag means
            // only the next request after each detection carries them.
            Set<String> servers = metricRules.getServerMap().keySet();
            request.setJmxServerNames(servers.toArray(new String[servers.size()]));

            namesPending = false;
        }
    }

    public void refreshRules()
    {
        // Detects servers again and replaces the server map; unlike run(), it neither builds a new
        // collector nor raises namesPending.
        AppServerDetector ec = new AppServerDetector(new LoggerAdapter(logger), agentEnv.getEnvironment());
        Map<String, Set<MBeanServer>> mbeanServerInstances = ec.detectServers();

        if (metricRules != null && mbeanServerInstances != null) 
        {
            logger.info(strings[16]);
            metricRules.setServerMap(mbeanServerInstances);
        }
    }

    /**
     * Called on a metric generation notification. When the notification asks
     * for a refresh and a collector exists, the collector is polled again
     * right away.
     *
     * @param o      - observable notifier
     * @param arg    - notification argument
     */
    public void update(Observable o, Object arg)
    {
        if (MetricGenerationSignals.REFRESH_REQUESTED == arg && null != metricCollector)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[8]);
            }
            // The poll is handed to the scheduler with a 10 ms delay, so the thread that sent the
            // notification does not poll.
            scheduler.schedule(updateRunnable, 10L, AgentTimeUnit.MILLISECONDS);
        }
    }

    public void run()
    {
        int flowMode = FlowControl.mode;
        try
        {
            AppServerDetector versionReturn = new AppServerDetector(new LoggerAdapter(logger), agentEnv.getEnvironment());
            // detectServers maps each server name to its MBeanServer set; only the keys are
            // logged, and the whole map goes to the rule manager.
            Map<String, Set<MBeanServer>> mbeanServerInstances = versionReturn.detectServers();

            // If there are registered servers, log them and register them with the metric rules
            Set<String> serverInstances = mbeanServerInstances.keySet();
            StringBuilder logLine = new StringBuilder();
            if ( serverInstances.size() > 0 )
            {
                logger.info(strings[15] + versionReturn.getServerVersion() + strings[10]);

                // set the server version on the transaction monitor
				TransactionMonitor tm = TransactionMonitorService.getTransactionMonitor();
				// If the monitor or its server info is absent, the version is not recorded and
				// detection carries on.
				if (tm != null && tm.getServerInfo() != null)
				{
					tm.getServerInfo().setServerVersion(versionReturn.getServerVersion());
				}

                logLine.append(strings[12]);
                // Builds a single log line listing each instance name, each followed by the
                // strings[11] separator.
                for (String instance : serverInstances)
                {
                    logLine.append(instance).append(strings[11]);
                    if (flowMode != 0)
                    {
                        break;
                    }
                }
                logLine.append(EMPTY_STRING);
                logger.info(logLine.toString());
                // The rule manager gets the servers before the collector is built over it, and
                // namesPending is raised afterwards so applyTimestamps sends the names that were
                // just stored.
                metricRules.setServerMap(mbeanServerInstances);
                metricCollector = new MBeanCollector(mbeanRegistry, metricRules);
                namesPending = true;
                logger.info(strings[9]);
                // With flowMode 0, a successful detection returns here, so the error below is
                // logged only when no server was found.
                if (flowMode == 0)
                {
                    return;
                }
            }
            logger.error(strings[13]);
        }
        catch (Throwable e )
        {
            // Catching Throwable logs a failed detection here instead of letting it escape into
            // the scheduler thread.
            logger.error(strings[14], e);
        }
    }

    /**
     * Package-level static accessors through which ElapsedReporter and MetricRefreshTask reach
     * this service's collector, logger, timing flag and counter.
     */
    static MBeanCollector getCollector(JmxMetricService service)
    {
        return service.metricCollector;
    }

    static Logger getLogger()
    {
        return logger;
    }

    static boolean isTimingEnabled(JmxMetricService service)
    {
        return service.timingEnabled;
    }

    static AtomicInteger getTotalElapsed(JmxMetricService service)
    {
        return service.totalElapsed;
    }

    /**
     * A single-character input is XORed with 102 here before xorDecode applies its index-0 key;
     * longer input is passed through unchanged.
     */
    private static char[] toXorChars(String s)
    {
        char c[] = s.toCharArray();
        if(c.length == 1)
            c[0] ^= 102;
        return c;
    }

    /**
     * Changes the array in place, XORing each char with a key chosen by its index mod 5 (for
     * example, index 7 gives 2 and key 108, and index 4 uses the default 102), then interns the
     * result.
     */
    private static String xorDecode(char c[])
    {
        for(int i = 0; i < c.length; i++)
        {
            switch(i % 5)
            {
            default:
                c[i] ^= 102;
                break;

            case 0: // '\0'
                c[i] ^= 68;
                break;

            case 1: // '\001'
                c[i] ^= 116;
                break;

            case 2: // '\002'
                c[i] ^= 108;
                break;

            case 3: // '\003'
                c[i] ^= 33;
                break;
            }
        }

        return (new String(c)).intern();
    }

}
