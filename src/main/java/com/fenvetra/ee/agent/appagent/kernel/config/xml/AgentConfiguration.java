/*
 * Keeps the agent's identity with the controller and drives its registration and its enabled or
 * disabled state. The constructor reads two config-store keys and subscribes to them.
 * attachConfigurationSource then enters the current RegistrationState, and start schedules the
 * clock-skew handler and, when needed, a RegistrationTask. That task calls registerWithController,
 * which builds a ConfigRequest2 from the component resolver or a re-register ticket, sends it
 * through the kernel and copies the IDs from a successful reply into volatile fields that other
 * threads read. Disable requests from the config store or an admin go through
 * updateAgentEnabledState, which suspends or resumes the kernel only when the combined flag
 * actually flips.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.SystemInfo;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernelHolder;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.appagent.kernel.ControllerSettings;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigStore;
import com.fenvetra.ee.agent.appagent.kernel.config.RequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.RegistrationCompleteListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.commonservices.ClockService;
import com.fenvetra.ee.agent.commonservices.ConfigListener;
import com.fenvetra.ee.agent.commonservices.config.ConnectivityListener;
import com.fenvetra.ee.agent.commonservices.config.IConnectivityEventListener;
import com.fenvetra.ee.agent.configuration.AgentScheduler;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugAgentEvent;
import com.fenvetra.ee.agent.debug.events.AgentDebugConfigEvent;
import com.fenvetra.ee.agent.debug.events.ConfigurationNotificationPayload;
import com.fenvetra.ee.agent.resolver.ComponentResolver;
import com.fenvetra.ee.agent.resolver.ResolverState;
import com.fenvetra.ee.agent.util.DefaultValues;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.controller.api.util.NameValuePairParser;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.rest.controller.request.MachinesIPPortConfig;
import com.fenvetra.ee.util.ConfigRequest2Task;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.AtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.AtomicLongImpl;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ControllerContext;
import com.fenvetra.ee.util.spi.IAtomicBoolean;
import com.fenvetra.ee.util.spi.IAtomicLong;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.version.Version;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Acts as a ConfigListener for the two keys it subscribes to in its constructor, and as the
 * IConfigurationChannel that exposes registration state and controller-assigned IDs.
 */
public class AgentConfiguration implements ConfigListener, IConfigurationChannel {

	/**
	 * Created in the static initializer after the messages table is filled; logAdapter wraps this
	 * same logger for APIs that take an AgentLogger.
	 */
	static final Logger logger;

	private static final AgentLogger logAdapter;

	/**
	 * Both keys are filled in by the static initializer, subscribed to in the constructor, and
	 * compared by equals in onConfigChanged.
	 */
	private static final String fullConfigKey;
	private static final String disableAgentKey;
	/**
	 * Caps the warnings for a reply that parses to null: registrationAttempts is post-incremented
	 * and compared with this bound, so counts 0 to 4 warn (five warnings) and later nulls stay
	 * silent until a parsed reply resets the count to 0.
	 */
	private static final int MAX_WARN_ATTEMPTS = 5;
	/**
	 * Sixty-four log and event texts, looked up by index throughout the class; they must be
	 * assigned before any method that logs can run, which the static initializer guarantees.
	 */
	private static final String[] messages;

	private final String controllerHost;
	/**
	 * Keyed by name; addListener uses put, so a second listener for the same key replaces the
	 * first. It is a plain HashMap and is handed out directly by getListeners.
	 */
	private final Map<String, ConfigDataListener> listeners = new HashMap<String, ConfigDataListener>();

	private final int controllerPort;
	private final String uniqueHostInfo;

	/**
	 * Starts at 3, is replaced by the config-store value in the constructor, and is replaced again
	 * whenever onConfigChanged receives the full-config key.
	 */
	private int configuredValue = 3;
	private int registrationAttempts = 0;

	/**
	 * These ID fields stay null until a successful registration reply fills them; volatile makes
	 * the registration thread's writes visible to readers on other threads.
	 */
	volatile String machineId;
	volatile String nodeIdString;
	private volatile String componentIdString;
	volatile String applicationId;
	private volatile String serverId;
	private volatile String vendorId;

	/**
	 * Numeric forms of the component and node IDs; both read 0 until a successful reply sets them.
	 */
	final IAtomicLong componentIdSource = new AtomicLongImpl();
	private final IAtomicLong nodeIdSource = new AtomicLongImpl();

	/**
	 * Fallback for the node's local ID when neither a ticket nor the resolver supplies a node
	 * name; it is also what the registration request's account key is set from.
	 */
	String defaultNodeName;
	String serviceVersion;

	private final String nodeNameOverride;
	/**
	 * Exposed as the ClockService; start hands it this configuration and schedules it every 300000
	 * ms (five minutes).
	 */
	private final ControllerSettings skewHandler;
	private boolean testMode;
	private boolean debugEnabled;

	/**
	 * agentDisabled is the derived flag that callers see. The constructor seeds it from the config
	 * store, and after that updateAgentEnabledState sets it to the OR of the three source flags
	 * below it.
	 */
	private volatile boolean agentDisabled;
	private volatile boolean disabledByConfig;
	private volatile boolean stopReportingData;
	private volatile boolean disabledByAdmin;
	private volatile String serverVersion;

