/*
 * Resolves controller connection settings, builds the configuration channel, then parses the agent
 * XML file and records each service as enabled or disabled in a bootstrap registry. A file
 * watcher, started while loading, reports changes through the same update handler that ConfigStore
 * uses, and it receives the property and XML-change listener registrations. After construction,
 * initialize must be called. It starts the channel, may run one immediate command-file pass, and
 * schedules a processor at a fixed rate. Fast-poll notifications from the transaction monitor
 * switch that schedule between 15 seconds and the normal poll interval, and shutdown stops the
 * channel and the watcher.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.xml.sax.SAXException;
import com.fenvetra.ee.agent.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AppAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigStore;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceBootstrapRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.MBeanListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceBootstrapInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.agent.configuration.AgentConfigurationFactory;
import com.fenvetra.ee.agent.configuration.AgentConfigurator;
import com.fenvetra.ee.agent.configuration.ConfigurationException;
import com.fenvetra.ee.agent.resolver.AgentResolver;
import com.fenvetra.ee.agent.resolver.ResolverInfo;
import com.fenvetra.ee.agent.resolver.ResolverOptions;
import com.fenvetra.ee.agent.resolver.ResolverSession;
import com.fenvetra.ee.agent.resolver.ResolverSettings;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.keystore.KeyStoreReader;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.ElementNameUtil;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.TokenIterator;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class AppAgentConfigManager extends AbstractConfigManager implements IConfigManager, Observer
{

    static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    /**
     * The property key used for retrieving the test mode flag from the config store.
     */
    public static final String enabledKey = decodeString(decodeChars(""));
    /**
     * The property key used for retrieving the poll interval in seconds.
     */
    public static final String intervalKey = decodeString(decodeChars(""));

    public static final String configKey = decodeString(decodeChars(""));
    /**
     * The property key used for retrieving the debug flag.
     */
    public static final String flagKey = decodeString(decodeChars(""));

    private final String nodeName;
    private final String hostName;
    private final String runtimeDir;
    private final String dataDir;
    private final String agentDir;
    private final String displayName;
    /**
     * Whether test mode is enabled.
     */
    private boolean cachedEnabled;

    /**
     * Holds the services read from the XML, split into enabled and disabled. It is handed out as
     * is by getServiceBootstapInfo and queried by getServiceConfig.
     */
    private final ServiceBootstrapRegistry serviceBootstrap = new ServiceBootstrapRegistry();

    /**
     * For downloading/uploading configurations and data.
     *
     * @see #initializeConfigChannel()
     */
    AgentConfiguration configChannel;

    /**
     * The scheduler for the periodic config task.
     */
    private final Scheduler scheduler;
    /**
     * Created in loadConfiguration, so it is set for any constructed manager until shutdown clears
     * it. The listener registration methods and getNodeProperty dereference it directly, so they
     * must not be called after shutdown.
     */
    private ConfigFileWatcher fileWatcher;
    /**
     * Fallback implementation class for each service name, filled in the static block. It is
     * consulted only when a service element gives no class name.
     */
    private final static Map<String,String> defaultValues = new HashMap<String,String>(11);

    /**
     * One handler object is given both to ConfigStore and to the file watcher, so changes from
     * either source arrive at the same place.
     */
    private final ConfigUpdateHandler listener;

    /**
     * Keyed by handler name. Each list holds distinct listeners added by registerConfigFileChange,
     * and package code reaches the map through listenersOf.
     */
    private final Map<String, List<ConfigChangeListener>> listenersByKey = new HashMap();
    /**
     * One timestamp per key, recorded only when the first listener for that key is registered;
     * package code reads it through timestampsOf.
     */
    private final Map<String, Long> timestampsByKey = new HashMap();

    /**
     * Handle of the current periodic schedule. It stays null until scheduleTask first runs, and
     * while it is null the reschedule methods and setPollInterval do nothing.
     */
    private ScheduledTask scheduledTask = null;
    /**
     * The LifeCycleManager passed to initialize, kept so that scheduleTask can build the periodic
     * processor when it first creates it.
     */
    private  LifeCycleManager currentChannel;
    /**
     * The single periodic processor, created lazily and reused on every reschedule, so the
     * instance registered with ConfigStore is the one that keeps running.
     */
    private CommandFileProcessor task;
    private final AgentResolver resolver;
    /**
     * Fast poll interval in seconds, used instead of the configured interval while the transaction
     * monitor reports fast polling.
     */
    private static final int fallbackInterval = 15;
    /**
     * Text constants used as log fragments, XML element and attribute names and property keys,
     * filled by index in the static block.
     */
    private static final String[] messages = new String[45];

    /**
     * Instantiates a new XML config manager.
     *
     * @param nodeName    Name of node.
     * @param runtimeDir  The agent runtime directory.
     * @param dataDir     The data directory.
     * @param displayName The display name.
     * @param scheduler   Scheduler for the periodic config task. Value for {@link #scheduler}.
     * @param resolver    Resolver for locating controller information. Value for {@link #resolver}.
     * @param hostName    The host name.
     */
    public AppAgentConfigManager(final String nodeName, final String runtimeDir, final String dataDir, final String displayName, final Scheduler scheduler, final AgentResolver resolver,
                                 String hostName) throws ConfigurationException
    {
        int flagValue = ConfigFlags.flag;

        this.nodeName = nodeName;
        this.runtimeDir = runtimeDir;
        this.dataDir = dataDir;
        this.displayName = displayName;
        // Derived from the node name plus a fixed path component. It is later passed to the
        // keystore reader as its base directory.
        this.agentDir = nodeName + File.separator + messages[13];
        this.scheduler = scheduler;
        this.resolver = resolver;
        this.hostName = hostName;

        listener = new ConfigUpdateHandler();
        // Registered before loading so that ConfigStore changes reach the handler the file watcher
        // will also use.
        ConfigStore.getInstance().setXmlConfig(listener);

        // Order matters: loadConfiguration calls configChannel.setTestMode and registers the
        // watcher on the channel, so the channel must exist before loading.
        initializeConfigChannel();
        loadConfiguration();

        if (AFastMethodInterceptor.counterFlag)
        {
            flagValue++;
            ConfigFlags.flag = flagValue;
        }
    }

    String getNodeName(){
        return nodeName;
    }

    String getHostName()
    {
        return hostName;
    }
    
    String getAgentDir()
    {
        return agentDir;
    }

    /**
     * Builds a configurator for this application and tier and waits for the resolver session to
     * produce controller settings. It then configures ControllerRequest with SSL and an optional
     * keystore and wraps the resolved connection data in a new AgentConfiguration. Any failure
     * leaves the manager unconstructed through a ConfigurationException.
     */
    private void initializeConfigChannel() throws ConfigurationException
    {
        String applicationName = MBeanManager.getApplicationName(this);
        String tierName = MBeanManager.getTierName(this);
        AgentConfigurator configurator = AgentConfigurationFactory.create(new LoggerAdapter(logger), applicationName, resolver, tierName);
        try
        {
            ResolverSession resolverSession = configurator.createResolverSession();
            boolean resolved;
            // A configurator that needs a long wait passes 2 * 60 * 1000 = 120000 and 30 * 1000 =
            // 30000 to awaitResolution; otherwise the arguments are 1 and 10.
            if (configurator.requiresLongWait()){
                resolved = resolverSession.awaitResolution(2 * 60 * 1000, 30 * 1000);
                if (ConfigFlags.flag != 0)
                {
                    resolved = resolverSession.awaitResolution(1, 10);
                }
            }else{
                resolved = resolverSession.awaitResolution(1, 10);
            }

            // An unresolved session is fatal, so no channel is created and the constructor throws.
            if (!resolved){
                throw new ConfigurationException(messages[20]);
            }
            final ResolverInfo resolverInfo = resolverSession.getResolverInfo();
            // The resolver info is published on the shared AgentContext before the connection is
            // configured.
            AgentContext.getInstance().setResolverInfo(resolverInfo);
            final ResolverSettings resolverSettings = resolverSession.getSettings();
            String keystorePassword = resolverSettings.getKeystorePassword();
            logger.info(messages[25] + resolverSettings.toString());
            KeyStore keyStore = null;
            // Keystore problems are not fatal. A missing file is only logged at info, any other
            // failure is logged as an error, and keyStore stays null in both cases.
            if (resolverSettings.isKeystoreEnabled()){
                try{
                    keyStore = KeyStoreReader.read(resolverSettings.getKeystorePath(), keystorePassword, agentDir);
                    if (logger.isDebugEnabled()){
                        logger.debug(messages[18] + resolverSettings.getKeystorePath()
                                + messages[19]);
                    }
                }catch (final FileNotFoundException e){
                    logger.info(messages[18] + resolverSettings.getKeystorePath()
                            + messages[22]);//only log message
                }catch (final Throwable th){
                    logger.error(messages[24] + th.toString() + messages[21], th);
                }
            }

            // SSL is used only when both the agent context and the resolved settings enable it;
            // for example, true and false gives plain connections.
            ControllerRequest.configure(resolverSettings, new LoggerAdapter(logger), AgentContext.getInstance().isSslEnabled() && resolverSettings.isSslEnabled(), keyStore);

            final ResolverOptions resolverOptions = resolverSession.getOptions();
            // The channel combines the resolved host, port, account and connection settings with
            // this node's name, directories and display name.
            configChannel = new AgentConfiguration(new CustomReceiverExitInterceptor(resolverSettings.getHost(),
                    resolverSettings.getPort(),
                resolverSession.getAccountInfo(),
                nodeName,
                runtimeDir,
                dataDir,
                displayName,
                resolverOptions,
                resolverSession.getConnectionSettings()));

        }catch (InterruptedException e){
            // An interruption during the wait becomes a ConfigurationException, so the constructor
            // fails the same way as for an unresolved session.
            logger.warn(messages[23], e);
            throw new ConfigurationException(messages[23], e);
        }
    }

    /**
     * Performs an initial configuration retrieval when required, then schedules the config retriever to run
     * based on information from {@link #getPollInterval()}.
     **/
    public void initialize(LifeCycleManager controllable)
    {
        // The channel is started first so that both the initial pass and the scheduled runs can
        // use it.
        configChannel.start();

        // The initial pass uses its own processor, separate from the lazily created periodic one.
        final CommandFileProcessor initialTask = new CommandFileProcessor(this, controllable);
        final boolean configKeyEnabled = StringUtils.getBoolean(PropertyUtil.getProperty(messages[12]), false);
        // The initial fetch runs synchronously on the caller's thread when not gated; when it is
        // gated, the system property read above must also be true.
        if (checkCondition(configKeyEnabled, JavaAgent.isInitialConfigFetchGated())){
            initialTask.run();
        }
        
        // schedule the periodic config retrieval
        startTasks(controllable);
    }

    protected boolean checkCondition(boolean enabled, boolean gated)
    {
        // Returns true when not gated, or when gated and enabled; for example, (false, false)
        // gives true, (false, true) gives false and (true, true) gives true.
        return !gated || gated && enabled;
    }

    /**
     * Schedules the config retrieval task to run periodically.
     *
     * @param controllable Controls service startup.
     */
    private void startTasks(final LifeCycleManager controllable){
        int pollInterval = getPollInterval();
        logger.info(messages[17]+ pollInterval + messages[15]);
        this.currentChannel = controllable;
        // The logged value is the configured interval; fast polling replaces it with 15 seconds
        // only for scheduling.
        pollInterval = TransactionMonitorService.getTransactionMonitor().isFastPollEnabled() ? fallbackInterval : pollInterval;
        final CommandFileProcessor task = scheduleTask(pollInterval);
        logger.debug(messages[11] + pollInterval + messages[10]);
        // The periodic processor becomes a ConfigStore listener, and this manager observes
        // fast-poll changes, which drive update.
        ConfigStore.getInstance().registerListener(messages[16],task);
        TransactionMonitorService.getTransactionMonitor().addConfigObserver(this);
    }

    private int getPollInterval(){
        int pollIntervalInSecs;
        // The system property is read first. When it is set and ConfigFlags.flag is zero it is
        // returned as is; otherwise the ConfigStore value under the same key is used, defaulting
        // to 60. A non-numeric property makes Integer.parseInt throw NumberFormatException.
        String value = PropertyUtil.getProperty(intervalKey);
        if (value != null){
            pollIntervalInSecs = Integer.parseInt(value);
            if (ConfigFlags.flag == 0)
            {
                return pollIntervalInSecs;
            }
        }
        pollIntervalInSecs = ConfigStore.getInstance().getInt(intervalKey, defaultInterval);
        return pollIntervalInSecs;
    }
    
    public IConfigurationChannel getIConfigChannel()
    {
        // Non-null for any constructed manager, because the constructor throws whenever the
        // channel cannot be built.
        return configChannel;
    }
    
    /**
     * Factory method to return parsed XML document.
     *
     * @return The parsed configuration document.
     * @throws IOException                  If an IO-related error occurs.
     * @throws SAXException                 If an XML error occurs.
     * @throws ParserConfigurationException If no XML parser can be located.
     */
    private Document loadDocument() throws IOException, SAXException, ParserConfigurationException {
        // In restricted mode no file is read. ConfigUnsupported.unsupportedFirst throws
        // UnsupportedOperationException, which loadConfiguration wraps in a
        // ConfigurationException.
        if (AgentKernel.getInstance().isRestrictedMode()){
            return XmlUtils.parseString(ConfigUnsupported.unsupportedFirst());
        }

        return XmlUtils.parseFile(getAppAgentConfigFileToUse());
    }

    /**
     * Returns the configuration file to use for AppAgent configuration
     * @return The configuration file.
     */
    public File getAppAgentConfigFileToUse(){
        return MBeanManager.getConfigFile(this);
    }

    /**
     * Loads the configuration into the internal data structures.
     *
     * @throws ConfigurationException For any internal exception.
     */
    private void loadConfiguration() throws ConfigurationException
    {
        final boolean trace = logger.isTraceEnabled();
        if (trace){
            logger.trace(messages[34]);
        }
        try{

            final String fileName = getAppAgentConfigFileToUse().getAbsolutePath();
            // The watcher gets a delay of 30000, is started and is registered with the channel
            // before the document is parsed. Its per-service properties are read in the service
            // loop below.
            fileWatcher = new ConfigFileWatcher(fileName, listener);

            fileWatcher.setDelay(30000);
            fileWatcher.start();
            registerConfigDataChangeListener(messages[41], fileWatcher);

            final Document document = loadDocument();

            if (trace){
                logger.trace(messages[35] + ElementNameUtil.toXmlString(document.getDocumentElement()));
            }
            final Element element = XmlUtils.getChildElement(document.getDocumentElement(),messages[30]);

            // Test mode and debug logging are set only when this child element exists; without it,
            // both keep their defaults.
            if(element != null){
                // Once the stored flag is true, cachedEnabled records it and the channel is
                // switched to test mode.
                cachedEnabled = ConfigStore.getInstance().getBoolean(enabledKey, false);
                if (cachedEnabled){
                    logger.info(messages[43]);
                    configChannel.setTestMode(true);
                }
                
                // the system property takes precedence over the config store
                boolean enableLoggingAgentInfo = false;
                // For example, a property value of true wins over a stored false; with no
                // property, the stored value, default false, is used.
                String enableInfoLog = PropertyUtil.getProperty(flagKey);
                if (enableInfoLog != null)
                {
                    enableLoggingAgentInfo = StringUtils.getBoolean(enableInfoLog, false);
                    if (ConfigFlags.flag != 0)
                    {
                        enableLoggingAgentInfo = ConfigStore.getInstance().getBoolean(flagKey, false);
                    }
                }
                else
                {
                    enableLoggingAgentInfo = ConfigStore.getInstance().getBoolean(flagKey, false);
                }
                
                logger.info(messages[32] + (enableLoggingAgentInfo ? "" : messages[38]) + messages[44]);
                configChannel.setDebugEnabled(enableLoggingAgentInfo);
            }


            final Element services = XmlUtils.getChildElement(document.getDocumentElement(), messages[31]);

            // Each service element's name, enabled state, child texts and the watcher's properties
            // for that service are combined into one registry entry by applyServiceConfig.
            for(final Element serviceElement : XmlUtils.getChildElements(services, messages[40])){
                final Map<String, String> attrs = XmlUtils.getAttributes(serviceElement);
                final String serviceName = attrs.get(messages[39]);

                if (trace)
                {
                    logger.trace(messages[36] + ElementNameUtil.getName(serviceElement) + messages[37] + serviceName + "");
                }
                boolean enabled = isEnabledElement(serviceElement);
                applyServiceConfig(serviceName, enabled, serviceElement, fileWatcher.getServiceProperties(serviceName));
                if (ConfigFlags.flag == 0)
                    continue;
                break;
            }
        }catch(final Exception e){
            logger.error(messages[42], e);
            throw new ConfigurationException(messages[33], e);
        }
    }

    /**
     * Reads the class name, version, lifecycle key, include and exclude profile lists and the
     * optional config data from the service element, then records the service in the registry.
     */
    private void applyServiceConfig(final String serviceName, final boolean enabled, final Element serviceElement, final Map<String, String> cache){
        final String className = XmlUtils.getChildText(serviceElement, messages[3]);
        if (logger.isDebugEnabled())
        {
            logger.debug(messages[4] + serviceName + messages[5] + className);
        }
        // A missing class child falls back to the static default for that service name, which is
        // itself null when the name has no default.
        final String fixedClassName = (className != null) ? className : defaultValues.get(serviceName);

        final String version = XmlUtils.getChildText(serviceElement, messages[1]);
        final String lifeCycleKey = XmlUtils.getChildText(serviceElement, messages[8]);

        final String ammonitorProfile = XmlUtils.getChildText(serviceElement, messages[2]);
        final String amfilterProfile = XmlUtils.getChildText(serviceElement, messages[7]);

        // Both profile texts become sets; a missing child element yields an empty set rather than
        // null.
        final Set<String> bciList = splitToSet(ammonitorProfile, "");
        final Set<String> bciExcludeList = splitToSet(amfilterProfile, "");

        final AgentEvent configData = parseConfigData(serviceElement);
        
        // An enabled service is added through addEnabledService and returns when ConfigFlags.flag
        // is zero; otherwise control reaches addDisabledService.
        if (enabled)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(messages[6]+serviceName+"");
            }
            serviceBootstrap.addEnabledService(serviceName, fixedClassName, bciList, bciExcludeList, cache, lifeCycleKey, version, configData);
            if (ConfigFlags.flag == 0)
            {
                return;
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(messages[0]+serviceName+"");
        }
        serviceBootstrap.addDisabledService(serviceName, fixedClassName, bciList, bciExcludeList, cache, lifeCycleKey, version, configData);
    }

    private boolean isEnabledElement(Element serviceElement)
    {
        Map<String, String> attributes = XmlUtils.getAttributes(serviceElement);
        // Boolean.valueOf yields true only for a case-insensitive "true", so an absent attribute
        // or any other text means disabled.
        final boolean enabled = Boolean.valueOf(attributes.get(messages[26]));

        String scrubstatus = serviceElement.getAttribute(messages[28]);
        // When scrubbing is enabled, a matching scrub status forces the service to disabled
        // whatever the attribute above says.
        if (ConfigStore.isScrubEnabled() && scrubstatus.equals(messages[27]))
        {
            return false;
        }
        return enabled;
    }

    private AgentEvent parseConfigData(Element serviceElement)
    {
        
        AgentEventData agentEventData = new AgentEventData();
        Element configElem = XmlUtils.getChildElement(serviceElement, messages[14]);

        // Returns null when the service has no config child, so the registry entry can carry a
        // null AgentEvent.
        if (configElem == null)
        {
            return null;
        }

        agentEventData.load(configElem);
        return agentEventData;
    }



    public ServiceConfig getServiceConfig(String serviceName)
    {
        // Looks the name up in the registry that was filled during loading.
        return serviceBootstrap.getServiceConfig(serviceName);
    }

    public ServiceBootstrapInfo getServiceBootstapInfo() {
        // Returns the registry object itself, so callers see the same instance this manager keeps.
        return serviceBootstrap;
    }

    /**
     * Registers a listener for receiving data events and commands.
     *
     * @param key      The key to recgonize the config file
     * @param listener The listener.
     */
    public void registerConfigDataChangeListener(String key, ConfigDataListener listener)
    {
        configChannel.addListener(key, listener);
    }

    /**
     * Registers a property change listener. If the specified property changes value, then the listener will be notifed.
     * Only valid for property-based {@link ServiceConfig}.
     *
     * @param handlerKey   Name of the service handler.
     * @param propertyName Name of the property to listen for.
     * @param listener     The listener.
     */
    public void registerConfigPropertyChangeListener(String handlerKey, String propertyName, ServicePropertyListener listener)
    {
        fileWatcher.addPropertyListener(handlerKey, propertyName, listener);
    }

    public void registerConfigPropertyChangeListener(String handlerKey, String[] propNames, ServicePropertyListener listener)
    {
        // Delegates to the single-name overload for each name, in array order.
        for(String propertyName : propNames){
            registerConfigPropertyChangeListener(handlerKey, propertyName, listener);
            if (ConfigFlags.flag == 0)
            {
                continue;
            }

            break;
        }

    }

    public void registerConfigPropertyChangeListener(String handlerKey, Collection<String> propNames, ServicePropertyListener listener)
    {
        // Works like the array overload for any collection, in its iteration order.
        for(String propertyName : propNames){
            registerConfigPropertyChangeListener(handlerKey, propertyName, listener);
            if (ConfigFlags.flag == 0)
            {
                continue;
            }

            break;
        }

    }
    
    /**
     * Registers a listener for changes to the agent's XML configuration.
     *  @param handlerKey   Name of the service handler.
     * @param changeListener     The listener.
     */
    public void registerAgentXMLConfigChangeListener(String handlerKey, final MBeanListener changeListener)
    {
        fileWatcher.addXmlConfigListener(handlerKey, changeListener);
    }

    /**
     * Registers changes to the agent's XML configuration.
     *  @param key  Name of the service handler.
     * @param listener The listener.
     */
    public void registerConfigFileChange(String key, final ConfigChangeListener listener)
    {

        // The first listener for a key creates its list and records a timestamp. Later listeners
        // are appended only if absent, so a duplicate registration is ignored and the timestamp is
        // not refreshed.
        final List<ConfigChangeListener> listeners = listenersByKey.get(key);
        if (listeners == null){
            final List<ConfigChangeListener> newListeners = new ArrayList<ConfigChangeListener>();
            newListeners.add(listener);
            listenersByKey.put(key, newListeners);

            MBeanManager.recordTimestamp(timestampsByKey, key);
        }else if(!listeners.contains(listener)){
            listeners.add(listener);
        }

    }

    public void registerConfigPropertyChangeListener(Object listener)
    {
        fileWatcher.addListener(listener);
    }

    private Set<String> splitToSet(final String data, final String delim){
        // Null input gives an empty mutable set. Otherwise the tokens from StringUtils.tokenize
        // are added, and repeated tokens collapse into one entry because the result is a HashSet.
        if (data == null)
        {
            return new HashSet<String>();
        }
        final Set<String> set = new HashSet<String>();
        final TokenIterator tokens = StringUtils.tokenize(data, delim);
        while(tokens.hasNext()){
            set.add(tokens.next()); 
            if (ConfigFlags.flag == 0)
            {
                continue;
            }
            break;
        }
        return set;
    }

    /**
     * Switches the config task between the fast and the normal poll interval.
     * @param observable ignored
     * @param fastPollFlag type of Boolean. A true schedules the task at the fast interval, a false at the normal poll interval
     */
    @Override
    public synchronized void update(Observable observable, Object fastPollFlag) {
        // Any argument that is not a Boolean is ignored. True moves the task to the 15-second
        // schedule, and false reschedules it at the normal poll interval. The method is
        // synchronized, as setPollInterval is, so cancelling and rescheduling scheduledTask do not
        // interleave.
        if (fastPollFlag instanceof Boolean)  {
            boolean changed = ((Boolean) fastPollFlag).booleanValue();
            logger.info(String.format(messages[29], Boolean.toString(changed)));

            if (changed){
                scheduleFastTask();
                if (ConfigFlags.flag == 0)
                {
                    return;
                }
            }
            rescheduleTask();
        }
    }
    /**
     * Reschedules the config task to run every 'fallbackInterval' seconds, if it was already scheduled.
     */
    private void scheduleFastTask(){
        // Does nothing before startTasks has created the schedule; the old schedule is cancelled
        // before the new one is made.
        if (scheduledTask != null){
            scheduledTask.cancel(false);
            scheduleTask(fallbackInterval);
            logger.debug(messages[9]);
        }
    }

    /**
     * Reschedules the config task at the normal poll interval, if it was already scheduled.
     */
    private void rescheduleTask(){
        if (scheduledTask != null){
            scheduledTask.cancel(false);

            // The interval is read again here, so a changed property or ConfigStore value takes
            // effect when fast polling ends.
            final int pollInterval = getPollInterval();
            scheduleTask(pollInterval);
            logger.debug(messages[11] + pollInterval + messages[10]);
        }
    }

    /**
     * Reuses one lazily created processor. The first run waits the full interval: for example, 60
     * gives a first run after 60 seconds and then one every 60 seconds. The previous handle is
     * overwritten, so callers cancel it first.
     */
    private CommandFileProcessor scheduleTask(final long secondsFromNow){
        if(task == null){
            task = new CommandFileProcessor(this, currentChannel);
        }
        scheduledTask = scheduler.scheduleAtFixedRate(task, secondsFromNow, secondsFromNow, AgentTimeUnit.SECONDS);
        return task;
    }

    public synchronized void setPollInterval(int pollIntervalInSecs) {
        // Ignored before scheduling starts and for zero or negative values. The new interval is
        // not stored, so a later rescheduleTask goes back to the configured value.
        if (scheduledTask != null && pollIntervalInSecs > 0) {
            scheduledTask.cancel(false);
            scheduleTask(pollIntervalInSecs);
        }
    }

    public AggregatorProvider getMetricsConfig() {
        AppAgentKernel kernel = AppAgentKernel.getInstance();
        // Returns null when no kernel instance exists yet.
        return kernel == null ? null : kernel.getAgentConfig().getAggregatorProvider();
    }

    public void shutdown() {
        // Stops the channel first, then the watcher. Clearing the watcher field means a second
        // call skips the watcher.
        configChannel.stop();
        if (fileWatcher != null) {
            fileWatcher.stop();
            fileWatcher = null;
        }
    }

    public String getNodeProperty(String nodePropertyName){
        return fileWatcher.getNodeProperty(nodePropertyName);
    }
    public String getAgentRuntimeDir(){
        return runtimeDir;
    }

    static Map timestampsOf(AppAgentConfigManager manager) {
        // Returns the live map rather than a copy, as listenersOf also does.
        return manager.timestampsByKey;
    }

    static Map listenersOf(AppAgentConfigManager manager) {
        return manager.listenersByKey;
    }

    /**
     * The default value to use for pollIntervalInSecs
     */
    private static final int defaultInterval = 60;

    static {
        // Fills the text table by index during class loading, before any instance exists; the
        // indexes must match those used in the methods above.
        messages[0] = decodeString(decodeChars(""));
        messages[1] = decodeString(decodeChars(""));
        messages[2] = decodeString(decodeChars(""));
        messages[3] = decodeString(decodeChars(""));
        messages[4] = decodeString(decodeChars(""));
        messages[5] = decodeString(decodeChars(""));
        messages[6] = decodeString(decodeChars(""));
        messages[7] = decodeString(decodeChars(""));
        messages[8] = decodeString(decodeChars(""));
        messages[9] = decodeString(decodeChars(""));
        messages[10] = decodeString(decodeChars(""));
        messages[11] = decodeString(decodeChars(""));
        messages[12] = decodeString(decodeChars(""));
        messages[13] = decodeString(decodeChars(""));
        messages[14] = decodeString(decodeChars(""));
        messages[15] = decodeString(decodeChars(""));
        messages[16] = decodeString(decodeChars(""));
        messages[17] = decodeString(decodeChars(""));
        messages[18] = decodeString(decodeChars(""));
        messages[19] = decodeString(decodeChars(""));
        messages[20] = decodeString(decodeChars(""));
        messages[21] = decodeString(decodeChars(""));
        messages[22] = decodeString(decodeChars(""));
        messages[23] = decodeString(decodeChars(""));
        messages[24] = decodeString(decodeChars(""));
        messages[25] = decodeString(decodeChars(""));
        messages[26] = decodeString(decodeChars(""));
        messages[27] = decodeString(decodeChars(""));
        messages[28] = decodeString(decodeChars(""));
        messages[29] = decodeString(decodeChars(""));
        messages[30] = decodeString(decodeChars(""));
        messages[31] = decodeString(decodeChars(""));
        messages[32] = decodeString(decodeChars(""));
        messages[33] = decodeString(decodeChars(""));
        messages[34] = decodeString(decodeChars(""));
        messages[35] = decodeString(decodeChars(""));
        messages[36] = decodeString(decodeChars(""));
        messages[37] = decodeString(decodeChars(""));
        messages[38] = decodeString(decodeChars(""));
        messages[39] = decodeString(decodeChars(""));
        messages[40] = decodeString(decodeChars(""));
        messages[41] = decodeString(decodeChars(""));
        messages[42] = decodeString(decodeChars(""));
        messages[43] = decodeString(decodeChars(""));
        messages[44] = decodeString(decodeChars(""));

        // Ten put calls supply the fallback class names keyed by service name, which
        // applyServiceConfig consults.
        defaultValues.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        defaultValues.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        defaultValues.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        defaultValues.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        defaultValues.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        defaultValues.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        defaultValues.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        defaultValues.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        defaultValues.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        defaultValues.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    }

    // first step of decoding an obfuscated string constant
    private static char[] decodeChars(String encodedUnicodeString) {
        // Only a one-character input is changed, by XOR with 0x15; any other input comes back as
        // its unchanged char array.
        char[] decodedUnicode = encodedUnicodeString.toCharArray();
        if (decodedUnicode.length == 1)
            decodedUnicode[0] = (char)(decodedUnicode[0] ^ 0X15);
        return decodedUnicode;
    }

    // XORs each character with a repeating five-value key
    private static String decodeString(char[] decodedUnicode) {
        int size = decodedUnicode.length;
        int index = 0;
        while (index < size) {
            // The key depends on index modulo 5: positions 0 to 4 use 71, 24, 68, 74 and 0x15, so
            // index 7 uses 68. The array is changed in place, and the result is interned so equal
            // constants share one String.
            int decoderKey = 24;
            switch (index % 5) {
                case 0:
                    decoderKey = 71;
                    break;
                case 1:
                    decoderKey = 24;
                    break;
                case 2:
                    decoderKey = 68;
                    break;
                case 3:
                    decoderKey = 74;
                    break;
                default:
                    decoderKey = 0X15;
            }
            decodedUnicode[index] = (char)(decodedUnicode[index] ^ decoderKey);
            index++;
        }
        return new String(decodedUnicode).intern();
    }

}
