/*
 * Builds the agent kernel around a host object: it creates the root class loader, the shared
 * service context, the channel manager, the agent context and the config listeners, and publishes
 * itself as the static instance. Services are started by name in dependency order. Each one loads
 * through its own child class loader, and started services are kept in an insertion-ordered map
 * that lookups, shutdown and start notifications all read. Enable and disable hot-toggle a fixed
 * set of known services around pausing and resuming reporting, then tell Observers the new state
 * as a Boolean. Shutdown stops every started service in start order.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigStore;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigUpdateHandler;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigImpl;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ChannelManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceLifecycleListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.services.NullService;
import com.fenvetra.ee.agent.appagent.services.agentoperation.AgentOperationService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.jmxservice.AbstractJmxService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EndUserMonitoringDelegate;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.util.AgentUtilities;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.AgentClassLoader;
import com.fenvetra.ee.util.ExceptionUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class AppAgentKernel extends Observable implements LifeCycleManager, com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel
	{
		private static final Logger logger;
		public static final String dataFileName;

		private String baseDir;

		private ClassLoader classLoader;

		private AgentKernelContext serviceContext;

		/**
		 * Insertion order here is the order in which services finished starting, so shutdown and
		 * notifyAllServicesStarted walk services in that order. ServiceLookup wraps this same live
		 * map, so lookups through the service context see each service as soon as it is put here.
		 */
		private Map<String, AgentService> services;

		private Map<String, ClassLoader> serviceClassLoaders;
		private Map<String, AgentService> pendingServices;

		private AgentClassLoader rootClassLoader;

		private ServiceRegistry serviceRegistry;

		private AgentContext agentConfig;

		private ChannelManager channelManager;

		private IMetricAndEventReporter metricReporter;

		private AgentUtilities agentUtilities;

		private AppAgentKernel2 agentHost;

		private static FeatureFlags agentCore;

		private IEndUserMonitoringDelegate eumDelegate;

		private static List<TransactionMonitorListener> listeners;

		private static final String[] messages;


		/**
		 * Volatile so other threads see the published kernel; it is assigned only as the
		 * constructor's last step, so getInstance returns null until a kernel has been fully
		 * built.
		 */
		private static volatile AppAgentKernel instance;

		public AppAgentKernel(AppAgentKernel2 agentHost, ClassLoader cl, String myDataDir, ServiceRegistry serviceRegistry)
			{
				this.agentHost = agentHost;
				this.classLoader = cl;
				this.baseDir = (myDataDir + File.separator + dataFileName);
				this.serviceRegistry = serviceRegistry;
				this.services = new LinkedHashMap();
				this.serviceClassLoaders = new HashMap();
				// The static list is replaced on every construction, so listeners registered
				// against an earlier kernel are dropped.
				listeners = CollectionUtil.newList();
				initClassLoader();
				initComponents();
				instance = this;
			}

		public static AppAgentKernel getInstance() {
				return instance;
			}

		public IConfigManager getConfigPoller() {
				return this.agentHost.getConfigManager();
			}

		private void initClassLoader() {
				// The kernel's own loader is the parent, so classes it can see stay visible to
				// every service loader built on top of this one.
				this.rootClassLoader = new AgentClassLoader(this.classLoader, new LoggerAdapter(logger));
			}

		private void initComponents() {
				// The lookup is built over the live services map rather than a snapshot, so
				// services started later are still found.
				ServiceLookup registry = new ServiceLookup(this.services);
				this.serviceContext = new AgentKernelContext(registry, this.agentHost.getInstrumentation(), this.agentHost);

				// The channel manager must exist first, because the agent context takes its
				// AgentServices and the metric reporter needs both of them.
				this.channelManager = new DefaultChannelManager(this.agentHost.getConfigManager().getIConfigChannel());
				this.agentConfig = new DefaultAgentContext(this.agentHost.getConfigManager(), this.channelManager.getAgentServices());

				this.serviceContext.setAgentContext(this.agentConfig);
				this.metricReporter = new MetricAndEventReporter(this.agentConfig, this.channelManager);
				this.eumDelegate = new EndUserMonitoringDelegate();
				this.serviceContext.setEventSink(this.channelManager);

				ConfigStore cs = ConfigStore.getInstance();
				ConfigUpdateHandler cuh = ConfigUpdateHandler.getInstance();
				// ConfigUpdateHandler is registered under one config key, and AgentUtilities is
				// seeded with the current boolean of another key (false when unset) and then
				// registered on that key so later changes reach it.
				ConfigStore.getInstance().registerListener(messages[12], cuh);

				this.agentUtilities = new AgentUtilities(this.channelManager.getAgentServices(), this.serviceContext.getConfiguration(), cs.getBoolean(messages[11], false));

				cs.registerListener(messages[11], this.agentUtilities);

				// This must run after setAgentContext, because it reads the context's
				// configuration and the runtime settings. Being static, the field is overwritten
				// by each new kernel.
				agentCore = new FeatureFlags(this.serviceContext, this.serviceContext.getConfiguration(), this.agentConfig.getAgentRuntime().getSettings());
			}

		public static FeatureFlags getAgentCore() {
				return agentCore;
			}
		/**
		 * Instrumentation, transaction monitoring, snapshots and JMX are disabled first, before
		 * reporting is paused and the runtime is suspended; the remaining services follow. A
		 * service that was never started is skipped. Observers finally receive Boolean.FALSE.
		 */
		public void disable() {
				AgentService sc = this.serviceContext.getService(InstrumentationContext.class);
				if (sc != null) {
						sc.hotDisable();
					}
				sc = this.serviceContext.getService(TransactionMonitorService.class);
				if (sc != null) {
						sc.hotDisable();
					}
				sc = this.serviceContext.getService(SnapshotContext.class);
				if (sc != null) {
						sc.hotDisable();
					}

				sc = this.serviceContext.getService(AbstractJmxService.class);
				if (sc != null) {
						sc.hotDisable();
					}

				this.channelManager.getAgentServices().pauseReporting();
				this.agentConfig.getAgentRuntime().suspend();
				this.agentConfig.disable();
				sc = this.serviceContext.getService(ObjectMonitorService.class);
				if (null != sc)
					{
						sc.hotDisable();
					}
				sc = this.serviceContext.getService(NullService.class);
				if (sc != null) {
						sc.hotDisable();
					}
				sc = this.serviceContext.getService(AgentOperationService.class);
				if (sc != null) {
						sc.hotDisable();
					}
				AgentKernel.getInstance().setEnabled(false);
				notifyStateChanged(false);
			}

		/**
		 * Runtime, agent context and reporting are resumed before any service is hot-enabled, so
		 * re-enabled services find reporting active. Observers finally receive Boolean.TRUE.
		 */
		public void enable() {
				this.agentConfig.getAgentRuntime().resume();
				this.agentConfig.enable();
				this.channelManager.getAgentServices().resumeReporting();

				AgentService sc = this.serviceContext.getService(AbstractJmxService.class);
				if (sc != null) {
						sc.hotEnable();
					}

				sc = this.serviceContext.getService(SnapshotContext.class);
				if (sc != null) {
						sc.hotEnable();
					}

				sc = this.serviceContext.getService(TransactionMonitorService.class);
				if (sc != null) {
						sc.hotEnable();
					}

				sc = this.serviceContext.getService(InstrumentationContext.class);
				if (sc != null) {
						sc.hotEnable();
					}
				sc = this.serviceContext.getService(ObjectMonitorService.class);
				if (null != sc)
					{
						sc.hotEnable();
					}
				sc = this.serviceContext.getService(NullService.class);
				if (sc != null) {
						sc.hotEnable();
					}
				sc = this.serviceContext.getService(AgentOperationService.class);
				if (sc != null) {
						sc.hotEnable();
					}
				AgentKernel.getInstance().setEnabled(true);
				notifyStateChanged(true);
			}

		/**
		 * All three map getters return the same live map, not a copy, so changes made through any
		 * of them affect the kernel.
		 */
		public Map<String, AgentService> getServices() {
				return this.services;
			}

		public Map<String, AgentService> getMap() {
				return this.services;
			}

		public Map<String, AgentService> getComponents() {
				return this.services;
			}

		public com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel getServiceManager() {
				return this;
			}

		public AgentServices getAgentServices() {
				return this.channelManager.getAgentServices();
			}

		public AgentServices getAgentContext() {
				return this.channelManager.getAgentServices();
			}

		public LifeCycleManager getRuntime() {
				return this;
			}

		public LifeCycleManager getEventManager() {
				return this;
			}

		public Observable getObservable() {
				return this;
			}

		public LifeCycleManager getComponentManager() {
				return this;
			}

		public LifeCycleManager getComponent() {
				return this;
			}

		public void disableAgent() {
				disable();
			}

		/**
		 * Services are stopped in start order. A stop that throws is logged, and the loop moves on
		 * to the next service, so markShutdown and the observer notification always run.
		 */
		public void shutdown() {
				AgentKernel.getInstance().markShuttingDown();
				for (Map.Entry<String, AgentService> entry : this.services.entrySet()) {
						try {
								entry.getValue().stop();
							} catch (Throwable t) {
								logger.warn(messages[13] + entry.getKey(), t);
							}
					}
				AgentKernel.getInstance().markShutdown();
				notifyStateChanged(false);
			}

		public Map<String, AgentService> getPendingServices() {
				return this.pendingServices;
			}

		/**
		 * Returns null for a name that never reached loadServiceClass.
		 */
		public ClassLoader getServiceClassLoader(String serviceName) {
				return this.serviceClassLoaders.get(serviceName);
			}
		/**
		 * Each pass starts every pending service whose dependencies are met and then removes the
		 * started names. Example: A needs B. In pass 1 A is skipped because B is not yet in
		 * services, and B starts; in pass 2 A starts and the set empties. An AgentStartException
		 * from checkDependencies or startService ends the whole call.
		 */
		public void startServices(Collection<String> serviceNames) throws AgentStartException {
				int loopFlag = AgentKernel.loopFlag;
				Set<String> servicesToBeStarted = new HashSet<String>();
				servicesToBeStarted.addAll(serviceNames);
				Set<String> servicesStarted = new HashSet<String>();

				// Keep passing over the remaining services until every one has been started or skipped
				while ((!servicesToBeStarted.isEmpty()) || (loopFlag != 0))
					{
						for (String serviceName : servicesToBeStarted)
							{
								ServiceConfig sConfig = this.serviceRegistry.getServiceConfig(serviceName);

								// A service with no class name is logged and counted as handled
								// without loading anything, so it leaves the pending set.
								if (sConfig.getDefinition().getClassName() == null) {
										logger.warn(messages[3] + serviceName + messages[1]);
										servicesStarted.add(serviceName);
										if (loopFlag == 0)
											continue;
									}

								Set mandatoryDependencies = sConfig.getMandatoryDependencies();
								Set optionalDependencies = sConfig.getOptionalDependencies();

								dependencyCheck:
								{
									// With no dependencies of any kind, the service is started
									// directly, and leaving the labelled block skips the
									// dependency checks below.
									if ((mandatoryDependencies.isEmpty()) && (optionalDependencies.isEmpty()))
										{
											logger.info(messages[2] + serviceName + "");

											startService(serviceName, sConfig);

											logger.info(messages[4] + serviceName + "");
											servicesStarted.add(serviceName);

											if (loopFlag == 0)
												break dependencyCheck;
										}

									checkDependencies(serviceName, sConfig);

									boolean dependenciesSatisfied = dependenciesSatisfied(mandatoryDependencies, optionalDependencies);
									if (dependenciesSatisfied) {
											logger.info(messages[2] + serviceName + "");

											startService(serviceName, sConfig);

											logger.info(messages[4] + serviceName + "");
											servicesStarted.add(serviceName);
										}
								}

								if (loopFlag != 0) {
										break;
									}
							}

						// Names are removed only after the pass, because removing them while
						// iterating the same set would break the for-each iterator.
						for (String serviceName : servicesStarted) {
								servicesToBeStarted.remove(serviceName);
								if (loopFlag != 0)
									break;
							}
						servicesStarted.clear();
						if (loopFlag != 0)
							return;
					}
			}

		/**
		 * The service is created by reflection, given the shared context, configured and started,
		 * and only then put in the map. A service whose start throws is therefore never counted as
		 * started. Every Throwable, including the exception for a class that did not load, is
		 * logged and rethrown as AgentStartException carrying the cause's description.
		 */
		public void startService(String serviceName, ServiceConfig sConfig)
				throws AgentStartException
			{
				try
				{
						String className = sConfig.getDefinition().getClassName();
						Class serviceClass = loadServiceClass(serviceName, className, sConfig.getDefinition().getThirdPartyJar(), sConfig.getDefinition().getAgentJar());

						if (serviceClass != null)
							{
								AgentService service = (AgentService)ReflectionHelper.newInstance(serviceClass);

								service.setServiceContext(this.serviceContext);

								service.configure(sConfig.getDefinition());

								service.start();

								this.services.put(serviceName, service);
								if (AgentKernel.loopFlag == 0)
									return;
							}
						throw new AgentStartException(messages[15] + serviceName + messages[14] + className);
					}
				catch (Throwable t)
					{
						logger.warn(messages[13] + serviceName + "", t);
						throw new AgentStartException(messages[16] + serviceName + "" + ExceptionUtil.describe(t));
					}
			}

		/**
		 * A third-party jar goes into the shared root loader, so every service can see it. The
		 * agent jar goes into a new per-service child loader. That loader is recorded before
		 * loadClass, so a failed load still leaves an entry. Any exception is logged and yields
		 * null.
		 */
		private Class loadServiceClass(String name, String className, String jar3rdParty, String jarAgent)
			{
				try
					{
						if (jar3rdParty != null) {
								this.rootClassLoader.addJar(jar3rdParty, false, this.baseDir, true);
							}

						ClassLoader cl = new AgentClassLoader(this.rootClassLoader, new LoggerAdapter(logger));

						if (jarAgent != null) {
								((AgentClassLoader)cl).addJar(jarAgent, false, this.baseDir, true);
							}

						this.serviceClassLoaders.put(name, cl);

						return cl.loadClass(className);
					} catch (Exception ex) {
						logger.warn(messages[17] + className, ex);
					}
				return null;
			}

		/**
		 * For each mandatory dependency it rejects three cases: the dependency is disabled, the
		 * dependency is not registered, or the dependency lists this service as mandatory. Only
		 * that direct two-service cycle is caught; longer cycles are not checked here.
		 */
		private void checkDependencies(String name, ServiceConfig sc)
				throws AgentStartException
			{
				int loopFlag = AgentKernel.loopFlag;
				for (String sDep : (Set<String>) sc.getMandatoryDependencies())
					{
						if (this.serviceRegistry.getDisabledServiceNames().contains(sDep)) {
							throw new AgentStartException(messages[7] + name + messages[5] + sDep + messages[10]);
						}

						if (!this.serviceRegistry.getServiceNames().contains(sDep)) {
							throw new AgentStartException(messages[7] + name + messages[5] + sDep + messages[9]);
						}

						if (this.serviceRegistry.getServiceConfig(sDep).getMandatoryDependencies().contains(name)) {
							throw new AgentStartException(messages[7] + name + messages[8] + sDep + messages[6]);
						}

						if (loopFlag != 0) {
							break;
						}
					}
			}

		/**
		 * Every mandatory dependency must already be started. An optional one blocks only if it is
		 * registered but not yet started. Example: with optional set {X} and X absent from the
		 * registry, the method returns true.
		 */
		private boolean dependenciesSatisfied(Set<String> mandatoryDependencies, Set<String> optionalDependencies)
			{
				int loopFlag = AgentKernel.loopFlag;
				Set startedServices = CollectionUtil.keySet(this.services);
				if (!startedServices.containsAll(mandatoryDependencies)) {
						return false;
					}
				if (optionalDependencies != null) {
						for (String optionalService : optionalDependencies) {
								if ((!startedServices.contains(optionalService)) && (this.serviceRegistry.getServiceNames().contains(optionalService)))
									return false;
								if (loopFlag != 0)
									break;
							}
					}
				return true;
			}

		/**
		 * Called after startup; each service is told in start order, on the calling thread.
		 */
		public void notifyAllServicesStarted()
		{
				for (AgentService service : this.services.values()) {
						if (logger.isDebugEnabled()) {
								logger.debug(messages[0] + service + "");
							}
					service.allServicesStarted();
					if (AgentKernel.loopFlag != 0) {
						break;
					}
				}
			}

		public ChannelManager getChannelManager() {
				return this.channelManager;
			}

		public AgentContext getAgentConfig() {
				return this.agentConfig;
			}

		public IMetricAndEventReporter getMetricReporter() {
				return this.metricReporter;
			}

		public IEndUserMonitoringDelegate getEumDelegate()
			{
				return this.eumDelegate;
			}

		public void configureUnsupported(String cfg) {
				throw new UnsupportedOperationException();
			}

		public void stopUnsupported() {
				throw new UnsupportedOperationException();
			}

		/**
		 * A listener that is not also an Observer is ignored without error.
		 */
		public void addListener(ServiceLifecycleListener listener) {
				if (listener instanceof Observer) {
						addObserver((Observer) listener);
					}
			}

		/**
		 * Requires a kernel to have been constructed, since it goes through the static instance.
		 */
		public static void subscribe(Observer observer) {
				instance.addObserver(observer);
			}

		public void unsubscribe(Observer observer) {
				deleteObserver(observer);
			}

		public static void registerListener(TransactionMonitorListener listener)
			{
				listeners.add(listener);
			}

		/**
		 * Listeners run in registration order on the caller's thread; an exception from one stops
		 * the rest.
		 */
		public static void notifyListeners()
			{
				for (int i = 0; i < listeners.size(); i++) {
						listeners.get(i).onEvent();
						if (AgentKernel.loopFlag != 0) {
								break;
							}
					}
			}

		private void notifyStateChanged(boolean isEnabled)
			{
				// Observable.notifyObservers does nothing unless the changed flag is set, so
				// setChanged must come first.
				setChanged();
				notifyObservers(Boolean.valueOf(isEnabled));
			}

		public AgentKernelSpi getServiceContext()
			{
				return this.serviceContext;
			}

		// Decoding of the masked message table
		private static char[] unmaskChars(String s)
			{
				// Only a one-character input has its single char XORed with a fixed value; longer
				// arrays are returned unchanged.
				char[] chars = s.toCharArray();
				if (chars.length == 1) {
						chars[0] ^= 0x27;
					}
				return chars;
			}

		/**
		 * Each char is XORed in place with a key picked by its position modulo 5, so the five keys
		 * repeat; position 7, for example, uses the third key. The result is interned.
		 */
		private static String unmaskString(char[] chars)
			{
				int length = chars.length;
				for (int i = 0; i < length; i++) {
						char c = chars[i];
						int key;
						switch (i % 5) {
							case 0:
								key = 17;
								break;
							case 1:
								key = 8;
								break;
							case 2:
								key = 122;
								break;
							case 3:
								key = 115;
								break;
							default:
								key = 39;
								break;
						}
						chars[i] = (char) (c ^ key);
					}
				return new String(chars).intern();
			}

		/**
		 * Runs before any constructor, so messages and logger are ready when initComponents and
		 * the service methods use them. The logger name goes through the same two-step transform
		 * as the message entries.
		 */
		static
		{
			String[] strs = new String[18];
			dataFileName = unmaskString(unmaskChars(""));
			strs[0] = unmaskString(unmaskChars(""));
			strs[1] = unmaskString(unmaskChars(""));
			strs[2] = unmaskString(unmaskChars(""));
			strs[3] = unmaskString(unmaskChars(""));
			strs[4] = unmaskString(unmaskChars(""));
			strs[5] = unmaskString(unmaskChars(""));
			strs[6] = unmaskString(unmaskChars(""));
			strs[7] = unmaskString(unmaskChars(""));
			strs[8] = unmaskString(unmaskChars(""));
			strs[9] = unmaskString(unmaskChars(""));
			strs[10] = unmaskString(unmaskChars(""));
			strs[11] = unmaskString(unmaskChars(""));
			strs[12] = unmaskString(unmaskChars(""));
			strs[13] = unmaskString(unmaskChars(""));
			strs[14] = unmaskString(unmaskChars(""));
			strs[15] = unmaskString(unmaskChars(""));
			strs[16] = unmaskString(unmaskChars(""));
			strs[17] = unmaskString(unmaskChars(""));
			messages = strs;
			logger = Logger.getLogger(unmaskString(unmaskChars("")));
		}

}