	/**
	 * State machine for registration, built with a reference to this instance. RegistrationTask
	 * casts getConfigurationContext back to this type, so the field's type must stay
	 * RegistrationState.
	 */
	private final RegistrationState configurationContext;
	private int requestCount = 0;

	private final AccountKeyStore accountKeyStore;
	private Version controllerVersion;

	private final String[] hostAddresses;
	private volatile String accountKeyJava;

	private volatile String accountGuid;
	private volatile String controllerGuid;
	/**
	 * Guarded by synchronizing on the set itself in every method that registers, deregisters or
	 * notifies.
	 */
	private final Set<RegistrationCompleteListener> registrationCompleteListeners = new HashSet<RegistrationCompleteListener>();
	/**
	 * One-shot guard: once a component rename has run it stays true, so
	 * receivedContinuingTranFromSameComponent returns at once on later calls.
	 */
	private final IAtomicBoolean continuingTranGuard = new AtomicBooleanImpl(false);
	/**
	 * Stays true until a successful registration reply supplies its own value.
	 */
	private volatile boolean supportCrossAppCorrelation = true;
	/**
	 * Only grows, and stops at Integer.MAX_VALUE instead of wrapping to a negative number.
	 */
	private volatile int fullConfigRequestsCount = 0;

	private final ComponentResolver appResolver;
	private static volatile AccountProfile accountProfile = null;

	/**
	 * Read from a property in the static initializer; when it is non-null it replaces the
	 * controller GUID that a registration reply returns.
	 */
	private static String defaultControllerGuid;

	private final Set<ConnectivityListener> connectivityListeners = new HashSet<ConnectivityListener>();

	/**
	 * Copies the connection and naming inputs from the ConfigSource, then reads and subscribes to
	 * the config keys. configurationContext and accountKeyStore are given this before the
	 * constructor has finished.
	 */
	public AgentConfiguration(ConfigSource config) {
		controllerHost = config.getControllerHost();
		controllerPort = config.getControllerPort();
		uniqueHostInfo = config.getUniqueHostInfo();
		hostAddresses = config.getHostAddresses();
		defaultNodeName = config.getDefaultNodeName();
		serviceVersion = config.getServiceVersion();
		nodeNameOverride = config.getNodeNameOverride();
		appResolver = config.getComponentResolver();

		// Read before any listener is registered and pushed straight to the interceptor bootstrap,
		// so interception honours the setting from the start rather than waiting for a change
		// event.
		agentDisabled = ConfigStore.getInstance().getBoolean(disableAgentKey, false);
		BaseMethodInterceptorDelegatorBoot.setAgentDisabled(agentDisabled);

		skewHandler = new ControllerSettings();

		// Keeps 3 as the default when the store has no value for the key.
		configuredValue = ConfigStore.getInstance().getInt(fullConfigKey, configuredValue);

		ConfigSettingsLoader configSettingsLoader = new ConfigSettingsLoader();
		configSettingsLoader.load(config.getConfigSettings());

		// Subscribing after the initial reads means only later changes arrive through
		// onConfigChanged.
		ConfigStore.getInstance().registerListener(disableAgentKey, this);
		ConfigStore.getInstance().registerListener(fullConfigKey, this);
		configurationContext = new RegistrationState(this);
		accountKeyStore = new AccountKeyStore(this);
		 if (BuildFlags.mode != 0) {
			 AFastMethodInterceptor.toggled = !AFastMethodInterceptor.toggled;
		 }
	}

	public static AccountProfile getAccountProfile() {
		return accountProfile;
	}

	Map<String, ConfigDataListener> getListeners() {
		return listeners;
	}

	/**
	 * Returns the RegistrationState typed as the SPI interface.
	 */
	public ConfigurationContext getConfigurationContext()
	{
		return configurationContext;
	}

	/**
	 * Returns the controller host, as a hostname or an IP address.
	 *
	 * @return the controller host.
	 */
	public String getControllerHost() {
		return controllerHost;
	}

	/**
	 * Returns the controller port.
	 *
	 * @return the controller port.
	 */
	public int getControllerPort() {
		return controllerPort;
	}

	/**
	 * Returns the component name.
	 *
	 * @return the component name.
	 */
	@Override
	public String getComponentName() {
		// Delegates to the resolver, so the value can change after a rename in
		// receivedContinuingTranFromSameComponent.
		return appResolver.getComponentName();
	}

	/**
	 * The current node name.
	 *
	 * @return the current node name.
	 */
	@Override
	public String getComponentNodeName() {
		// Also delegated; registerWithController may set a default node name on the resolver after
		// a successful reply, changing what this returns.
		return appResolver.getNodeName();
	}

	/**
	 * The machine ID assigned by the controller.
	 *
	 * @return the machine ID.
	 */
	public String getMachineID() {
		return machineId;
	}

	/**
	 * Returns the Node ID, as assigned by the controller.
	 *
	 * @return the Node ID.
	 */
	public String getNodeIDString() {
		return nodeIdString;
	}

	/**
	 * Returns the component ID, as assigned by the controller.
	 *
	 * @return the component ID.
	 */
	public String getComponentIDString() {
		return componentIdString;
	}

