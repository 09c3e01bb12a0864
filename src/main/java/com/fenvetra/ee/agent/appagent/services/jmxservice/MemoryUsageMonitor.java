/*
 * Watches heap usage against configurable ratios. When a threshold is crossed, it switches from a
 * slow periodic check to fast sampling that waits for a garbage collection before acting. start
 * applies the service config, registers for property changes and registers as an observer of the
 * transaction monitor's memory-pressure state. run is scheduled every intervalMillis; when
 * evaluateMemoryFlags reports a flag, run records two collection counts, schedules a SampleTask
 * every samplePeriodMillis and cancels itself. sample waits until a count rises, re-tests usage
 * and reacts; then, or after maxSampleCount samples, fast sampling ends and the periodic check
 * resumes unless the agent was disabled.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.JmxCollectorHook;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.MemoryUsage;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class MemoryUsageMonitor implements JavaSpecificHook, ServicePropertyListener, Observer
{
    static final int MAX_ERRORS = 10;

    /**
     * One list drives both the initial load in loadServiceConfig and the change-listener
     * registration in start, so a property must appear here to be honoured either way.
     */
    private static final String[] watchedPropertyNames;
    
    private static final Logger logger;
    
	// monitor every 30 seconds
	private static final long defaultIntervalMillis = 30000L;

	// sample every 5 ms once a threshold has been crossed
	private static final long defaultSamplePeriodMillis = 5;

	private static final boolean defaultEnabled = true;
	
	private static final boolean defaultAlertsEnabled = true;

	/**
	 * Ratios are fractions of the maximum heap; configuration supplies whole percentages, which
	 * servicePropertyChanged divides by 100.
	 */
	private static final float defaultCriticalRatio = 0.95f;

    private static final float defaultWarnRatio = 0.90f;
    
    private static final float defaultNotifyRatio = 0.80f;

	private static final int defaultSampleCount = 500;

	/**
	 * With the default 5 ms period, 500 samples cap one fast-sampling window at about 2.5 seconds
	 * before the periodic check resumes.
	 */
	private static final int defaultMaxSamples = 500;

	private final JmxCollectorHook memoryProvider;

	private long intervalMillis = defaultIntervalMillis;

    private long samplePeriodMillis = defaultSamplePeriodMillis;

    /**
     * Volatile so the static isEnabled accessor can read it without taking the monitor lock.
     */
    private volatile boolean enabled = defaultEnabled;
	
    /**
     * Once set by a critical reaction in sample, startSampling refuses to reschedule the periodic
     * check.
     */
    private volatile boolean agentDisabled;

	/**
	 * Decides in sample between the disabling reaction and a plain warning when the critical ratio
	 * is reached.
	 */
	private boolean shutdownOnCritical = defaultAlertsEnabled;

	private volatile float criticalRatio = defaultCriticalRatio;

    private volatile float warnRatio = defaultWarnRatio;
    
    private volatile float notifyRatio = defaultNotifyRatio;

	private Scheduler scheduler;

    /**
     * True while the periodic monitorTask is scheduled; it keeps startSampling from scheduling a
     * second copy.
     */
    private boolean samplingStarted;

    /**
     * Reset to 0 each time fast sampling begins and incremented once per sample call.
     */
    private volatile int sampleCount = 0;

	private int maxSampleCount = defaultMaxSamples;

	/**
	 * Holds the primary and secondary collection counts, in that order, taken when a threshold was
	 * first seen; sample compares fresh counts against them.
	 */
	long[] baselineCounts;

	ScheduledTask sampleTask;

    /**
     * Updated from transaction-monitor notifications. It keeps monitoring alive even when enabled
     * is false, and it is the only case in which the warn ratio is checked.
     */
    private volatile boolean memoryPressure;

    private ScheduledTask monitorTask;

    /**
     * True from the moment run schedules the fast task until cancelSampleTask clears it; while
     * true, startSampling does nothing.
     */
    boolean sampleTaskActive;

	private final ServiceContext kernel;

    /**
     * Flags are separate bits, so evaluateMemoryFlags can report both at once as the value 3.
     */
    private static final byte FLAG_WARN = 1;

    private static final byte FLAG_CRITICAL = 1 << 1;

    /**
     * Guarded by MemoryUsageMonitor's monitor lock.
     */
    private volatile boolean lifecycleRegistered;

    private LifecycleThread lifecycleThread;
    public static boolean unwindFlag;
    /**
     * Declared before the static block, so these entries are already initialized when
     * watchedPropertyNames is built from them.
     */
    private static final String[] encodedStrings = {
        /* 0 */ decodeString(decodeChars("")),
        /* 1 */ decodeString(decodeChars("")),
        /* 2 */ decodeString(decodeChars("")),
        /* 3 */ decodeString(decodeChars("")),
        /* 4 */ decodeString(decodeChars("")),
        /* 5 */ decodeString(decodeChars("")),
        /* 6 */ decodeString(decodeChars("")),
        /* 7 */ decodeString(decodeChars("")),
        /* 8 */ decodeString(decodeChars("")),
        /* 9 */ decodeString(decodeChars("")),
        /* 10 */ decodeString(decodeChars("")),
        /* 11 */ decodeString(decodeChars("")),
        /* 12 */ decodeString(decodeChars("")),
        /* 13 */ decodeString(decodeChars("")),
        /* 14 */ decodeString(decodeChars("")),
        /* 15 */ decodeString(decodeChars("")),
        /* 16 */ decodeString(decodeChars("")),
        /* 17 */ decodeString(decodeChars("")),
        /* 18 */ decodeString(decodeChars("")),
        /* 19 */ decodeString(decodeChars("")),
        /* 20 */ decodeString(decodeChars("")),
        /* 21 */ decodeString(decodeChars("")),
        /* 22 */ decodeString(decodeChars("")),
        /* 23 */ decodeString(decodeChars("")),
        /* 24 */ decodeString(decodeChars("")),
        /* 25 */ decodeString(decodeChars(""))
    };

    static
    {
        watchedPropertyNames = new String[]{
                encodedStrings[9], 
                encodedStrings[6], 
                encodedStrings[8], 
                encodedStrings[10], 
                encodedStrings[7], 
                encodedStrings[5], 
                encodedStrings[11], 
                encodedStrings[12]
        };
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

	/**
	 * Only stores its collaborators; nothing is scheduled until start is called.
	 */
	public MemoryUsageMonitor(ServiceContext kernel, JmxCollectorHook memoryProvider)
	{
		this.kernel = kernel;
		this.memoryProvider = memoryProvider;
	}

	public void start()
	{
		// The periodic check is scheduled with the current interval before the config is loaded,
		// so an interval read afterwards takes effect only the next time the check is scheduled.
		setEnabled(enabled);
		loadServiceConfig();
		
		// Later edits to any watched property arrive through servicePropertyChanged for this
		// service name.
		kernel.getKernel().getConfigManager().registerConfigPropertyChangeListener(
				encodedStrings[13],
				watchedPropertyNames,
				this);
		
		TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
		monitor.registerObserver(this);          //register as an observer to get notified of memory pressure changes
		// Pressure that is already active at registration time is applied directly, just as update
		// would apply a notification.
		if (monitor.isMemoryPressureActive())
		{
		    update(null, Boolean.TRUE);
		}
	}

	/**
	 * Replays each present property through servicePropertyChanged, so the initial config and
	 * runtime changes share one parsing path. A missing config, data or property map leaves the
	 * defaults in place.
	 */
	private void loadServiceConfig()
	{
	    boolean unwind = unwindFlag;
        ServiceConfig serviceConfig = JavaAgent.getInstance().getKernel().getConfigManager().getServiceConfig(encodedStrings[13]);
        if (serviceConfig != null)
        {
            ConfigData configData = serviceConfig.getConfigData();
            if (configData != null)
            {
                Map<String, String> jmxProperties = configData.getProperties();
                if (jmxProperties != null)
                {
                    for (String propertyName : watchedPropertyNames)
                    {
                        String propertyValue = jmxProperties.get(propertyName);
                        if (propertyValue != null)
                        {
                            servicePropertyChanged(encodedStrings[13], propertyName, propertyValue);
                        }
                        if (unwind)
                        {
                            break;
                        }
                    }
                }
            }
        }
	}

    
	/**
	 * Names from other services are ignored, and each recognised name updates one field. Booleans
	 * and longs fall back to the current value, and a negative integer leaves ratios and the
	 * sample cap unchanged.
	 */
	public synchronized void servicePropertyChanged(String serviceName, String name, String value)
	{
	    boolean unwind = unwindFlag;
	    if (!serviceName.equals(encodedStrings[13]))
	    {
	        return;
	    }
	    
	    
        if (name.equals(encodedStrings[7]))
        {
            // Only a real change calls setEnabled, which starts or stops the periodic check.
            boolean enabledUpdate = StringUtils.getBoolean(value, enabled);
            if (enabled != enabledUpdate)
            {
                setEnabled(enabledUpdate);
            }
            if (!unwind)
            {
                return;
            }
        }
        if (name.equals(encodedStrings[9]))
        {
            shutdownOnCritical = StringUtils.getBoolean(value, shutdownOnCritical);
            if (!unwind)
            {
                return;
            }
        }
        if (name.equals(encodedStrings[6])) {
            intervalMillis = StringUtils.getLong(value, intervalMillis);
            if (!unwind)
            {
                return;
            }
        }
        if (name.equals(encodedStrings[8]))
        {
            samplePeriodMillis = StringUtils.getLong(value, samplePeriodMillis);
            if (!unwind)
            {
                return;
            }
        }
        
        if (name.equals(encodedStrings[10]))
        {
            int i = StringUtils.getInt(value);
            if (i >= 0)
            {
                // Percentage to fraction: a value of 85 gives a ratio of 0.85.
                criticalRatio = (float)i / 100;
            }
            if (!unwind)
            {
                return;
            }
        }
        if (name.equals(encodedStrings[5])) {
            int i = StringUtils.getInt(value);
            if (i >= 0)
            {
                warnRatio = (float)i / 100;
            }
            if (!unwind)
            {
                return;
            }
        }
        if (name.equals(encodedStrings[11])) {
            int i = StringUtils.getInt(value);
            if (i >= 0)
            {
                // A cap of 0 makes the first sample end the fast window, since sampleCount is
                // already at least 0 after it increments.
                maxSampleCount = i;
            }
            if (!unwind)
            {
                return;
            }
        }
        if (name.equals(encodedStrings[12]))
        {
            int i = StringUtils.getInt(value);
            if (i >= 0)
            {
                notifyRatio = (float)i / 100;
            }
        }
	}

	/**
	 * Monitoring runs while either enabled or memoryPressure holds; only when both are false is
	 * the periodic check stopped.
	 */
	synchronized void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		if (enabled || memoryPressure) {
			startSampling(false);	//delegate a call to Scheduler
			if (!unwindFlag) {
				return;
			}
		}
		stopSampling(false);	//delegate a call to Scheduler
	}

    /**
	 * Schedules the periodic memory check unless it is already scheduled,
	 * sampling is in progress or the agent was disabled.
	 * @param quiet logs at debug level instead of info
	 */
	synchronized void startSampling(boolean quiet)
	{
		if (!samplingStarted && !sampleTaskActive && !agentDisabled)
		{
		    // getScheduler stores the scheduler in the field, so the call is enough even though
		    // its return value is ignored here.
		    if (scheduler == null) {
		        getScheduler();
		    }
			// This object itself is the scheduled job. The first run comes one full interval after
			// scheduling, and later runs follow every interval.
			monitorTask = scheduler.scheduleAtFixedRate(this, intervalMillis,
					intervalMillis, AgentTimeUnit.MILLISECONDS);
			samplingStarted = true;
	        if (!quiet)
	        {
	            logger.info(encodedStrings[16]);
	            if (!unwindFlag)
	            {
	                return;
	            }
	        }
			if (logger.isDebugEnabled()) {
				logger.debug(encodedStrings[15]);
			}
		}
	}

	/**
	 * cancel(false) lets a run that is already executing finish. quiet suppresses only the info
	 * log, not the debug one.
	 */
	private synchronized void stopSampling(boolean quiet)
	{
		if (samplingStarted)
		{
			if (monitorTask != null)
			{
				monitorTask.cancel(false);
				monitorTask = null;
			}
			samplingStarted = false;
            if (!quiet)
            {
                logger.info(encodedStrings[19]);
                if (!unwindFlag)
                {
                    return;
                }
            }
			if (logger.isDebugEnabled())
			{
				logger.debug(encodedStrings[18]);
			}
		}
	}

	private synchronized Scheduler getScheduler()
	{
		if (scheduler == null)
		{
			scheduler = AgentConfiguration.getScheduler();
		}
		return scheduler;
	}

	/**
	 * Example: with a maximum of 1,000 MB, the critical bit is set at 950 MB used (ratio 0.95),
	 * but only when enabled. The warn bit is set at 900 MB (ratio 0.90), but only under memory
	 * pressure. A null usage gives 0.
	 */
	private byte evaluateMemoryFlags()
	{
		byte results = 0;
		MemoryUsage memUsage = memoryProvider.getMemoryUsage();
		if (memUsage != null)
		{
			if (logger.isTraceEnabled())
			{
				logger.trace(encodedStrings[3] + Long.toString(memUsage.getUsed()) + encodedStrings[2] + Long.toString(memUsage.getMax()));
			}
			long maxMemory = memUsage.getMax();
			long usedMemory = memUsage.getUsed();
			// The product is truncated to a long before the comparison.
			if (enabled && usedMemory >= (long)(maxMemory * criticalRatio)) {
				if (logger.isDebugEnabled()) {
					logger.debug(encodedStrings[4]);
				}
				results = FLAG_CRITICAL;
			}
			if (memoryPressure && usedMemory >= (long)(maxMemory * warnRatio))
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(encodedStrings[1]);
				}
				// OR keeps a critical bit already set, so both conditions can be reported
				// together.
				results |= FLAG_WARN;
			}
		}
		return results;
	}

	/**
	 * Index 0 is the primary count and index 1 the secondary; sample relies on this order when
	 * comparing.
	 */
	private long[] captureBaseline()
	{
		
		return new long[]{memoryProvider.getPrimaryCollectionCount(), memoryProvider.getSecondaryCollectionCount()};
	}

	/**
	 * Periodic check: when a memory threshold is crossed, switches to fast sampling
	 */
	public synchronized void run()
    {
        if (enabled || memoryPressure)
        {
            if (evaluateMemoryFlags() != 0)
            {
                // The baseline is taken as the threshold is crossed, so sample can tell when a
                // collection has happened since.
                baselineCounts = captureBaseline();
                if (logger.isDebugEnabled())
                {
                    logger.debug(encodedStrings[17]);
                }
                if (scheduler == null)	//lazy initialization
                {
                    getScheduler();
                }
                sampleCount = 0;
                sampleTask = scheduler.scheduleAtFixedRate(new SampleTask(this), samplePeriodMillis, samplePeriodMillis, AgentTimeUnit.MILLISECONDS);
                sampleTaskActive = true;
                // sampleTaskActive is already true, so this quiet stop cannot be undone by
                // startSampling until the fast task is cancelled.
                stopSampling(true);
            }
        }
    }

    /**
     * Reacts only after either collection count grows past the baseline, so usage is re-read after
     * a collection has had a chance to free memory.
     */
    synchronized void sample()
    {
        boolean unwind = unwindFlag;
        sampleCount++;
        long[] activeCounts = captureBaseline();

        if (activeCounts[0] > baselineCounts[0]
                || activeCounts[1] > baselineCounts[1])
        {
            byte memTest = evaluateMemoryFlags();

            //Threshold: critical ratio
            if ((memTest & FLAG_CRITICAL) > 0)
            {
                if (shutdownOnCritical)
                {
                    logger.error(encodedStrings[24]);
                    postEvent(new AgentEventData(TimeUtil.currentTime(),
                            NotificationSeverity.ERROR,
                            EventType.AGENT_EVENT, null,
                            encodedStrings[25]));

                    if (scheduler == null)
                    {
                        getScheduler();
                    }
                    // The WarnTimeoutTask runs 60 seconds after the critical reaction.
                    scheduler.schedule(new WarnTimeoutTask(this), 60L, AgentTimeUnit.SECONDS);
                    this.agentDisabled = true;	//prevents the periodic check from being rescheduled
                    if (unwind)
                    {
                            emitWarning();
                    }
                }
                else
                {
                    emitWarning();
                }
            }

            //Threshold: warning ratio (used in memory-mode)
            if ((memTest & FLAG_WARN) > 0)
            {
                // The warn reaction is skipped once the agent is disabled. After it runs,
                // memoryPressure is cleared, so the warn ratio stops being checked until the next
                // notification.
                if (!agentDisabled)
                {
                    onWarnThreshold();
                    memoryPressure = false;
                }
            }
            // The fast task ends after any reaction, and the periodic check resumes only if
            // monitoring is still wanted and the agent is not disabled.
            cancelSampleTask();
            if (enabled || memoryPressure)
            {
                if (!agentDisabled)
                {
                    startSampling(true);
                }
            }
            if (!unwind)
            {
                return;
            }
        }

        // No collection was seen within the cap; with the defaults that is 500 samples at 5 ms
        // each. startSampling still refuses if the agent was disabled meanwhile.
        if (sampleCount >= maxSampleCount)
        {
            logger.info(encodedStrings[23]);
            cancelSampleTask();
            if (enabled || memoryPressure)
            {
                startSampling(true);
            }
        }
    }

	/**
	 * Both fields are cleared so that the guard in startSampling can pass again.
	 */
	private void cancelSampleTask()
	{
		if (sampleTask != null)
		{
			sampleTask.cancel(false);
		}
		sampleTask = null;
		sampleTaskActive = false;
	}

	/**
	 * The lifecycle listener is added at most once per instance, but each call disables the agent
	 * and starts a new LifecycleThread that replaces the stored reference. The interceptor-side
	 * disable runs even when the kernel or manager is null.
	 */
	synchronized void startAgentLifecycle()
	{
		IKernel kernel = JavaAgent.getInstance().getKernel();
		if (kernel != null)
		{
			LifeCycleManager lifecycleManager = kernel.getLifeCycleManager();
			if (lifecycleManager != null)
			{
				if (!this.lifecycleRegistered)
				{
					lifecycleManager.addListener(new LifecycleListener(this));
					this.lifecycleRegistered = true;
				}
				lifecycleManager.disableAgent();
				this.lifecycleThread = new LifecycleThread(this,
					                                       lifecycleManager,
					                                       memoryProvider);
				this.lifecycleThread.start();
			}
		}
		BaseMethodInterceptorDelegatorBoot.setAgentDisabled(true);
	}

    private void emitWarning()
    {
        logger.warn(encodedStrings[21]);
        postEvent(new AgentEventData(TimeUtil.currentTime(),
                NotificationSeverity.WARN,
                EventType.AGENT_EVENT, null,
                encodedStrings[22]));
    }

    /**
     * The kernel is cast to AgentKernelSpi for the sender, and the scheduler doubles as the event
     * context.
     */
    void postEvent(AgentEventData eventData)
	{
		EventContext eventCtx = AgentConfiguration.getScheduler();
		final AgentEventSender sender = new AgentEventSender(
				eventData,
				(AgentKernelSpi) kernel, eventCtx);
		sender.send();
		if (logger.isDebugEnabled())
	    {
	        logger.debug(encodedStrings[14]);
	    }
	}


	/**
	 * Non-Boolean arguments are ignored. setEnabled is called with the unchanged enabled value so
	 * the check is started or stopped according to the new combined state.
	 */
	public synchronized void update(Observable o, Object arg)
	{
		if (arg instanceof Boolean)
		{
			memoryPressure = ((Boolean)arg).booleanValue();
			logger.info(String.format(encodedStrings[0], Boolean.toString(memoryPressure)));
			setEnabled(this.enabled);
		}
	}

	/**
	 * Posts the usage warning first, then turns the transaction monitor's monitor mode off.
	 */
	private void onWarnThreshold()
	{
	    postUsageWarning();
		TransactionMonitorService.disableMonitorMode();
	}

	private void postUsageWarning()
	{
		// The ratio is turned back into a whole percentage for the message, with the cast
		// truncating any fraction.
		postEvent(new AgentEventData(TimeUtil.currentTime(), NotificationSeverity.WARN,
				EventType.AGENT_EVENT, null, String.format(encodedStrings[20], (int)(warnRatio * 100))));
	}

	public float getNotifyRatio()
	{
		return notifyRatio;
	}

	/**
	 * Clears the field only if it still refers to the given thread, so an older thread finishing
	 * cannot wipe a newer one.
	 */
	synchronized void clearLifecycleThread(LifecycleThread lifecycleThread2)
	{
		if (this.lifecycleThread == lifecycleThread2)
		{
			this.lifecycleThread = null;
		}
	}
	/**
	 * These static accessors let other classes in the package read and write private state without
	 * taking the monitor lock; each setter returns the value it stored.
	 */
	static boolean isAgentDisabled(MemoryUsageMonitor monitor) {
		return monitor.agentDisabled;
	}

	static boolean setAgentDisabled(MemoryUsageMonitor monitor, boolean flag) {
		monitor.agentDisabled = flag;
		return flag;
	}

	static boolean isEnabled(MemoryUsageMonitor monitor) {
		return monitor.enabled;
	}

	static LifecycleThread getLifecycleThread(MemoryUsageMonitor monitor) {
		return monitor.lifecycleThread;
	}

	static LifecycleThread setLifecycleThread(MemoryUsageMonitor monitor, LifecycleThread thread) {
		monitor.lifecycleThread = thread;
		return thread;
	}
    /**
     * XORs the character with a fixed key only when the input is one character long; longer input
     * is returned as its toCharArray copy.
     */
    private static char[] decodeChars(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= '.';
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by index mod 5, then interns the
     * result.
     */
    private static String decodeString(char[] encoded)
    {
        char[] chars = encoded;
        for (int i = 0, len = encoded.length; i < len; i++)
        {
            switch (i % 5)
            {
            case 0:
                chars[i] ^= 0x39;
                break;
            case 1:
                chars[i] ^= 0x58;
                break;
            case 2:
                chars[i] ^= 0x5b;
                break;
            case 3:
                chars[i] ^= 0x3d;
                break;
            default:
                chars[i] ^= 0x2e;
            }
        }
        return new String(chars).intern();
    }
}
