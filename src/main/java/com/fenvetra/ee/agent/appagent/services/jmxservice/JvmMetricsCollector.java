/*
 * Gathers the JVM thread count, class-loading counts and process CPU time from the platform
 * MXBeans and reports them as long metrics. Heap and GC figures go to a JmxMemoryGcCollector,
 * which the constructor builds around the same root node and MetricFactory. The constructor
 * derives each metric path from a copy of the root node, then looks up the MXBeans and the
 * CPU-time accessor in initBeans. Each collectMetrics call does work only once the config channel
 * is initialized, and reads threads, classes, CPU and then the delegate in that order. Each
 * reading family sets its own flag on its first failure and is skipped from then on, so a failing
 * bean is not retried every cycle.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.matchrule.ConfigListener;
import com.fenvetra.matchrule.MetricNode;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.JmxCollectorHook;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.LongMetric;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.Map;

public class JvmMetricsCollector implements JmxHandler, ConfigListener
{

	/**
	 * Yields 0 while classLoadingBean is still null, which is only the case before initBeans has
	 * run in the constructor.
	 */
	public int getLoadedClassCount()
	{
		return classLoadingBean != null ? classLoadingBean.getLoadedClassCount() : 0;
	}

	public static final Logger LOG = Logger
		.getLogger(decodeString(decodeChars("")));

	private final JmxMemoryGcCollector reporter;

	private final LongMetric threadCountMetric;

	private final LongMetric totalLoadedClassesMetric;

	private final LongMetric loadedClassesMetric;

	private final LongMetric cpuMetric;

	private final MetricFactory metricFactory;

	private final AgentContext agentContext;

	private ClassLoadingMXBean classLoadingBean = null;

	private ThreadMXBean threadBean = null;

	private OperatingSystemMXBean osBean = null;

	private Method cpuTimeMethod = null;

	private final CpuSink cpuSink;

	private final ServiceContext kernel;

	/**
	 * Set when the CPU-time accessor cannot be found or when invoking it throws; once true,
	 * collectCpu returns at once for the rest of this object's life.
	 */
	private boolean cpuMethodMissing;

	/**
	 * Set by the first failure in collectThreads; it is never reset, so thread reporting stays off
	 * after one error.
	 */
	private boolean threadMetricFailed;

	/**
	 * Set by the first failure in collectClassLoading and never reset.
	 */
	private boolean classMetricFailed;

	/**
	 * Chosen once in initBeans, after cpuCount is known, because the sampled strategy is
	 * constructed with the processor count.
	 */
	private CpuStrategy cpuStrategy;

	private RuntimeMXBean runtimeBean;

	private int cpuCount = 0;

	public JvmMetricsCollector(AgentContext agentContext,
			Map<String, String> jmxConfig, CpuSink cpuSink, AgentKernelSpi kernel, boolean isJMXBootStrap)
	{
	    boolean unwind = MemoryUsageMonitor.unwindFlag;
		this.agentContext = agentContext;
		this.cpuSink = cpuSink;
		this.kernel = kernel;

		// set up metrics
		MetricNode rootNode = new MetricNode(encodedStrings[6]);
		// A copy is taken so that appending the thread segment leaves rootNode unchanged; rootNode
		// is also handed to the reporter and reused for the class-loading path.
		MetricNode currentNode = rootNode.copy();
		metricFactory = new MetricFactory();

		// heap memory and GC collectors
		reporter = new JmxMemoryGcCollector(agentContext, rootNode, jmxConfig,
				cpuSink, kernel, isJMXBootStrap, metricFactory);

		currentNode.append(encodedStrings[5]);
		threadCountMetric = metricFactory.createMetric(
				currentNode, encodedStrings[0], agentContext);
		// A fresh copy of the root is needed here, otherwise the class-loading path would also
		// carry the thread segment appended above.
		currentNode = rootNode.copy();
		currentNode.append(encodedStrings[3]);

		// Both class-loading metrics share the same node and differ only in their leaf name.
		totalLoadedClassesMetric = metricFactory.createMetric(
				currentNode, encodedStrings[2], agentContext);
		loadedClassesMetric = metricFactory.createMetric(
				currentNode, encodedStrings[4], agentContext);
        cpuMetric = metricFactory.createStandaloneMetric(encodedStrings[1], agentContext);

		// This must run after metricFactory is assigned, because createCpuStrategy may pass the
		// factory into SampledCpuStrategy.
		initBeans();
		
        if (unwind)
        {
            AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
        }
	}
	
    private CpuStrategy createCpuStrategy()
    {
        // The reflective strategy is used only when both agent checks hold; otherwise sampling
        // falls back to the factory and the processor count.
        if (JavaAgent.isReflectiveCpuSupported() && JavaAgent.isCpuTimeScaled())
        {
            return new ReflectiveCpuStrategy();
        }
        return new SampledCpuStrategy(agentContext, metricFactory, cpuCount);
    }


	public void applyConfig(Map<String, String> jmxConfig)
	{
		reporter.applyConfig(jmxConfig);
	}

	private void initBeans()
	{
		classLoadingBean = ManagementFactory.getClassLoadingMXBean();
		runtimeBean = ManagementFactory.getRuntimeMXBean();
		threadBean = ManagementFactory.getThreadMXBean();
		osBean = ManagementFactory.getOperatingSystemMXBean();

		// The count is read before createCpuStrategy is called so the sampled strategy gets the
		// real processor count rather than the field default of 0.
		cpuCount = osBean.getAvailableProcessors();
		LOG.info(encodedStrings[11] + cpuCount);

        cpuStrategy = createCpuStrategy();
		
		try
		{
			// The accessor is looked up by name on the runtime class of the OS bean, because the
			// method is not declared on OperatingSystemMXBean. setAccessible lets invoke work even
			// when the implementing class is not public.
			cpuTimeMethod = osBean.getClass().getMethod(encodedStrings[12],
					ReflectUtil.NO_PARAMETER_TYPES);
			cpuTimeMethod.setAccessible(true);
		}
		catch (NoSuchMethodException e)
		{
			// A missing accessor is logged along with a system property value, and all later CPU
			// collection is turned off.
			LOG.info(encodedStrings[10] + System.getProperty(encodedStrings[9]));
			cpuMethodMissing = true;
		}

		LOG.debug(encodedStrings[13]);
	}

	/**
	 * Collects JVM thread, class loading and CPU metrics
	 */
	public void collectMetrics()
	{
		// Until the config channel is initialized, the whole cycle is skipped, including the
		// memory and GC delegate.
		if (this.kernel.getKernel().getConfigManager().getIConfigChannel().isInitialized())
		{
			collectThreads();
			collectClassLoading();
			collectCpu();
			reporter.collectMetrics();
			if(LOG.isTraceEnabled()){
			    LOG.trace(encodedStrings[7]);
			}
		}
	}

	private void collectCpu()
	{
		if (cpuMethodMissing)
		{
			return;
		}
		try
		{
			// The cast expects a boxed long. Any other return type throws into the catch below and
			// switches CPU collection off.
			long cpuTime = (Long) cpuTimeMethod.invoke(osBean);
			if (JavaAgent.isCpuTimeScaled())
			{
			    // When JavaAgent reports scaled CPU time, the raw value is multiplied by 100
			    // before the division below.
			    cpuTime *= 100;
			}

			// Integer division by 1,000,000 drops the remainder; for example, 2,500,000,000
			// becomes 2500.
			long jvmCpu = cpuTime / 1000000;
			cpuMetric.report(jvmCpu);

			// The strategy receives the undivided value together with the JVM uptime, not the
			// divided figure reported above.
			cpuStrategy.update(runtimeBean.getUptime(), cpuTime);
			// The sink takes an int, so the divided value is narrowed with a plain cast.
			cpuSink.record((int) jvmCpu);
		}
		catch (Throwable e)
		{
			// Catching Throwable means errors as well as exceptions are logged once, after which
			// CPU collection stops.
			LOG.warn(encodedStrings[14], e);
			this.cpuMethodMissing = true;
		}
	}

	private void collectClassLoading()
	{
		// not after a fatal error
		if (classMetricFailed)
		{
			return;
		}
		try
		{
			totalLoadedClassesMetric
					.report(classLoadingBean.getTotalLoadedClassCount());
			loadedClassesMetric.report(classLoadingBean.getLoadedClassCount());
		}
		catch (Throwable e)
		{
			LOG.error(encodedStrings[8], e);
			this.classMetricFailed = true;
		}
	}

	private void collectThreads()
	{
		// not after a fatal error
		if (threadMetricFailed)
		{
			return;
		}
		try
		{
			threadCountMetric.report(threadBean.getThreadCount());
		}
		catch (Throwable e)
		{
			LOG.error(encodedStrings[15], e);
			this.threadMetricFailed = true;
		}
	}

	public void stop()
	{
		// no beans to disable
	}

	/**
	 * The memory and GC delegate is the hook callers use to reach heap and collection figures.
	 */
	public JmxCollectorHook getDispatcher()
	{
		return reporter;
	}
    /**
     * XORs the character with a fixed key only when the input is one character long; any other
     * input comes back as its plain toCharArray copy.
     */
    private static char[] decodeChars(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x7f;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index mod 5, so index 7
     * uses the third key. The result is then interned so equal strings share one instance.
     */
    private static String decodeString(char[] encoded)
    {
        char[] chars = encoded;
        for (int i = 0, len = encoded.length; i < len; i++)
        {
            switch (i % 5)
            {
            case 0:
                chars[i] ^= 0x40;
                break;
            case 1:
                chars[i] ^= 0x3e;
                break;
            case 2:
                chars[i] ^= 0x20;
                break;
            case 3:
                chars[i] ^= 0x59;
                break;
            default:
                chars[i] ^= 0x7f;
            }
        }
        return new String(chars).intern();
    }

	/**
	 * Entries are looked up by position throughout the class, so reordering them changes which
	 * label or message each use receives.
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
	    /* 15 */ decodeString(decodeChars(""))
	};
}