	/**
	 * Returns the component ID, as assigned by the controller.
	 *
	 * @return the component ID.
	 */
	public long getComponentID() {
		// Parsed from componentIdString on a successful reply, and 0 before that.
		return componentIdSource.get();
	}

	public long getNodeID() {
		return nodeIdSource.get();
	}

	/**
	 * Returns the application ID, as assigned by the controller.
	 *
	 * @return the application ID.
	 */
	public String getApplicationID() {
		return applicationId;
	}

	/**
	 * Returns the vendor ID, as assigned by the controller.
	 *
	 * @return the vendor ID.
	 */
	public String getVendorID() {
		return vendorId;
	}

	/**
	 * Returns the server ID, as assigned by the controller.
	 *
	 * @return the server ID.
	 */
	public String getServerID() {
		return serverId;
	}

	/**
	 * Returns the Controller Version.
	 *
	 * @return the controller version.
	 */
	public Version getControllerVersion() {
		return controllerVersion;
	}

	/**
	 * Returns the Java account key assigned by the controller.
	 *
	 * @return the Java account key.
	 */
	public String getAccountKeyJava() {
		return accountKeyJava;
	}

	/**
	 * Returns the "account GUID" assigned by the controller.
	 *
	 * @return the GUID.
	 */
	public String getAccountGUID() {
		return accountGuid;
	}

	/**
	 * Returns the "controller GUID" assigned by the controller.
	 *
	 * @return the GUID.
	 */
	public String getControllerGUID() {
		return controllerGuid;
	}

	/**
	 * Sets the server version.
	 *
	 * @param value
	 *             the server version.
	 */
	public void setServerVersion(String value) {
		serverVersion = value;

	}

	/**
	 * Replaces any listener already stored under the same key.
	 */
	public void addListener(String key, ConfigDataListener listener) {
		listeners.put(key, listener);

	}

	/**
	 * Returns <code>true</code> if test mode is set.
	 *
	 * @return <code>true</code> if in test mode.
	 */
	public boolean isTestMode() {
		return testMode;
	}

	/**
	 * Sets the test mode.
	 *
	 * @param testMode
	 *                  test mode setting.
	 */
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	/**
	 * Set the debug enablement
	 * @param debug
	 */
	public void setDebugEnabled(boolean debug) {
		this.debugEnabled = debug;
	}

	/**
	 * Inverse of the derived disabled flag, so it reflects config, admin and stop-reporting
	 * sources together after the first update.
	 */
	public boolean isAgentEnabled() {
		return !agentDisabled;
	}

	/**
	 * Answered by the registration state machine, not by checking whether IDs have been assigned.
	 */
	public boolean isRegistered() {
		return configurationContext.isRegistrationComplete();
	}

	/**
	 * Returns the configured application name.
	 *
	 * @return the configured application name.
	 */
	public String getApplicationName() {
		return appResolver.getApplicationName();
	}

	public void setAccountKey(String accountKey) {
		accountKeyStore.setKey(accountKey);
	}

	public String getAccountKey() {
		return accountKeyStore.getKey();
	}

	public boolean isStopReportingData() {
		return stopReportingData;
	}

	/**
	 * Short-circuits: a disabled agent returns false without consulting the registration state.
	 */
	public boolean isInitializedAndAgentEnabled() {
		return agentDisabled ? false : isInitialized();
	}

	/**
	 * True only while the state machine's current state object is an InitializedState.
	 */
	public boolean isInitialized() {
		return (configurationContext.getState() instanceof InitializedState);
	}

	public ClockService getSkewHandler() {
		return skewHandler;
	}

	/**
	 * Saturating increment: at 2147483647 further calls leave the count unchanged.
	 */
	public void incrementFullConfigRequestsCount() {
		if (fullConfigRequestsCount < Integer.MAX_VALUE) {
			fullConfigRequestsCount++;
		}
	}

	public int getFullConfigRequestsCount() {
		return fullConfigRequestsCount;
	}

	public void addEventListener(ConnectivityListener connectivityListener) {
		connectivityListeners.add(connectivityListener);
	}

	/**
	 * Schedules the skew handler and, when registration is pending or debugging is enabled,
	 * starts the registration task.
	 */
	public void start() {
		// The handler gets this configuration before it is scheduled, so its first run, after
		// 300000 ms, already has it.
		skewHandler.setConfig(this);
		AgentScheduler.getInstance().schedule(skewHandler, 300000L, 300000L, AgentTimeUnit.MILLISECONDS);
		logger.debug(messages[6]);
		// Registration is started only while it is still pending or debug is enabled; otherwise
		// start only schedules the skew handler.
		if (configurationContext.isRegistrationPending() || debugEnabled) {
			logger.info(messages[7]);
			ConfigRequest2Task.run(new RegistrationTask(this));
		}
	}

	private void reportStatus() {
		// Sends a status request built from machineId and nodeIdString, which are still null if
		// registration has not yet succeeded.
		ControllerContext ctx = AgentKernelHolder.getKernel()
				.createStatusRequest(controllerHost, controllerPort, machineId, nodeIdString, new LoggerAdapter(logger)).send();
		// A failed or timed-out request is logged at error level with the context's message;
		// anything else is logged at info.
		if (ctx.isFailed() || ctx.isTimeout())
			logger.error(messages[61] + ctx.getMessage());
		else
			logger.info(messages[60] + ctx.getMessage());
	}

