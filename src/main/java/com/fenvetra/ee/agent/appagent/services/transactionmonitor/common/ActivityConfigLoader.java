/*
 * Turns activity producer and consumer configuration documents into interceptor commands and
 * registers them with one of two PojoInterceptorRegistrar instances. The sync registrar is filled
 * from a configuration file under the agent install directory, or from the base install directory
 * copy. The async registrar is filled from class-path resources, one for each name in the async
 * framework list. Each load runs between begin and commit on its registrar, and a reset is an
 * empty begin/commit pair. initialize creates both registrars, so it must run before any load,
 * reset or refresh; the listener callbacks update the framework list and reload only the async
 * registrar when the list changes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.Listener;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchRuleFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorCommand;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DebugFlags;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class ActivityConfigLoader
  implements ConfigChangeListener, ServicePropertyListener
{
  private static final Logger logger;
  /**
   * Handed to both registrars when initialize creates them, and exposed to the package through
   * getEngine.
   */
  private final InstrumentationContext engine;
  private final String globalConfigPath;
  private final String baseConfigPath;
  /**
   * Null until initialize runs; holds the interceptors built from the install-dir or base config
   * file.
   */
  private PojoInterceptorRegistrar syncRegistry;
  /**
   * Null until initialize runs; holds the interceptors built from the per-framework resources.
   */
  private PojoInterceptorRegistrar asyncRegistry;
  /**
   * Framework list read from the agent properties; null or empty means no framework resources are
   * loaded.
   */
  private String asyncFrameworks;
  private static final String asyncFrameworksKey;
  private static final String resourcePrefix;
  private static final String resourceSuffix;
  private static final String configFileName;
  private static final String[] messages;
  
  /**
   * Runs once at class load. It fills the string constants and the message table, creates the
   * logger, and binds one instance of each of the twelve interceptor classes that the register
   * methods below name in their commands.
   */
  static
  {
    // Message table used by the log calls below; entries 0 and 1 also drive the method-name
    // substitution in createMatcher, and entry 9 is the directory segment of both config paths.
    String[] xl = new String[17];
    resourcePrefix = xorDecode(xorEncode(""));
    resourceSuffix = xorDecode(xorEncode(""));
    asyncFrameworksKey = xorDecode(xorEncode(""));
    configFileName = xorDecode(xorEncode(""));
    xl[0] = xorDecode(xorEncode(""));
    xl[1] = xorDecode(xorEncode(""));
    xl[2] = xorDecode(xorEncode(""));
    xl[3] = xorDecode(xorEncode(""));
    xl[4] = xorDecode(xorEncode(""));
    xl[5] = xorDecode(xorEncode(""));
    xl[6] = xorDecode(xorEncode(""));
    xl[7] = xorDecode(xorEncode(""));
    xl[8] = xorDecode(xorEncode(""));
    xl[9] = xorDecode(xorEncode(""));
    xl[10] = xorDecode(xorEncode(""));
    xl[11] = xorDecode(xorEncode(""));
    xl[12] = xorDecode(xorEncode(""));
    xl[13] = xorDecode(xorEncode(""));
    xl[14] = xorDecode(xorEncode(""));
    xl[15] = xorDecode(xorEncode(""));
    xl[16] = xorDecode(xorEncode(""));
    messages = xl;
    logger = Logger.getLogger(xorDecode(xorEncode("")));
    // Binding happens during class initialization, which finishes before any instance method can
    // run, so every interceptor class exists in the fast registry before a command naming it is
    // added.
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new InProcessProducerInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ProducerInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SplitExitInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new InProcessConsumerInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ConsumerInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new DemarcatorInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new DemarcatorCorrelationInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ActivityInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new LoopConsumerInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PojoEntryInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MultithreadedTransactionStartInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MultithreadedTransactionEndInterceptor());
  }
  
  private void loadAll()
  {
    // Both registrars must already exist, which only initialize guarantees.
    loadDefaults(this.syncRegistry);
    loadResourceFiles(this.asyncRegistry, this.asyncFrameworks);
  }
  
  void loadDefaults(PojoInterceptorRegistrar pojoRegistry)
  {
    // Package-visible entry point so a periodic refresh can rebuild the sync registrar without
    // touching the async one.
    loadGlobalConfig(pojoRegistry);
  }
  
  public void loadResourceFiles(PojoInterceptorRegistrar pojoRegistry, String asyncFrameworks)
  {
    // A nonzero controlFlag changes the loop below; with it at zero, every listed framework is
    // tried.
    int debug = ActivityMonitorConfig.controlFlag;
    
    try
    {
      // With a null or empty list this still runs begin and then commit, with no interceptor added
      // in between.
      pojoRegistry.begin();
      logger.debug(messages[11] + asyncFrameworks);
      if (!StringUtils.isEmpty(asyncFrameworks))
      {
        String[] frameworks = StringUtils.split(asyncFrameworks);
        for (int j = 0; j < frameworks.length; j++)
        {
          String framework = frameworks[j];
          // Resource name is prefix, framework name, suffix, looked up through this class's own
          // class loader; for example, a two-name list whose first resource is absent logs an
          // error for the first name and applies the second.
          String resourceName = resourcePrefix + framework + resourceSuffix;
          InputStream resourceStream = getClass().getClassLoader().getResourceAsStream(resourceName);
          if (resourceStream != null)
          {
            ActivityConfigDocument document = ActivityConfigParser.parse(resourceStream, framework);
            applyConfiguration(document, pojoRegistry);
            logger.debug(messages[15] + framework);
          }
          // With controlFlag at zero the error is logged only when the resource is not found; that
          // framework is skipped.
          if ((resourceStream == null) || (debug != 0))
          {
            logger.error(messages[14] + framework + messages[12]);
          }
          if (debug != 0) {
            break;
          }
        }
      }
      // Reached only when nothing above throws; a BciEngineException2 goes straight to the
      // handler, which logs it with message 13.
      pojoRegistry.commit();
    }
    catch (BciEngineException2 e)
    {
      e.log(logger, getClass().getSimpleName() + messages[13]);
    }
  }
  
  // Uses the install-dir config file; falls back to the base install dir copy when that one is missing or empty.
  private void loadGlobalConfig(PojoInterceptorRegistrar pojoRegistry)
  {
    try
    {
      pojoRegistry.begin();
      try
      {
        ActivityConfigDocument document = null;
        if (new File(this.globalConfigPath).exists())
        {
          ActivityConfigDocument globalDocument = ActivityConfigParser.parse(this.globalConfigPath);
          if (!globalDocument.isEmpty()) {
            document = globalDocument;
          }
        }
        if ((document == null) && (new File(this.baseConfigPath).exists()))
        {
          document = ActivityConfigParser.parse(this.baseConfigPath);
          // An empty base document is discarded too, so when both files are missing or empty no
          // configuration is applied, though begin and commit still run.
          if (document.isEmpty()) {
            document = null;
          }
        }
        if (document != null) {
          applyConfiguration(document, pojoRegistry);
        }
      }
      finally
      {
        // Commit sits in finally so a failure while parsing or applying still closes the
        // begin/commit pair before the exception is logged.
        pojoRegistry.commit();
      }
    }
    catch (BciEngineException2 e)
    {
      e.log(logger, getClass().getSimpleName() + messages[8]);
    }
  }
  
  private void applyConfiguration(ActivityConfigDocument config, PojoInterceptorRegistrar pojoRegistry)
  {
    // With controlFlag at zero, each entry goes to exactly one of the two register methods and
    // every entry is processed.
    int debug = ActivityMonitorConfig.controlFlag;
    
    // A null document or a null configuration array registers nothing.
    if (null != config)
    {
      ActivityProducerConsumerConfiguration[] configurations = config.getConfigurations();
      if (null != configurations) {
        for (int i = 0; i < configurations.length; i++)
        {
          // isActivityProducer selects the branch; every entry in a document shares its naming
          // rules and debug flags.
          if (configurations[i].isActivityProducer())
          {
            registerProducerInterceptors(configurations[i], config.getNamingRules(), config.getDebugFlags(), pojoRegistry);
            if (debug != 0) {
              registerConsumerInterceptors(configurations[i], config.getNamingRules(), config.getDebugFlags(), pojoRegistry);
            }
          }
          else
          {
            registerConsumerInterceptors(configurations[i], config.getNamingRules(), config.getDebugFlags(), pojoRegistry);
          }
          if (debug != 0) {
            break;
          }
        }
      }
    }
  }
  
  private void registerProducerInterceptors(ActivityProducerConsumerConfiguration producer, CustomActivityNamingRule[] namingRules, DebugFlags debugFlags, PojoInterceptorRegistrar pojoRegistry)
  {
    // With controlFlag at zero the cases are checked in a fixed order and the first one that holds
    // registers its command and returns: in-process, split exit, exit-point definition, then the
    // default counter-based producer. For example, an entry that is both in-process and split exit
    // gets only an InProcessProducerInterceptor.
    int debug = ActivityMonitorConfig.controlFlag;
    if (producer.isInProcess())
    {
      MatchRule matchRule = createMatcher(producer.getInstrumentationConfig(), debugFlags);
      ActivityMonitorConfig monitorConfig = ActivityConfigFactory.buildWithNamingRules(producer, namingRules);
      InterceptorCommand command = new InterceptorCommand(matchRule, InProcessProducerInterceptor.class);
      command.setConfig(monitorConfig);
      pojoRegistry.addInterceptor(command);
      logger.info(messages[3] + command);
      if (debug == 0) {
        return;
      }
    }
    if (producer.isSplitExit())
    {
      MatchRule matchRule = createMatcher(producer.getInstrumentationConfig(), debugFlags);
      ActivityMonitorConfig monitorConfig = ActivityConfigFactory.buildFromConfiguration(producer);
      InterceptorCommand command = new InterceptorCommand(matchRule, SplitExitInterceptor.class);
      command.setConfig(monitorConfig);
      pojoRegistry.addInterceptor(command);
      logger.info(messages[3] + command);
      if (debug == 0) {
        return;
      }
    }
    // The exit-point case adds two things: a ClassMatchRule2 that sends the instrumented method to
    // CustomExitPointInterceptor with the definition's id and type, and a ProducerInterceptor
    // command.
    if (producer.getExitPointDefinition() != null)
    {
      CustomExitPointDefinition exitPointDef = producer.getExitPointDefinition();
      // The definition is registered with CustomExitPointManager before the rule that refers to it
      // is added.
      CustomExitPointManager.addDefinition(exitPointDef);
      ExitPointEntry detectionInfo = new ExitPointEntry(exitPointDef.getId(), exitPointDef.getType());
      ClassMatchRule2 exitRule = ClassMatchRule2.create(producer.getInstrumentationConfig(), CustomExitPointInterceptor.class.getName());
      exitRule.setExitPoint(detectionInfo);
      pojoRegistry.addRule(exitRule);
      logger.info(messages[2] + exitRule);
      ActivityMonitorConfig monitorConfig = ActivityConfigFactory.buildForExitPoint(producer, namingRules);
      POJOMethodDefinition instrumentationConfig = producer.getInstrumentationConfig();
      monitorConfig.setValidatorConfig(producer.getInstrumentationPointValidatorConfig());
      // getCorrelationConfiguration must be non-null here. When it carries its own method
      // definition, the ProducerInterceptor attaches to that method instead, and the correlation
      // validator replaces the producer's.
      if (null != producer.getCorrelationConfiguration().getInstrumentationConfig())
      {
        instrumentationConfig = producer.getCorrelationConfiguration().getInstrumentationConfig();
        monitorConfig.setValidatorConfig(producer.getCorrelationConfiguration().getInstrumentationPointValidatorConfig());
      }
      MatchRule matchRule = createMatcher(instrumentationConfig, debugFlags);
      InterceptorCommand command = new InterceptorCommand(matchRule, ProducerInterceptor.class);
      command.setConfig(monitorConfig);
      pojoRegistry.addInterceptor(command);
      logger.info(messages[3] + command);
      if (debug == 0) {
        return;
      }
    }
    // Fallback for producers that match none of the cases above.
    ActivityMonitorConfig monitorConfig = ActivityConfigFactory.buildWithCounter(producer, namingRules);
    MatchRule matchRule = createMatcher(producer.getInstrumentationConfig(), debugFlags);
    InterceptorCommand command = new InterceptorCommand(matchRule, ProducerInterceptor.class);
    command.setConfig(monitorConfig);
    pojoRegistry.addInterceptor(command);
    logger.info(messages[3] + command);
  }
  
  private void registerConsumerInterceptors(ActivityProducerConsumerConfiguration consumer, CustomActivityNamingRule[] namingRules, DebugFlags debugFlags, PojoInterceptorRegistrar pojoRegistry)
  {
    // With controlFlag at zero the first matching case registers and returns, in this order: loop
    // processing, in-process, demarcator, POJO entry, multithreaded start, multithreaded end, then
    // the default consumer.
    int debug = ActivityMonitorConfig.controlFlag;
    if (consumer.isActivityProcessedInLoop())
    {
      ActivityMonitorConfig monitorConfig = ActivityConfigFactory.buildWithGathererCheck(consumer, namingRules);
      MatchRule matchRule = createMatcher(consumer.getInstrumentationConfig(), debugFlags);
      InterceptorCommand command = new InterceptorCommand(matchRule, LoopConsumerInterceptor.class);
      command.setConfig(monitorConfig);
      pojoRegistry.addInterceptor(command);
      logger.info(messages[3] + command);
      if (debug == 0) {
        return;
      }
    }
    if (consumer.isInProcess())
    {
      ActivityMonitorConfig monitorConfig = ActivityConfigFactory.buildWithCorrelation(consumer, namingRules);
      MatchRule matchRule = createMatcher(consumer.getInstrumentationConfig(), debugFlags);
      InterceptorCommand command = new InterceptorCommand(matchRule, InProcessConsumerInterceptor.class);
      command.setConfig(monitorConfig);
      pojoRegistry.addInterceptor(command);
      logger.info(messages[3] + command);
      if (debug == 0) {
        return;
      }
    }
    // The demarcator case registers two commands, one on the consumer's own method and one on the
    // correlation method; the correlation configuration must be non-null.
    if (consumer.isActivityDemarcator())
    {
      ActivityMonitorConfig monitorConfig = ActivityConfigFactory.buildMinimal(consumer, namingRules);
      MatchRule matchRule = createMatcher(consumer.getInstrumentationConfig(), debugFlags);
      InterceptorCommand command = new InterceptorCommand(matchRule, DemarcatorInterceptor.class);
      command.setConfig(monitorConfig);
      pojoRegistry.addInterceptor(command);
      logger.info(messages[3] + command);
      monitorConfig = ActivityConfigFactory.buildForDemarcatorCorrelation(consumer, namingRules);
      matchRule = createMatcher(consumer.getCorrelationConfiguration().getInstrumentationConfig(), debugFlags);
      command = new InterceptorCommand(matchRule, DemarcatorCorrelationInterceptor.class);
      command.setConfig(monitorConfig);
      pojoRegistry.addInterceptor(command);
      logger.info(messages[3] + command);
      if (debug == 0) {
        return;
      }
    }
    if (consumer.isPojoEntry())
    {
      // A fresh, empty config goes to the PojoEntryInterceptor and is also passed to
      // buildWithMonitorConfig to derive the config for the ConsumerInterceptor on the correlation
      // method.
      ActivityMonitorConfig monitorConfig = new ActivityMonitorConfig();
      MatchRule matchRule = createMatcher(consumer.getInstrumentationConfig(), debugFlags);
      InterceptorCommand command = new InterceptorCommand(matchRule, PojoEntryInterceptor.class);
      command.setConfig(monitorConfig);
      pojoRegistry.addInterceptor(command);
      logger.info(messages[3] + command);
      monitorConfig = ActivityConfigFactory.buildWithMonitorConfig(monitorConfig, consumer, namingRules);
      matchRule = createMatcher(consumer.getCorrelationConfiguration().getInstrumentationConfig(), debugFlags);
      command = new InterceptorCommand(matchRule, ConsumerInterceptor.class);
      command.setConfig(monitorConfig);
      pojoRegistry.addInterceptor(command);
      logger.info(messages[3] + command);
      if (debug == 0) {
        return;
      }
    }
    if (consumer.isStartMultithreadedTransaction())
    {
      // Start and end of a multithreaded transaction build their configs the same way and differ
      // only in interceptor class.
      ActivityMonitorConfig monitorConfig = ActivityConfigFactory.buildNullSafe(consumer, namingRules);
      MatchRule matchRule = createMatcher(consumer.getInstrumentationConfig(), debugFlags);
      InterceptorCommand command = new InterceptorCommand(matchRule, MultithreadedTransactionStartInterceptor.class);
      command.setConfig(monitorConfig);
      pojoRegistry.addInterceptor(command);
      logger.info(messages[3] + command);
      if (debug == 0) {
        return;
      }
    }
    if (consumer.isEndMultithreadedTransaction())
    {
      ActivityMonitorConfig monitorConfig = ActivityConfigFactory.buildNullSafe(consumer, namingRules);
      MatchRule matchRule = createMatcher(consumer.getInstrumentationConfig(), debugFlags);
      InterceptorCommand command = new InterceptorCommand(matchRule, MultithreadedTransactionEndInterceptor.class);
      command.setConfig(monitorConfig);
      pojoRegistry.addInterceptor(command);
      logger.info(messages[3] + command);
      if (debug == 0) {
        return;
      }
    }
    // Fallback for consumers that match none of the cases above.
    ActivityMonitorConfig monitorConfig = ActivityConfigFactory.buildIdentifyingTransaction(consumer, namingRules);
    MatchRule matchRule = createMatcher(consumer.getInstrumentationConfig(), debugFlags);
    InterceptorCommand command = new InterceptorCommand(matchRule, ConsumerInterceptor.class);
    command.setConfig(monitorConfig);
    pojoRegistry.addInterceptor(command);
    logger.info(messages[3] + command);
  }
  
  private MatchRule createMatcher(POJOMethodDefinition methodDef, DebugFlags debugFlags)
  {
    String methodName = methodDef.getMethodName();
    // When the definition's method name equals message 0, message 1 is matched instead; any other
    // name passes through unchanged.
    if (messages[0].equals(methodName)) {
      methodName = messages[1];
    }
    // Without parameter types the factory receives null rather than an empty list; Arrays.asList
    // gives a fixed-size view backed by the definition's array.
    List parameterTypes = null;
    if (methodDef.getMethodParameterTypes() != null) {
      parameterTypes = Arrays.asList(methodDef.getMethodParameterTypes());
    }
    String className = methodDef.getClassName();
    MatchRule ruleMatcher = MatchRuleFactory.createRule(methodDef.getMatchType(), className, methodName, parameterTypes, false, null, logger);
    // A null rule from the factory is returned as is, without debug flags or filter.
    if (null != ruleMatcher)
    {
      ruleMatcher.setDebugFlags(debugFlags);
      // Only whole-class matches get a MatchClassFilter, which is handed this loader.
      if (methodDef.getMatchType() == POJOMatchType.MATCHES_CLASS) {
        ruleMatcher.setFilter(new MatchClassFilter(this));
      }
    }
    return ruleMatcher;
  }
  
  public ActivityConfigLoader(InstrumentationContext engine, AgentKernelSpi kernelService)
  {
    this.engine = engine;
    
    // Both paths are a directory, the separator, message 9, the separator, then configFileName;
    // they differ only in the root directory.
    this.globalConfigPath = (kernelService.getAgent().getInstallDir() + File.separator + messages[9] + File.separator + configFileName);
    this.baseConfigPath = (AgentEntryPoint.getBaseInstallDirectory() + File.separator + messages[9] + File.separator + configFileName);
    
    // No framework list until onConfigLoaded or a property callback supplies one.
    this.asyncFrameworks = null;
    
    // Registers this loader for change notices on both files, so either one can trigger the
    // refresh callbacks.
    kernelService.getAgent().getConfigManager().registerConfigFileChange(this.globalConfigPath, this);
    kernelService.getAgent().getConfigManager().registerConfigFileChange(this.baseConfigPath, this);
  }
  
  public void initialize()
  {
    // Each call creates new registrars and replaces the previous ones, then loads both.
    this.syncRegistry = new PojoInterceptorRegistrar(logger, this.engine);
    this.asyncRegistry = new PojoInterceptorRegistrar(logger, this.engine);
    loadAll();
  }
  
  public void onConfigLoaded(ConfigData configData, IConfigManager configManager)
  {
    // Subscribes to later property changes, which arrive in servicePropertyChanged.
    configManager.registerConfigPropertyChangeListener(this);
    // Only stores the list; the async registrar is filled on the next loadAll or on a later
    // change.
    this.asyncFrameworks = (configData.getProperties().get(asyncFrameworksKey));
    logger.debug(messages[16] + this.asyncFrameworks);
  }
  
  public void reloadTrackers()
  {
    // Empties both registrars without reloading either.
    resetSyncRegistry();
    resetAsyncRegistry();
  }
  
  private void resetSyncRegistry()
  {
    try
    {
      // Resetting is an empty begin/commit pair on the sync registrar; a failure is logged with
      // message 6.
      Object registry = this.syncRegistry;
      ((PojoInterceptorRegistrar)registry).begin();
      ((PojoInterceptorRegistrar)registry).commit();
    }
    catch (BciEngineException2 e)
    {
      e.log(logger, getClass().getSimpleName() + messages[6]);
    }
  }
  
  private void resetAsyncRegistry()
  {
    try
    {
      // Same empty begin/commit pair on the async registrar; a failure is logged with message 7.
      PojoInterceptorRegistrar registry = this.asyncRegistry;
      registry.begin();
      registry.commit();
    }
    catch (BciEngineException2 e)
    {
      e.log(logger, getClass().getSimpleName() + messages[7]);
    }
  }
  
  public void onPeriodicRefresh(String configPath, long transactionSettingsPeriod, long bytecodeInstrumentationPeriod)
  {
    // The arguments are ignored: the sync registrar is emptied and rebuilt from the config file,
    // and the async registrar is left as it is.
    resetSyncRegistry();
    loadDefaults(this.syncRegistry);
  }
  
  public void onRefreshRequest(String configPath)
  {
    // Empties the sync registrar without rebuilding it.
    resetSyncRegistry();
  }
  
  @Listener(description="Comma-separated list of async frameworks to enable", name="enable-async-correlation-for", defaultValue="")
  public void setAsyncFrameworks(String frameworks)
  {
    // With controlFlag at zero: an empty value when the list is already empty changes nothing; an
    // empty value clears a non-empty list; a non-empty value is stored when it differs from the
    // current one. For example, with current "x", a new "x" changes nothing, while "" clears the
    // list.
    int debug = ActivityMonitorConfig.controlFlag;
    boolean changed = false;
    changeCheck:
    {
      if (StringUtils.isEmpty(frameworks))
      {
        if (StringUtils.isEmpty(this.asyncFrameworks)) {
          break changeCheck;
        }
        this.asyncFrameworks = null;
        changed = true;
        if (debug == 0) {
          break changeCheck;
        }
      }
      if ((StringUtils.isEmpty(this.asyncFrameworks)) || (!frameworks.equals(this.asyncFrameworks)))
      {
        this.asyncFrameworks = frameworks;
        changed = true;
      }
    }
    if (changed)
    {
      // On a change the async registrar is emptied and rebuilt from the new list; a cleared list
      // gives an empty load.
      resetAsyncRegistry();
      loadResourceFiles(this.asyncRegistry, this.asyncFrameworks);
      // The extra reload is scheduled only once the kernel has finished initializing.
      if (!AgentKernel.getInstance().isInitializing()) {
        scheduleReload();
      }
    }
  }
  
  private void scheduleReload()
  {
    logger.info(messages[10]);
    // Runs a ReloadTask for this loader with a zero-second delay.
    AgentConfiguration.getInstance().schedule(new ReloadTask(this), 0L, AgentTimeUnit.SECONDS);
  }
  
  public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue)
  {
    int debug = ActivityMonitorConfig.controlFlag;
    // Every property change is logged, but only the async framework key is acted on; other names
    // leave changed false.
    logger.debug(messages[5] + propertyName + messages[4] + propertyValue);
    
    boolean changed = false;
    changeCheck:
    {
      // Same change rules as setAsyncFrameworks, except that no ReloadTask is scheduled
      // afterwards.
      if (propertyName.equals(asyncFrameworksKey))
      {
        if (StringUtils.isEmpty(propertyValue))
        {
          if (StringUtils.isEmpty(this.asyncFrameworks)) {
            break changeCheck;
          }
          this.asyncFrameworks = null;
          changed = true;
          if (debug == 0) {
            break changeCheck;
          }
        }
        if ((StringUtils.isEmpty(this.asyncFrameworks)) || (!propertyValue.equals(this.asyncFrameworks)))
        {
          this.asyncFrameworks = propertyValue;
          changed = true;
        }
      }
    }
    if (changed)
    {
      resetAsyncRegistry();
      loadResourceFiles(this.asyncRegistry, this.asyncFrameworks);
    }
  }
  
  static InstrumentationContext getEngine(ActivityConfigLoader instance)
  {
    // Static package-level access to the engine shared by both registrars.
    return instance.engine;
  }
  
  // First step of the string masking: flips the only character of a one-character string.
  private static char[] xorEncode(String string)
  {
    char[] value = string.toCharArray();
    // Only a one-character string is altered; any other input is returned as its character array
    // unchanged.
    if (value.length == 1) {
      value[0] = ((char)(value[0] ^ 0x35));
    }
    return value;
  }
  
  // Second step of the string masking: XORs each character with a five-value repeating key.
  private static String xorDecode(char[] value)
  {
    int length = value.length;
    // The key repeats every five positions: index 7 gives 7 % 5 = 2 and uses 38, index 10 gives 0
    // and uses 70.
    for (int i = 0; length > i; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0: 
        key = 70;
        break;
      case 1: 
        key = 2;
        break;
      case 2: 
        key = 38;
        break;
      case 3: 
        key = 115;
        break;
      default: 
        key = 53;
      }
      value[i] = ((char)(value[i] ^ key));
    }
    // Interning returns the pooled instance, so equal results share one String object.
    return new String(value).intern();
  }
}