	/**
	 * Stops this service.
	 */
	public void stop() {
		// Delegates to the state machine; RegistrationTask checks isStopped and does nothing after
		// this.
		configurationContext.stop();
	}

	@Override
	public void attachConfigurationSource(LifeCycleManager lifeCycleManager) {
		// The life-cycle manager is set before the current state's enter runs, so enter sees it.
		configurationContext.setLifeCycleManager(lifeCycleManager);
		configurationContext.getState().enter(configurationContext);

	}

	private static void postConfigEvent(String msg) {
		// The payload is built only when a config-channel listener exists, so the common case
		// allocates nothing.
		if (AgentDebugEventSender.hasConfigChannelListeners) {
			ConfigurationNotificationPayload payload = new ConfigurationNotificationPayload(msg);
			AgentDebugEventSender.getInstance().onEvent(
					new AgentDebugConfigEvent(messages[58], payload));
		}
	}

	private static void postAgentEvent(String source, String msg) {
		if (AgentDebugEventSender.hasAgentListeners) {
			AgentDebugEventSender.getInstance().onEvent(
					new AgentDebugAgentEvent(source, msg));
		}
	}

	/**
	 * Builds a registration request, sends it and, on a parsed successful reply, stores the
	 * assigned IDs. It returns true only in that case. Every other path, including an exception,
	 * returns false, and RegistrationTask then schedules retries.
	 */
	private boolean registerWithController(ConfigurationContext context) {
		boolean registrationSuccess = false;
		ConfigRequest2 registrationRequest = AgentKernelHolder.getKernel().createConfigRequest(controllerHost, controllerPort, "", logAdapter);
		try {
			String applicationName;
			String tierName;
			String nodeName;
			String uniqueHostInfo;
			String nodeUniqueLocalId;
			String nodeUniqueHostId = null;

			// A ticket is used only for a node move, or when the current resolver is not an app
			// agent but the ticket's names describe one. In that case the request carries the
			// ticket and the ticket's node-local ID; otherwise the ticket is dropped and
			// appResolver is used.
			ReregisterNodeTicket ticket = context.getReregisterTicket();
			ComponentResolver newResolverState = null;
			if (ticket != null) {
				newResolverState = new ComponentResolver(ticket.getNewApplicationName(), ticket.getNewComponentName(), ticket.getNewNodeName(), false);
				if (ticket.isMoveNode() ||
						(appResolver.isAgentType(AgentType.APP_AGENT) == false && newResolverState.isAgentType(AgentType.APP_AGENT))) {
					nodeUniqueHostId = ticket.getNodeUniqueLocalId();
					registrationRequest.setTicket(ticket);
				} else {
					newResolverState = null;
				}
			}

			if (newResolverState == null) {
				newResolverState = appResolver;
			} 
			
			// A pending resolver state that is not allowed aborts before anything is sent. An
			// allowed one releases the node name and clears the state, so the next attempt skips
			// this check.
			ResolverState resolverState = newResolverState.getResolverState();
			if (resolverState != null) {
				if (resolverState.isPending()) {
					if (!resolverState.isAllowed()) {
						return false;
					}
					
					JavaAgent.getInstance().release(newResolverState.getNodeName());
					newResolverState.setResolverState(null);
				}
			}
			applicationName = newResolverState.getApplicationName();
			tierName = newResolverState.getComponentName();
			nodeName = newResolverState.getNodeName();
			uniqueHostInfo = getUniqueHostInformation();
			// Precedence: ticket local ID, then resolver node name, then defaultNodeName. Example:
			// no ticket, node name null, defaultNodeName "n1" gives "n1".
			nodeUniqueLocalId = (nodeUniqueHostId != null) ? nodeUniqueHostId : (nodeName != null) ? nodeName : defaultNodeName;

			// While registration is pending, the request carries a pending component name taken
			// from a property, falling back to the state machine's component name when the
			// property is empty.
			if (configurationContext.isRegistrationPending()) {
				String nameOverride = PropertyUtil.getProperty(messages[53]);
				if (StringUtils.isEmpty(nameOverride)) {
					nameOverride = configurationContext.getComponent().getComponentName();
				}

				logger.info(messages[41]
						+ nameOverride + "");

				registrationRequest.setPendingComponentName(nameOverride);
			}

			registrationRequest.setHostInfo(uniqueHostInfo, nodeUniqueLocalId);
			registrationRequest.setAccountKey(defaultNodeName);
			registrationRequest.setComponentResolverFlags(newResolverState.getFlags());
			if (newResolverState.isDebug()) {
				registrationRequest.setDebug(true);
			}

			// Null names are simply not set on the request.
			if (applicationName != null) {
				registrationRequest.setApplicationName(applicationName);
			}

			if (tierName != null) {
				registrationRequest.setComponentName(tierName);
			}

			if (nodeName != null) {
				registrationRequest.setNodeName(nodeName);
			}

			if (nodeNameOverride != null) {
				registrationRequest.setNodeNameOverride(nodeNameOverride);
			}

			// Only a re-registration attaches the scrubbed environment and the custom name-value
			// pairs.
			if (context.isReregisterRequired()) {

				registrationRequest.reset();

				populateRequestEnvironment(registrationRequest);
				// Custom pairs are built in order from a property, the host suffix, the joined
				// host addresses and the flag suffix, then parsed into NameValuePair entries.
				String customPairStr = appendHostSuffix(PropertyUtil.getProperty(messages[35]));
				if(hostAddresses!=null&&  hostAddresses.length>0){
					customPairStr = joinNonEmpty(customPairStr, messages[22] + StringUtils.join(hostAddresses));
				}
				customPairStr = appendFlagSuffix(customPairStr);
				NameValuePair[] customNamePair = NameValuePairParser.parse(customPairStr);

				// An empty or null parse result leaves the request without custom pairs.
				if (customNamePair != null && customNamePair.length > 0) {
					logger.info(messages[26] + CollectionUtil.describe(customNamePair));
					registrationRequest.setCustomPairs(customNamePair);
				}
			}

			logger.info(messages[23]
					+ applicationName
					+ messages[39]
					+ tierName
					+ messages[28]
					+ nodeName
					+ messages[24]
					+ uniqueHostInfo
					+ messages[40]
					+ nodeUniqueLocalId
					+ messages[33]
					+ nodeNameOverride + "");

			// The outgoing request is logged to the debug channel only when a config-channel
			// listener is present.
			if (AgentDebugEventSender.hasConfigChannelListeners) {
				DebugRequestLogger.log(registrationRequest, messages[20]);
			}

			ControllerContext responseCtx = registrationRequest.send();
			// A null, failed or timed-out response context ends the attempt with false before any
			// parsing.
			if (responseCtx == null || responseCtx.isFailed() || responseCtx.isTimeout()) {
				logger.warn(messages[45] + controllerHost + messages[52]
						+
						messages[49] + controllerPort + messages[36]
						+ responseCtx.getStatusCode() + "");

				logger.error(messages[48]
						+ ((responseCtx.getException() == null) ? messages[34] : responseCtx
						.getException().getMessage()), responseCtx.getException());
				return false;
			}

			// A RestException while parsing is logged here and the method returns false. Other
			// exceptions reach the outer catch.
			try {
				ConfigRequest2 configReply = AgentKernelHolder.getKernel().parseConfigResponse(responseCtx, logAdapter);
				if (AgentDebugEventSender.hasConfigChannelListeners) {
					DebugRequestLogger.log(configReply, messages[54]);
				}

				// A parsed reply resets the warning counter, even when the reply reports failure.
				if (configReply != null) {
					registrationAttempts = 0;
					if (configReply.isConfigChanged()) {
						RequestLogger.logRequestPair(messages[51], registrationRequest, configReply);
					}

					// Re-registering is cleared for any parsed reply, not only for a successful
					// one.
					context.setReregistering(false);

					if (newResolverState.isAgentType(AgentType.APP_AGENT)) {
						logger.info(messages[42]
								+ applicationName + messages[44] + tierName + messages[25]
										+ nodeName + "");
						if (configReply.isSuccess()) {
							logger.info(messages[47]);
						} else {

							logger.warn(messages[19]);
						}
					} else {
						logger.info(messages[57]
								+ applicationName + messages[44] + tierName + messages[25]
										+ nodeName + "");
					}

					// The fields are written one at a time. If Long.parseLong throws on a
					// non-numeric component ID, the node ID, its string form and componentIdString
					// are already updated when the outer catch returns false.
					if (configReply.isSuccess()) {
						nodeIdSource.set(configReply.getNodeId());
						nodeIdString = String.valueOf(configReply.getNodeId());
						componentIdString = configReply.getComponentId();
						componentIdSource.set(Long.parseLong(componentIdString));
						machineId = configReply.getMachineId();
						applicationId = configReply.getApplicationId();
						serverId = configReply.getServerId();
						accountKeyJava = configReply.getAccountKeyJava();
						accountGuid = configReply.getAccountGuid();
						// A configured default GUID overrides the controller's value.
						controllerGuid = (defaultControllerGuid == null) ? configReply.getControllerGuid() : defaultControllerGuid;
						supportCrossAppCorrelation = configReply.isSupportCrossAppCorrelation();
						if (!StringUtils.isEmpty(serverId)) {
							logger.info(messages[32] + serverId + "");
						}

						vendorId = configReply.getVendorId();
						if (!StringUtils.isEmpty(vendorId)) {
							logger.info(messages[27] + vendorId + "");
						}

						logger.info(messages[43]
								+ nodeIdString + messages[55] + componentIdString
								+ messages[46] + applicationId + "");

						System.out.println(messages[21]
								+ nodeIdString + messages[55] + componentIdString
								+ messages[46] + applicationId + "");

						// Null GUIDs are replaced by a placeholder only for this log line; the
						// fields stay null.
						String cGuid = controllerGuid != null ? controllerGuid : messages[37];
						String aGuid = accountGuid != null ? accountGuid : messages[37];
						logger.info(String.format(messages[30], cGuid, aGuid));

						// While registration is pending, the default name comes from the reply's
						// node config, which may be absent. Otherwise it comes from PropertyUtil.
						// A non-null result is applied to the resolver and saved through
						// AccountKeyStore.
						if (nodeName == null) { // only set a default node name when none was configured
							String defaultNodeName = null;
							if (configurationContext.isRegistrationPending()) {
								MachinesIPPortConfig nodeConfig = configReply.getNodeConfig();
								if (nodeConfig != null) {
									defaultNodeName = nodeConfig.getNodeName();
									logger.info(messages[50] + defaultNodeName);
								} else {
									logger.warn(messages[29]);
								}
							} else {
								defaultNodeName = PropertyUtil.getDefaultNodeName();
							}
							if (defaultNodeName != null) {
								appResolver.setNodeName(defaultNodeName);
								AccountKeyStore.saveNodeName(defaultNodeName);
							}

						}
						registrationSuccess = true;
					}
					// Listeners are told registration completed whenever a reply parsed, whether
					// or not it reported success.
					notifyRegistrationComplete();
				} else if (registrationAttempts++ < MAX_WARN_ATTEMPTS) {
					logger.warn(messages[31]);
				}
			} catch (RestException e) {
				logger.error(messages[56] + e);
			}
		} catch (Exception e) {
			logger.error(messages[38], e);
		}
		return registrationSuccess;
	}

	/**
	 * Iterates a HashSet, so listeners are called in no defined order.
	 */
	private void notifyConnectivityListeners(IConnectivityEventListener.Event connectivityEvent) {
		for (ConnectivityListener connectivityListener : connectivityListeners) {
			connectivityListener.onConnectivityEvent(connectivityEvent);
		}
	}

	/**
	 * Scrubs sensitive entries before attaching them to the request: property names in place in
	 * the array, system properties in the map returned by SystemInfo, and environment variables in
	 * a private copy, so the scrubber never touches the map SystemInfo returned for them.
	 */
	private void populateRequestEnvironment(ConfigRequest2 registrationRequest) {

		// get the scrubbers from the config store
		Set scrubbers = ConfigStore.getInstance().getScrubbers();
		SensitiveDataScrubber scrubber = new SensitiveDataScrubber(scrubbers, logAdapter);

		String[] propertyNames = SystemInfo.getSystemPropertyNames();
		scrubber.scrubArray(propertyNames, SensitiveDataConfig.Type.SYSTEM_PROPERTIES, messages[5]);
		registrationRequest.setSystemPropertyNames(propertyNames);

		Map systemProperties = SystemInfo.getSystemProperties();
		scrubber.scrubMap(systemProperties, SensitiveDataConfig.Type.SYSTEM_PROPERTIES);
		registrationRequest.setSystemProperties(NameValuePair.convertMap(systemProperties));

		Map environmentVariables = new HashMap();
		environmentVariables.putAll(SystemInfo.getEnvironmentVariables());
		scrubber.scrubMap(environmentVariables, SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES);
		registrationRequest.setEnvironmentVariables(NameValuePair.convertMap(environmentVariables));
	}

	/**
	 * Returns the second value when the first is empty; otherwise it concatenates with nothing
	 * between them. Example: (null, "x") gives "x", and ("a", "b") gives "ab".
	 */
	private static String joinNonEmpty(String baseValue, String extraValue) {

		if (StringUtils.isEmpty(baseValue)) {
			return extraValue;
		}
		return baseValue + "" + extraValue;
	}

	/**
	 * Appends the flag suffix only when the kernel is standalone or managed; in any other mode the
	 * value comes back unchanged.
	 */
	private String appendFlagSuffix(String value) {

		if (!AgentKernel.getInstance().isStandalone() && !AgentKernel.getInstance().isManaged()) {
			return value;
		}

		return joinNonEmpty(value, messages[62]);
	}

	/**
	 * Skipped in managed mode, and when the host info is empty the value comes back unchanged.
	 */
	public String appendHostSuffix(String value) {

		if (AgentKernel.getInstance().isManaged()) {
			return value;
		}

		String hostInfo = PropertyUtil.getHostInfo(logAdapter);
		if (StringUtils.isEmpty(hostInfo)) {
			return value;
		}
		return joinNonEmpty(value, messages[8] + hostInfo);
	}

	/**
	 * Returns the custom host information
	 *
	 * @return the custom host information.
	 */
	public String getUniqueHostInformation() {

		return uniqueHostInfo;
	}

	/**
	 * Returns true if agent is in self service mode.
	 *
	 * @return true if self service mode.
	 */
	public boolean isSelfService() {

		return appResolver.isSelfService();
	}

	/**
	 * Handles a change of one of the registered config keys.
	 */
	public void onConfigChanged(String key, String value) {

		if (key.equals(disableAgentKey)) {
			boolean isDisabled = Boolean.parseBoolean(value);
			if (isDisabled != disabledByConfig) {
				logger.info(messages[9] + isDisabled);
				disabledByConfig = isDisabled;
				updateAgentEnabledState(messages[10]);
			}
		} else if (key.equals(fullConfigKey)) {
			configuredValue = Integer.parseInt(value);
			logger.info(messages[11] + configuredValue);
		}

	}

	/**
	 * Sets the admin source and recomputes the combined state; the two messages entries passed as
	 * source only label the debug log.
	 */
	public void setAdminDisabled(boolean isDisabled) {

		disabledByAdmin = isDisabled;
		updateAgentEnabledState(messages[59]);
	}

	/**
	 * Disabled if any of the three sources is set. Side effects happen only on a transition: the
	 * interceptor flag is pushed, a status event is published when agent services exist, and the
	 * kernel is suspended or resumed with the current state. Example: config=true, admin=false,
	 * stop=false gives disabled=true, which suspends the kernel if it was enabled.
	 */
	private void updateAgentEnabledState(String source) {

		boolean disabled = stopReportingData || disabledByConfig || disabledByAdmin;
		if (logger.isDebugEnabled()) {
			logger.debug(messages[14] + stopReportingData + messages[18] + disabledByConfig
					+ messages[15] + source);
		}
		if (agentDisabled != disabled) {
			agentDisabled = disabled;
			BaseMethodInterceptorDelegatorBoot.setAgentDisabled(agentDisabled);
			String disabledStr = agentDisabled ? messages[12] : messages[13];
			AgentEventData event = new AgentEventData(TimeUtil.currentTime(), NotificationSeverity.INFO, EventType.AGENT_STATUS, DefaultValues.get(), messages[17] + disabledStr);
			AgentServices agentServices = TransactionMonitorService.getTransactionMonitor().getAgentNameOverride();
			if (agentServices != null) {
				agentServices.publishEvent(event);
			}
			logger.info(messages[16] + agentDisabled);
			if (agentDisabled) {
				AgentKernelLoader.getKernel().suspend();
			} else {
				AgentKernelLoader.getKernel().resume(configurationContext.getState(), logger);
			}
		}
	}

	public void registerRegistrationCompleteListener(RegistrationCompleteListener registrationCompleteListener) {
		synchronized (registrationCompleteListeners) {
			registrationCompleteListeners.add(registrationCompleteListener);
		}
	}

	public void deregisterRegistrationCompleteListener(RegistrationCompleteListener registrationCompleteListener) {
		synchronized (registrationCompleteListeners) {
			registrationCompleteListeners.remove(registrationCompleteListener);
		}
	}

	/**
	 * Listeners run while the set's lock is held; a listener that registers or deregisters from
	 * inside onRegistrationComplete changes the set mid-iteration and causes a
	 * ConcurrentModificationException.
	 */
	private void notifyRegistrationComplete() {
		synchronized (registrationCompleteListeners) {
			for (RegistrationCompleteListener listener : registrationCompleteListeners) {
				listener.onRegistrationComplete(this);
			}
		}
	}

	/**
	 * Renames the component at most once. The plain get is a fast exit, and compareAndSet from
	 * false to true lets only one racing thread perform the rename, mark the context renamed, log
	 * it and send the diagnostic event.
	 */
	public void receivedContinuingTranFromSameComponent(String callerNodeId) {
		boolean multiplePeople = continuingTranGuard.get();
		if (multiplePeople) {
			return;
		}

		final String newNodeName = describeNode(appResolver);
		boolean casSuccess = newNodeName != null && continuingTranGuard.compareAndSet(multiplePeople, true);
		if (casSuccess) {
			// The old component name is captured before the rename so the diagnostic event can
			// report both names.
			String componentName = appResolver.getComponentName();
			appResolver.setComponentName(newNodeName);
			configurationContext.setComponentRenamed(true);
			logger.info(String.format(messages[0], newNodeName));

			// Send an APPDYNAMICS_INTERNAL_DIAGNOSTICS event
			sendDiagnosticEvent(componentName, newNodeName, appResolver.getNodeName());
		}
	}

	/**
	 * Packs the node name, the old tier name and the new name under three message keys and sends
	 * the event through the state machine.
	 */
	private void sendDiagnosticEvent(String tierName, String newNodeName, String nodeName) {

		//Put it in a map
		Map hashMap = new HashMap();
		hashMap.put(messages[2], nodeName);
		hashMap.put(messages[1], tierName);
		hashMap.put(messages[4], newNodeName);

		AgentEventData event = new AgentEventData(TimeUtil.currentTime(), NotificationSeverity.INFO, EventType.APPDYNAMICS_INTERNAL_DIAGNOSTICS, hashMap, messages[3]);
		configurationContext.sendEvent(event);
	}

	/**
	 * Prefixes the resolver's node name with a fixed message; a null node name is appended by
	 * StringBuilder as the text "null".
	 */
	private String describeNode(ComponentResolver appResolver) {
		StringBuilder newNodeName = new StringBuilder();
		newNodeName.append(messages[63])
					.append(appResolver.getNodeName());
		return newNodeName.toString();
	}

	/**
	 * Returns false when there is no resolver.
	 */
	public boolean isComponentNameGenerated() {
		if (appResolver != null) {
			return appResolver.isComponentNameGenerated();
		}
		return false;
	}

	public boolean isSupportCrossAppCorrelation() {
		return supportCrossAppCorrelation;
	}

	/**
	 * Turns the value into a char array; a one-character value is first XORed with 0x77.
	 */
	private static char[] toXorChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x77;
		}
		return chars;
	}

	/**
	 * XORs each character in place with one of five keys chosen by its index mod 5, so the sixth
	 * character reuses the first key. The result is interned, so equal results share one String
	 * instance.
	 */
	private static String decryptString(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 99;
					break;
				case 1:
					key = 63;
					break;
				case 2:
					key = 97;
					break;
				case 3:
					key = 17;
					break;
				default:
					key = 119;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	static {

		// The array is allocated and the keys and messages are assigned before the logger, because
		// everything after this point and every instance method looks them up.
		messages = new String[64];
		disableAgentKey = decryptString(toXorChars(""));
		fullConfigKey = decryptString(toXorChars(""));
		messages[0] = decryptString(toXorChars(""));
		messages[1] = decryptString(toXorChars(""));
		messages[2] = decryptString(toXorChars(""));
		messages[3] = decryptString(toXorChars(""));
		messages[4] = decryptString(toXorChars(""));
		messages[5] = decryptString(toXorChars(""));
		messages[6] = decryptString(toXorChars(""));
		messages[7] = decryptString(toXorChars(""));
		messages[8] = decryptString(toXorChars(""));
		messages[9] = decryptString(toXorChars(""));
		messages[10] = decryptString(toXorChars(""));
		messages[11] = decryptString(toXorChars(""));
		messages[12] = decryptString(toXorChars(""));
		messages[13] = decryptString(toXorChars(""));
		messages[14] = decryptString(toXorChars(""));
		messages[15] = decryptString(toXorChars(""));
		messages[16] = decryptString(toXorChars(""));
		messages[17] = decryptString(toXorChars(""));
		messages[18] = decryptString(toXorChars(""));
		messages[19] = decryptString(toXorChars(""));
		messages[20] = decryptString(toXorChars(""));
		messages[21] = decryptString(toXorChars(""));
		messages[22] = decryptString(toXorChars(""));
		messages[23] = decryptString(toXorChars(""));
		messages[24] = decryptString(toXorChars(""));
		messages[25] = decryptString(toXorChars(""));
		messages[26] = decryptString(toXorChars(""));
		messages[27] = decryptString(toXorChars(""));
		messages[28] = decryptString(toXorChars(""));
		messages[29] = decryptString(toXorChars(""));
		messages[30] = decryptString(toXorChars(""));
		messages[31] = decryptString(toXorChars(""));
		messages[32] = decryptString(toXorChars(""));
		messages[33] = decryptString(toXorChars(""));
		messages[34] = decryptString(toXorChars(""));
		messages[35] = decryptString(toXorChars(""));
		messages[36] = decryptString(toXorChars(""));
		messages[37] = decryptString(toXorChars(""));
		messages[38] = decryptString(toXorChars(""));
		messages[39] = decryptString(toXorChars(""));
		messages[40] = decryptString(toXorChars(""));
		messages[41] = decryptString(toXorChars(""));
		messages[42] = decryptString(toXorChars(""));
		messages[43] = decryptString(toXorChars(""));
		messages[44] = decryptString(toXorChars(""));
		messages[45] = decryptString(toXorChars(""));
		messages[46] = decryptString(toXorChars(""));
		messages[47] = decryptString(toXorChars(""));
		messages[48] = decryptString(toXorChars(""));
		messages[49] = decryptString(toXorChars(""));
		messages[50] = decryptString(toXorChars(""));
		messages[51] = decryptString(toXorChars(""));
		messages[52] = decryptString(toXorChars(""));
		messages[53] = decryptString(toXorChars(""));
		messages[54] = decryptString(toXorChars(""));
		messages[55] = decryptString(toXorChars(""));
		messages[56] = decryptString(toXorChars(""));
		messages[57] = decryptString(toXorChars(""));
		messages[58] = decryptString(toXorChars(""));
		messages[59] = decryptString(toXorChars(""));
		messages[60] = decryptString(toXorChars(""));
		messages[61] = decryptString(toXorChars(""));
		messages[62] = decryptString(toXorChars(""));
		messages[63] = decryptString(toXorChars(""));

		// logAdapter must come after logger, since it wraps it.
		logger = Logger.getLogger(decryptString(toXorChars("")));
		logAdapter = new LoggerAdapter(logger);

		accountProfile = null;
		// Read once at class load, so later changes to the property do not affect the GUID
		// override.
		defaultControllerGuid = PropertyUtil.getProperty(decryptString(toXorChars("")));
	}

	

	/**
	 * One registration attempt per run; the outcome is reported back to the state machine.
	 */
	static class RegistrationTask implements Runnable {
		private final AgentConfiguration configuration;

		RegistrationTask(AgentConfiguration configuration) {
			this.configuration = configuration;
		}

		public void run() {
			RegistrationState context = (RegistrationState) configuration.getConfigurationContext();
			// Does nothing once the service is stopped or registration has already completed, so a
			// leftover scheduled run causes no extra request.
			if (context.isStopped() || context.isRegistrationComplete()) {
				return;
			}
			// Success moves the state machine forward; any false result, including an early abort
			// for a disallowed pending resolver, schedules retries.
			if (configuration.registerWithController(context)) {
				context.registrationSucceeded();
			} else {
				context.scheduleRetries();
			}
		}
	}
}
