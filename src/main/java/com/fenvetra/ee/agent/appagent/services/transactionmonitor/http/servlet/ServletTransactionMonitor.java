/*
 * Installs bytecode interception rules that route servlet entry methods, filters, request
 * dispatch, errors, sessions, outbound HTTP client calls and request naming to their interceptor
 * classes. configure stores the property map and subscribes to property changes. initialize builds
 * the twelve rule sets and the registrars and binds interceptor classes. registerInterceptors, run
 * directly or through execute, then resets, fills and applies each rule set. Later property
 * changes, service change notifications and reconfigure re-run single registration steps or add
 * rules and reinstrument classes, so configure and initialize must run first: later steps
 * dereference the property map, request data collector and rule sets they create.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigPropertyChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptionRuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMethodMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterfaceMethodMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuperclassMethodMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TrackedClassMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ConfigPropertyBridge;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExtraEntryPointRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ListMatchInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RuleRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServletMonitoringState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.UrlRuleInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.WebMethodsRuleRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CommonInterceptorSetup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointConfigListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodSplitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorReportInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.EsbRuleRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelationRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpClientRequestInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpClientResponseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpFilterInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResponseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpSessionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.RequestDataCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaRuleRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaSupport;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceInterceptorRegistrar;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Passes itself as the listener to the config manager and the service change notifier, so
 * servicePropertyChanged and handleServiceChange are called back with state that configure and
 * initialize have set up.
 */
public class ServletTransactionMonitor
  extends TransactionMonitorBase
  implements ServiceChangeListener, IConfigPropertyChangeListener, MatchPointConfigListener
{
  private static final Logger LOGGER;
  /**
   * Properties taken from configData in configure. servicePropertyChanged writes new values into
   * the same map before re-running a registration step, and registration methods read their
   * switches and class lists from it.
   */
  private Map<String, String> configProperties;
  /**
   * Each InterceptionRuleSet groups one family of rules. Its method calls reset, adds rules and
   * calls apply, so running it again replaces that family's earlier rules instead of stacking
   * them. All are null until initialize.
   */
  private InterceptionRuleSet servletMonitoringRules;
  private InterceptionRuleSet discoveryRules;
  private InterceptionRuleSet includedClassRules;
  private InterceptionRuleSet customMatchPointRules;
  private InterceptionRuleSet namingRules;
  private InterceptionRuleSet entryRules;
  private InterceptionRuleSet localRules;
  private InterceptionRuleSet appRules;
  private InterceptionRuleSet nonDiscoveryRules;
  private InterceptionRuleSet urlRules;
  private InterceptionRuleSet errorRules;
  private InterceptionRuleSet httpRules;
  private EsbRuleRegistrar esbRegistrar;
  private final ScalaSupport scalaSupport;
  private final ConfigPropertyBridge configPropertyBridge = new ConfigPropertyBridge();
  private ExtraEntryPointRegistrar extraEntryPointRegistrar;
  private RuleRegistrar ruleRegistrar;
  private MuleCorrelationRegistrar muleCorrelationRegistrar;
  private ScalaRuleRegistrar scalaRuleRegistrar;
  private CommonInterceptorSetup commonInterceptorSetup;
  private WebServiceInterceptorRegistrar webServiceRegistrar;
  private WebMethodsRuleRegistrar webMethodsRegistrar;
  /**
   * Mutable static list holding the six entry signatures added in the static block. The superclass
   * entry rule, the included-class rules and service change rules match on all six at once.
   */
  public static List<MethodSignature> servletEntryMethods;
  /**
   * Receives the same six signatures as servletEntryMethods, copied in the static block.
   */
  public static final List<MethodDescriptor> interceptorClasses = new ArrayList<>(6);
  /**
   * The first two signatures are both named service but take the generic and the HTTP
   * request/response types. The other four are the HTTP verb handlers.
   */
  public static final MethodSignature FIRST_ENTRY_METHOD = new MethodSignature("service", new String[] { "javax.servlet.ServletRequest", "javax.servlet.ServletResponse" });
  public static final MethodSignature SECOND_ENTRY_METHOD = new MethodSignature("service", new String[] { "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse" });
  public static final MethodSignature THIRD_ENTRY_METHOD = new MethodSignature("doGet", new String[] { "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse" });
  public static final MethodSignature FOURTH_ENTRY_METHOD = new MethodSignature("doPost", new String[] { "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse" });
  public static final MethodSignature FIFTH_ENTRY_METHOD = new MethodSignature("doPut", new String[] { "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse" });
  public static final MethodSignature SIXTH_ENTRY_METHOD = new MethodSignature("doDelete", new String[] { "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse" });
  /**
   * The filter chain signature, matched by discovery, URL and discovered-class rules.
   */
  public static final MethodSignature DISCOVERY_METHOD = new MethodSignature("doFilter", new String[] { "javax.servlet.ServletRequest", "javax.servlet.ServletResponse", "javax.servlet.FilterChain" });
  /**
   * Dispatch signatures, matched by registerLocalRules on a class and on its subclasses.
   */
  public static final MethodSignature FIRST_LOCAL_METHOD = new MethodSignature("forward", new String[] { "javax.servlet.ServletRequest", "javax.servlet.ServletResponse" });
  public static final MethodSignature SECOND_LOCAL_METHOD = new MethodSignature("include", new String[] { "javax.servlet.ServletRequest", "javax.servlet.ServletResponse" });
  /**
   * Parameter types for the POJO rule in registerServletMonitoring, which takes them as a list.
   */
  public static final String[] REQUEST_METHOD = { "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse" };
  private RequestDataCollector requestDataCollector;
  private InstrumentationContext context;
  private SnapshotContext snapshotContext;
  /**
   * Volatile because updateConfig can replace it while other methods read it. isDiscoveryActive
   * copies it once so that all of its null checks apply to the same object.
   */
  private volatile TransactionMatchPointConfig matchPointConfig;
  /**
   * Set by initialize and setServiceEndpoints and read by the registerInterceptors gate. Null is
   * allowed and counts as disabled.
   */
  private volatile ServiceEndpointRegistry serviceEndpointState;
  /**
   * Constant table built at class load and referenced by index throughout. The same index names
   * the same value in several places, for example index 24 as the tracked class, the superclass
   * match, a call type and the POJO rule target. Editing or reordering one entry therefore changes
   * every use of it. It is declared before the static block, so it is filled first.
   */
  private static final String[] STRINGS = {decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")), decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")), decodeChars(decodeString("")),
      decodeChars(decodeString("")), decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")), decodeChars(decodeString("")),
      decodeChars(decodeString("")), decodeChars(decodeString("")),
      decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")), decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")), decodeChars(decodeString("")),
      decodeChars(decodeString("")), decodeChars(decodeString("")),
      decodeChars(decodeString("")), decodeChars(decodeString("")),
      decodeChars(decodeString("")), decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString("")),
      decodeChars(decodeString(""))};

  static {
    // Static initializers run in textual order, so the six signature fields declared above are
    // already non-null when they are added here.
    LOGGER = Logger.getLogger(decodeChars(decodeString("")));
    servletEntryMethods = new ArrayList<>(6);
    servletEntryMethods.add(FIRST_ENTRY_METHOD);
    servletEntryMethods.add(SECOND_ENTRY_METHOD);
    servletEntryMethods.add(THIRD_ENTRY_METHOD);
    servletEntryMethods.add(FOURTH_ENTRY_METHOD);
    servletEntryMethods.add(FIFTH_ENTRY_METHOD);
    servletEntryMethods.add(SIXTH_ENTRY_METHOD);
    // Copies the six entry signatures at this point, so items added to servletEntryMethods later
    // do not appear in interceptorClasses.
    interceptorClasses.addAll(servletEntryMethods);
  }

  public ServletTransactionMonitor()
  {
    // The singleton is fetched at construction because configure uses it before initialize runs.
    // initialize passes the same instance to the Scala rule registrar.
    this.scalaSupport = ScalaSupport.getInstance();
  }

  public void configure(ConfigData configData, IConfigManager configManager)
  {
    boolean flag = ServletTransactionInterceptor.branchFlag;
    this.configProperties = configData.getProperties();

    // The five watched names are indices 0, 42, 43, 47 and 46, the same five that
    // servicePropertyChanged compares against. A new watched property needs a matching branch
    // there.
    String[] watchedProperties = { STRINGS[0], STRINGS[42], STRINGS[43], STRINGS[47], STRINGS[46] };
    configManager.registerConfigPropertyChangeListener(STRINGS[53], watchedProperties, this);

    this.configPropertyBridge.register(configManager);

    this.scalaSupport.configure(configManager);

    // Created here but initialized with the instrumentation context only in initialize, so
    // configure must run before initialize or that call dereferences null.
    this.requestDataCollector = new RequestDataCollector();
    this.requestDataCollector.configure(configData, configManager);
    if (AFastMethodInterceptor.toggleFlag) {
      ServletTransactionInterceptor.branchFlag = !flag;
    }
  }

  public void initialize(InstrumentationContext context, SnapshotContext snapshotContext, TransactionMatchPointConfig config, ServiceEndpointRegistry serviceEndPointFSM)
  {
    boolean flag = ServletTransactionInterceptor.branchFlag;
    this.context = context;

    this.snapshotContext = snapshotContext;
    this.matchPointConfig = config;
    this.serviceEndpointState = serviceEndPointFSM;

    // All twelve rule sets share the logger and context, so apply on any of them acts on the same
    // instrumentation context.
    this.servletMonitoringRules = new InterceptionRuleSet(LOGGER, context);
    this.discoveryRules = new InterceptionRuleSet(LOGGER, context);
    this.includedClassRules = new InterceptionRuleSet(LOGGER, context);
    this.customMatchPointRules = new InterceptionRuleSet(LOGGER, context);
    this.namingRules = new InterceptionRuleSet(LOGGER, context);
    this.entryRules = new InterceptionRuleSet(LOGGER, context);
    this.localRules = new InterceptionRuleSet(LOGGER, context);
    this.appRules = new InterceptionRuleSet(LOGGER, context);
    this.nonDiscoveryRules = new InterceptionRuleSet(LOGGER, context);
    this.urlRules = new InterceptionRuleSet(LOGGER, context);
    this.errorRules = new InterceptionRuleSet(LOGGER, context);
    this.httpRules = new InterceptionRuleSet(LOGGER, context);
    this.esbRegistrar = new EsbRuleRegistrar(context);
    this.scalaRuleRegistrar = new ScalaRuleRegistrar(LOGGER, context, this.scalaSupport);
    this.ruleRegistrar = new RuleRegistrar(LOGGER, context);
    this.muleCorrelationRegistrar = new MuleCorrelationRegistrar(context);
    this.commonInterceptorSetup = new CommonInterceptorSetup(context);

    this.webServiceRegistrar = new WebServiceInterceptorRegistrar(LOGGER, context);

    this.webMethodsRegistrar = new WebMethodsRuleRegistrar(LOGGER, context);

    this.extraEntryPointRegistrar = new ExtraEntryPointRegistrar(LOGGER, context);

    // Tracks the exact class at index 24, the same name that registerEntryRules uses as the
    // superclass of the entry methods.
    context.getRuleRegistry().addTrackedClass(new TrackedClassMatcher(new StringMatch(StringMatchType.EQUALS, STRINGS[24])));

    // Binds interceptor classes under their own names in the boot registry. Three interceptors are
    // instead bound as fast instances, and ServletRequestInterceptor is bound both ways.
    InterceptorClassRegistryBoot.bindClass(ServletTransactionInterceptor.class.getName(), ServletTransactionInterceptor.class);
    InterceptorClassRegistryBoot.bindClass(ServletErrorInterceptor.class.getName(), ServletErrorInterceptor.class);
    InterceptorClassRegistryBoot.bindClass(ServletSessionInterceptor.class.getName(), ServletSessionInterceptor.class);

    InterceptorClassRegistryBoot.bindClass(HttpServiceInterceptor.class.getName(), HttpServiceInterceptor.class);

    InterceptorClassRegistryBoot.bindClass(HttpResponseInterceptor.class.getName(), HttpResponseInterceptor.class);

    InterceptorClassRegistryBoot.bindClass(HttpFilterInterceptor.class.getName(), HttpFilterInterceptor.class);

    InterceptorClassRegistryBoot.bindClass(HttpErrorInterceptor.class.getName(), HttpErrorInterceptor.class);

    InterceptorClassRegistryBoot.bindClass(HttpSessionInterceptor.class.getName(), HttpSessionInterceptor.class);

    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletNamingInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new HttpErrorReportInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletRequestInterceptor());

    InterceptorClassRegistryBoot.bindClass(MethodSplitInterceptor.class.getName(), MethodSplitInterceptor.class);

    InterceptorClassRegistryBoot.bindClass(ListMatchInterceptor.class.getName(), ListMatchInterceptor.class);

    InterceptorClassRegistryBoot.bindClass(ServletResponseInterceptor.class.getName(), ServletResponseInterceptor.class);

    InterceptorClassRegistryBoot.bindClass(ServletRequestInterceptor.class.getName(), ServletRequestInterceptor.class);

    // Key 18 matches the change key on the superclass entry rule and the first branch of
    // handleServiceChange. Key 27 below pairs the same way with the discovery entry rule.
    this.context.getServiceChangeNotifier().register(STRINGS[18], this);

    this.context.getServiceChangeNotifier().register(STRINGS[27], this);

    InterceptorClassRegistryBoot.bindClass(ServletDiscoveryInterceptor.class.getName(), ServletDiscoveryInterceptor.class);

    InterceptorClassRegistryBoot.bindClass(ServletEntryPointInterceptor.class.getName(), ServletEntryPointInterceptor.class);

    InterceptorClassRegistryBoot.bindClass(UrlRuleInterceptor.class.getName(), UrlRuleInterceptor.class);

    // Key 0 is also the name of the included-classes property watched in configure.
    this.context.getServiceChangeNotifier().register(STRINGS[0], this);

    // The registrars set up their own state here, and registerInterceptors calls their register
    // methods afterwards.
    this.muleCorrelationRegistrar.initialize();

    this.ruleRegistrar.initialize();

    this.webMethodsRegistrar.initialize();

    this.requestDataCollector.initialize(context);
    if (flag)
      AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
  }

  public void registerInterceptors()
  {
    try
    {
      // Logs the enabled flags. A null endpoint registry prints as null rather than false.
      // matchPointConfig must be non-null here because it is dereferenced without a check.
      LOGGER.info(STRINGS[37] + this.matchPointConfig.isEnabled() + STRINGS[36] + (null != this.serviceEndpointState ? Boolean.valueOf(this.serviceEndpointState.isEnabled()) : null));

      // The core servlet rules are installed only when match points, service endpoints or
      // discovery are enabled. Error, HTTP client, ESB, monitoring, naming and registrar rules
      // below are installed whatever these flags are.
      if ((this.matchPointConfig.isEnabled()) || (isServiceEndpointsEnabled()) || (isDiscoveryActive())) {
        registerEntryRules();
        registerCallTypes();
        // Both calls read the same field, so custom match points are built twice. The second reset
        // discards the first build, and only the second build's rules stay applied.
        registerCustomMatchPoints(this.matchPointConfig);
        refreshCustomMatchPoints();
        registerNonDiscoveryRules();
        registerDefaultMatchers();
        registerDiscoveryRules();
        registerUrlRules();
        registerLocalRules();
        registerAppRules();
        registerIncludedClasses();
      }

      // This method and the other registration steps with their own try/catch log their failures
      // and let the sequence continue.
      registerErrorRules();
      registerHttpInterceptors();

      initEsbCorrelation();

      registerServletMonitoring();

      registerNamingRules();

      this.scalaRuleRegistrar.register();

      this.ruleRegistrar.register(LOGGER);

      this.muleCorrelationRegistrar.register();

      this.commonInterceptorSetup.register();

      this.webServiceRegistrar.install();

      this.extraEntryPointRegistrar.register();

      this.webMethodsRegistrar.register();
    } catch (BciEngineException e) {
      e.log(LOGGER, getClass().getSimpleName() + STRINGS[38]);
    }
  }

  private void registerHttpInterceptors()
  {
    try
    {
      // Clears earlier client rules first, so re-running this method does not register them twice.
      this.httpRules.reset();

      LOGGER.info(STRINGS[71]);
      // Request interceptor on a one-argument method of the class at index 74. The response rule
      // below uses the three-argument signature form.
      ClassMethodMatch firstMatch = new ClassMethodMatch(STRINGS[74], new MethodSignature(STRINGS[69], new String[] { STRINGS[73] }));

      InterceptionRule firstRule = new InterceptionRule(firstMatch, HttpClientRequestInterceptor.class);

      this.httpRules.add(firstRule);

      ClassMethodMatch secondMatch = new ClassMethodMatch(STRINGS[72], new MethodSignature(STRINGS[67], STRINGS[68], new String[] { STRINGS[68] }));

      InterceptionRule secondRule = new InterceptionRule(secondMatch, HttpClientResponseInterceptor.class);

      this.httpRules.add(secondRule);

      this.httpRules.apply();
    } catch (BciEngineException e) {
      e.log(LOGGER, getClass().getSimpleName() + STRINGS[70]);
    }
  }

  private void registerAppRules()
  {
    try
    {
      // Both rules match only the generic service(ServletRequest, ServletResponse) signature, on
      // two exact classes.
      this.appRules.reset();

      ClassMethodMatch firstMatch = new ClassMethodMatch(STRINGS[50], FIRST_ENTRY_METHOD);

      InterceptionRule firstRule = new InterceptionRule(firstMatch, ServletTransactionInterceptor.class);
      this.appRules.add(firstRule);

      ClassMethodMatch secondMatch = new ClassMethodMatch(STRINGS[52], FIRST_ENTRY_METHOD);

      InterceptionRule secondRule = new InterceptionRule(secondMatch, ServletTransactionInterceptor.class);
      this.appRules.add(secondRule);

      this.appRules.apply();
    } catch (BciEngineException e) {
      e.log(LOGGER, getClass().getSimpleName() + STRINGS[51]);
    }
  }

  private void registerEntryRules()
  {
    try
    {
      this.entryRules.reset();

      // Matches all six entry signatures on subclasses of the class at index 24. The change key
      // lets service change notifications for key 18 add more classes through handleServiceChange.
      SuperclassMethodMatch servletMatch = new SuperclassMethodMatch(STRINGS[24], servletEntryMethods);

      InterceptionRule servletRule = new InterceptionRule(servletMatch, ServletTransactionInterceptor.class);

      servletRule.setChangeKey(STRINGS[18]);

      this.entryRules.add(servletRule);

      // The class at index 15 is tracked before its service rule is added.
      this.context.getRuleRegistry().addTrackedClass(new TrackedClassMatcher(new StringMatch(StringMatchType.EQUALS, STRINGS[15])));

      ClassMethodMatch firstMatch = new ClassMethodMatch(STRINGS[15], FIRST_ENTRY_METHOD);

      InterceptionRule firstRule = new InterceptionRule(firstMatch, ServletTransactionInterceptor.class);
      this.entryRules.add(firstRule);

      // The class at index 17 is matched on all six entry signatures, while index 15 above gets
      // only the generic service one.
      ClassMethodMatch secondMatch = new ClassMethodMatch(STRINGS[17], servletEntryMethods);

      InterceptionRule secondRule = new InterceptionRule(secondMatch, ServletTransactionInterceptor.class);
      this.entryRules.add(secondRule);
      // Matches by method name equality alone, so every overload of that name on the class is
      // intercepted.
      ClassMethodMatch thirdMatch = new ClassMethodMatch(STRINGS[21], new StringMatch(StringMatchType.EQUALS, STRINGS[23]));
      InterceptionRule thirdRule = new InterceptionRule(thirdMatch, ServletTransactionInterceptor.class);
      this.entryRules.add(thirdRule);

      ClassMethodMatch errorMatch = new ClassMethodMatch(STRINGS[19], new StringMatch(StringMatchType.EQUALS, STRINGS[20]));

      InterceptionRule errorRule = new InterceptionRule(errorMatch, ServletErrorInterceptor.class);
      this.entryRules.add(errorRule);

      // An interface match, so implementing classes of the interface at index 16 get the session
      // interceptor on the method named at index 25.
      InterfaceMethodMatch sessionMatch = new InterfaceMethodMatch(STRINGS[16], new StringMatch(StringMatchType.EQUALS, STRINGS[25]));
      InterceptionRule sessionRule = new InterceptionRule(sessionMatch, ServletSessionInterceptor.class);
      this.entryRules.add(sessionRule);

      this.entryRules.apply();
    } catch (BciEngineException e) {
      e.log(LOGGER, getClass().getSimpleName() + STRINGS[22]);
    }
  }

  /**
   * Unlike most registration methods this one has no try/catch, so its BciEngineException reaches
   * the caller: registerInterceptors or servicePropertyChanged.
   */
  private void registerNamingRules() throws BciEngineException
  {
    this.namingRules.reset();

    InterfaceMethodMatch firstMatch = new InterfaceMethodMatch(STRINGS[56], new StringMatch(StringMatchType.EQUALS, STRINGS[54]));

    InterceptionRule firstRule = new InterceptionRule(firstMatch, ServletNamingInterceptor.class);
    this.namingRules.add(firstRule);

    // The second naming rule is added only when StringUtil.toBoolean returns true for property 46,
    // with true passed as the fallback. servicePropertyChanged replaces an empty value with the
    // entry at index 45 before calling here.
    if (StringUtil.toBoolean(this.configProperties.get(STRINGS[46]), true)) {
      LOGGER.info(STRINGS[55]);

      InterfaceMethodMatch secondMatch = new InterfaceMethodMatch(STRINGS[56], new StringMatch(StringMatchType.EQUALS, STRINGS[57]));

      InterceptionRule secondRule = new InterceptionRule(secondMatch, ServletNamingInterceptor.class);
      this.namingRules.add(secondRule);
    }

    this.namingRules.apply();
  }

  private void registerErrorRules()
  {
    try
    {
      this.errorRules.reset();

      ClassMethodMatch errorMatch = new ClassMethodMatch(STRINGS[6], new StringMatch(StringMatchType.EQUALS, STRINGS[8]));

      InterceptionRule errorRule = new InterceptionRule(errorMatch, HttpErrorReportInterceptor.class);
      this.errorRules.add(errorRule);

      this.errorRules.apply();
    } catch (BciEngineException e) {
      e.log(LOGGER, getClass().getSimpleName() + STRINGS[7]);
    }
  }

  private void registerCallTypes()
  {
    // Maps five classes to the SERVLET call type, each with a label. Classes 21 and 63 share the
    // label at index 60.
    this.snapshotContext.registerCallType(STRINGS[24], CallType.SERVLET, STRINGS[59]);
    this.snapshotContext.registerCallType(STRINGS[15], CallType.SERVLET, STRINGS[62]);
    this.snapshotContext.registerCallType(STRINGS[61], CallType.SERVLET, STRINGS[58]);
    this.snapshotContext.registerCallType(STRINGS[21], CallType.SERVLET, STRINGS[60]);
    this.snapshotContext.registerCallType(STRINGS[63], CallType.SERVLET, STRINGS[60]);
  }

  public void registerCustomMatchPoints(TransactionMatchPointConfig config)
    throws BciEngineException
  {
    boolean flag = ServletTransactionInterceptor.branchFlag;

    // Null means initialize has not run yet, so there is nothing to register into and the call is
    // a no-op.
    if (this.customMatchPointRules != null) {
      this.customMatchPointRules.reset();
      // Each definition's rule is cast to ServletMatchRule, so a definition holding another rule
      // type throws ClassCastException here. With branchFlag true at entry, only the first
      // definition is processed.
      for (Iterator iterator = config.getCustomMatchPointDefinitionsAsArrayList().iterator(); iterator.hasNext(); ) { CustomMatchPointDefinition definition = (CustomMatchPointDefinition)iterator.next();
        registerMethodSplitRule((ServletMatchRule)definition.getMatchPointRule());
        if (flag) {
          break;
        }
      }

      // Applied even when no definition has a method split config. The custom rules are then
      // cleared, because reset ran first.
      this.customMatchPointRules.apply();
    } else {
      return;
    }
  }

  public void refreshCustomMatchPoints() throws BciEngineException {
    TransactionMatchPointConfig config = getMatchPointConfig();
    // A null config is skipped. Otherwise this re-runs the whole custom match point build.
    if (null != config)
    {
      registerCustomMatchPoints(config);
    }
  }

  private void registerMethodSplitRule(ServletMatchRule rule)
  {
    // Definitions without a method split config add nothing.
    if (rule.getMethodSplitConfig() != null)
    {
      String methodName = rule.getMethodSplitConfig().getMethodName();

      // Drop a parameter list from the configured method name
      if (methodName.indexOf('(') > 0) {
        methodName = methodName.substring(0, methodName.indexOf('('));
      }

      // The rule matches every overload with that bare name on the configured class.
      ClassMethodMatch methodMatch = new ClassMethodMatch(rule.getMethodSplitConfig().getClassName(), new StringMatch(StringMatchType.EQUALS, methodName));

      InterceptionRule splitRule = new InterceptionRule(methodMatch, MethodSplitInterceptor.class);
      this.customMatchPointRules.add(splitRule);

      if (LOGGER.isDebugEnabled()) {
        // Logs the configured method name as given, including any parameter list removed above.
        LOGGER.debug(STRINGS[31] + rule.getMethodSplitConfig().getClassName() + "" + STRINGS[30] + rule.getMethodSplitConfig().getMethodName() + "");
      }
    }
  }

  private void registerNonDiscoveryRules()
  {
    try
    {
      // In discovery-only mode this returns before reset, so rules this set applied earlier stay
      // in place.
      if (this.context.isDiscoveryOnly()) {
        return;
      }

      this.nonDiscoveryRules.reset();

      // An INLIST match, so one rule covers every method named in the list at index 64.
      ClassMethodMatch listMatch = new ClassMethodMatch(STRINGS[65], new StringMatch(StringMatchType.INLIST, STRINGS[64]));

      InterceptionRule listRule = new InterceptionRule(listMatch, ListMatchInterceptor.class);
      this.nonDiscoveryRules.add(listRule);

      this.nonDiscoveryRules.apply();
    } catch (BciEngineException e) {
      e.log(LOGGER, getClass().getSimpleName() + STRINGS[66]);
    }
  }

  private void registerDefaultMatchers()
  {
    // Adds four exact-name default classes. There is no reset step, so each call adds them to the
    // registry again.
    this.context.getRuleRegistry().addDefaultClass(new DefaultClassMatcher(new StringMatch(StringMatchType.EQUALS, STRINGS[5])));
    this.context.getRuleRegistry().addDefaultClass(new DefaultClassMatcher(new StringMatch(StringMatchType.EQUALS, STRINGS[2])));
    this.context.getRuleRegistry().addDefaultClass(new DefaultClassMatcher(new StringMatch(StringMatchType.EQUALS, STRINGS[4])));
    this.context.getRuleRegistry().addDefaultClass(new DefaultClassMatcher(new StringMatch(StringMatchType.EQUALS, STRINGS[3])));
  }

  private void registerIncludedClasses() throws BciEngineException
  {
    boolean flag = ServletTransactionInterceptor.branchFlag;
    // When match points are disabled this returns before reset, so included-class rules applied
    // earlier stay in effect.
    if (this.matchPointConfig.isEnabled())
    {
      // Property 0 holds a list of class names, split by StringUtil.splitList.
      // servicePropertyChanged stores an empty string when the value is empty.
      List<String> classNames = StringUtil.splitList(this.configProperties.get(STRINGS[0]));

      this.includedClassRules.reset();
      // Each listed class gets ServletTransactionInterceptor on all six entry signatures. With
      // branchFlag true at entry, only the first name is registered.
      for (String className : classNames)
      {
        LOGGER.info(STRINGS[1] + className + "");

        ClassMethodMatch classMatch = new ClassMethodMatch(className, servletEntryMethods);

        InterceptionRule classRule = new InterceptionRule(classMatch, ServletTransactionInterceptor.class);
        this.includedClassRules.add(classRule);
        if (flag) {
          break;
        }
      }

      this.includedClassRules.apply();
    } else {
      return;
    }
  }

  private void registerLocalRules() {
    try {
      this.localRules.reset();
      LOGGER.info(STRINGS[35]);

      // forward and include are each matched on the exact class at index 32 and again on its
      // subclasses, which gives four rules.
      ClassMethodMatch firstMatch = new ClassMethodMatch(STRINGS[32], FIRST_LOCAL_METHOD);
      InterceptionRule firstRule = new InterceptionRule(firstMatch, ServletTransactionInterceptor.class);
      this.localRules.add(firstRule);

      ClassMethodMatch secondMatch = new ClassMethodMatch(STRINGS[32], SECOND_LOCAL_METHOD);
      InterceptionRule secondRule = new InterceptionRule(secondMatch, ServletTransactionInterceptor.class);
      this.localRules.add(secondRule);

      LOGGER.info(STRINGS[34]);

      SuperclassMethodMatch firstSubclassMatch = new SuperclassMethodMatch(STRINGS[32], FIRST_LOCAL_METHOD);
      InterceptionRule thirdRule = new InterceptionRule(firstSubclassMatch, ServletTransactionInterceptor.class);
      this.localRules.add(thirdRule);

      SuperclassMethodMatch secondSubclassMatch = new SuperclassMethodMatch(STRINGS[32], SECOND_LOCAL_METHOD);
      InterceptionRule fourthRule = new InterceptionRule(secondSubclassMatch, ServletTransactionInterceptor.class);
      this.localRules.add(fourthRule);

      this.localRules.apply();
    } catch (BciEngineException e) {
      e.log(LOGGER, getClass().getSimpleName() + STRINGS[33]);
    }
  }

  private void initEsbCorrelation() {
    // The ESB registrar keeps its own rules and does not use any of the rule sets here.
    this.esbRegistrar.register();
  }

  private void registerDiscoveryRules()
    throws BciEngineException
  {
    // getDiscoveryConfig is dereferenced without a null check at the next lines, so an enabled
    // config must carry a discovery config.
    if ((this.matchPointConfig.isEnabled()) || (isDiscoveryActive())) {
      // Boolean.parseBoolean returns false for null, so a missing property or naming scheme entry
      // counts as off.
      boolean propertyEnabled = Boolean.parseBoolean(this.configProperties.get(STRINGS[42]));
      boolean namingSchemeEnabled = Boolean.parseBoolean(this.matchPointConfig.getDiscoveryConfig().getNamingSchemeProperties().get(STRINGS[42]));

      // Reads the volatile field again, so a config swapped in by updateConfig after the first
      // read can still turn the entry rule on.
      boolean currentNamingSchemeEnabled = (getMatchPointConfig() != null) && (Boolean.parseBoolean(getMatchPointConfig().getDiscoveryConfig().getNamingSchemeProperties().get(STRINGS[42])));

      this.discoveryRules.reset();
      // The doFilter interface entry rule is added only if one of the three switches is true.
      // Discovered classes from property 43 are registered either way.
      if ((propertyEnabled) || (namingSchemeEnabled) || (currentNamingSchemeEnabled)) {
        registerDiscoveryEntry();
      }

      registerDiscoveredClasses();

      this.discoveryRules.apply();
    }
  }

  private void registerDiscoveredClasses()
  {
    boolean flag = ServletTransactionInterceptor.branchFlag;
    List<String> classNames = StringUtil.splitList(this.configProperties.get(STRINGS[43]));
    for (String className : classNames)
    {
      LOGGER.info(STRINGS[75] + className + "");
      ClassMethodMatch classMatch = new ClassMethodMatch(className, DISCOVERY_METHOD);

      InterceptionRule classRule = new InterceptionRule(classMatch, ServletDiscoveryInterceptor.class);
      this.discoveryRules.add(classRule);

      if (flag) {
        break;
      }
    }
  }

  private void registerDiscoveryEntry()
  {
    LOGGER.info(STRINGS[48]);

    InterfaceMethodMatch entryMatch = new InterfaceMethodMatch(STRINGS[49], DISCOVERY_METHOD);
    InterceptionRule entryRule = new InterceptionRule(entryMatch, ServletDiscoveryInterceptor.class);

    // Change key 27 lets notifications for that key reach the second branch of
    // handleServiceChange, which adds doFilter rules for the classes it names.
    entryRule.setChangeKey(STRINGS[27]);
    this.discoveryRules.add(entryRule);
  }

  public void reconfigure(TransactionMatchPointConfig config) throws BciEngineException {
    // A null discovery set means initialize has not run, so there is nothing to rebuild.
    if (this.discoveryRules == null) {
      return;
    }
    // Uses only the passed config and does not store it in matchPointConfig. A disabled config
    // leaves the current discovery rules untouched.
    if (config.isEnabled()) {
      boolean namingSchemeEnabled = Boolean.parseBoolean(config.getDiscoveryConfig().getNamingSchemeProperties().get(STRINGS[42]));
      if (namingSchemeEnabled) {
        // With the naming scheme on, the entry rule and the discovered classes are rebuilt and
        // applied. If branchFlag is true, control then reaches the reset and apply below, which
        // leave the set empty.
        this.discoveryRules.reset();
        registerDiscoveryEntry();
        registerDiscoveredClasses();
        this.discoveryRules.apply();

        if (!ServletTransactionInterceptor.branchFlag) {
          return;
        }
      }
      // Reached when the naming scheme is off: reset followed by apply with no rules removes every
      // discovery rule.
      this.discoveryRules.reset();
      this.discoveryRules.apply();
    } else {
      return;
    }
  }

  private void registerUrlRules()
  {
    try {
      this.urlRules.reset();

      // Three filter classes get the discovery interceptor on doFilter, and a fourth gets the
      // entry point interceptor.
      ClassMethodMatch firstMatch = new ClassMethodMatch(STRINGS[14], DISCOVERY_METHOD);
      InterceptionRule firstRule = new InterceptionRule(firstMatch, ServletDiscoveryInterceptor.class);
      this.urlRules.add(firstRule);

      ClassMethodMatch secondMatch = new ClassMethodMatch(STRINGS[12], DISCOVERY_METHOD);
      InterceptionRule secondRule = new InterceptionRule(secondMatch, ServletDiscoveryInterceptor.class);
      this.urlRules.add(secondRule);

      ClassMethodMatch thirdMatch = new ClassMethodMatch(STRINGS[11], DISCOVERY_METHOD);
      InterceptionRule thirdRule = new InterceptionRule(thirdMatch, ServletDiscoveryInterceptor.class);
      this.urlRules.add(thirdRule);

      ClassMethodMatch entryPointMatch = new ClassMethodMatch(STRINGS[9], DISCOVERY_METHOD);
      InterceptionRule entryPointRule = new InterceptionRule(entryPointMatch, ServletEntryPointInterceptor.class);
      this.urlRules.add(entryPointRule);

      ClassMethodMatch urlMatch = new ClassMethodMatch(STRINGS[10], FIRST_ENTRY_METHOD);
      InterceptionRule urlRule = new InterceptionRule(urlMatch, UrlRuleInterceptor.class);
      // The URL rule on the generic service signature is marked exclusive before it is added.
      urlRule.markExclusive();
      this.urlRules.add(urlRule);

      this.urlRules.apply();
    } catch (BciEngineException e) {
      e.log(LOGGER, getClass().getSimpleName() + STRINGS[13]);
    }
  }

  private void registerServletMonitoring() throws BciEngineException {
    this.servletMonitoringRules.reset();

    // Monitoring stays on unless the property is explicitly set to false
    String setting = this.configProperties.get(STRINGS[47]);
    if ((setting == null) || (Boolean.parseBoolean(setting))) {
      LOGGER.info(STRINGS[76]);

      // The shared monitoring state is set before the POJO rule is built. When branchFlag is true
      // it is switched back to disabled, even though the rule is still added.
      ServletMonitoringState.getInstance().setEnabled(true);

      // Matches the class at index 24 and the method at index 23 with the HTTP request/response
      // parameter list, routed to ServletRequestInterceptor.
      PojoMatchRule pojoRule = new PojoMatchRule(POJOMatchType.MATCHES_CLASS, STRINGS[24], STRINGS[23], Arrays.asList(REQUEST_METHOD), ServletRequestInterceptor.class);

      this.servletMonitoringRules.addPojoRule(pojoRule);
      if (ServletTransactionInterceptor.branchFlag)
        ServletMonitoringState.getInstance().setEnabled(false);
    }
    else {
      ServletMonitoringState.getInstance().setEnabled(false);
    }

    // Apply also runs in the disabled branch, and because reset ran first it removes a rule
    // registered earlier.
    this.servletMonitoringRules.apply();
  }

  public void servicePropertyChanged(String serviceName, String propertyName, String value)
  {
    // branchFlag is read once. When it is false, each matched branch returns after its work. When
    // it is true, control continues to the later property comparisons.
    boolean flag = ServletTransactionInterceptor.branchFlag;
    LOGGER.info(STRINGS[40] + propertyName + STRINGS[41] + value);
    try
    {
      if (propertyName.equals(STRINGS[0])) {
        // The new value is stored before the instrumentation check, so a later full registration
        // still sees it even when re-registration is skipped now.
        this.configProperties.put(propertyName, StringUtil.defaultIfEmpty(value, ""));

        if (AgentKernel.getInstance().isInstrumentationDisabled())
          return;
        registerIncludedClasses();

        if (!flag) {
          return;
        }
      }
      if (propertyName.equals(STRINGS[43]))
      {
        this.configProperties.put(propertyName, StringUtil.defaultIfEmpty(value, ""));

        if (AgentKernel.getInstance().isInstrumentationDisabled())
          return;
        registerDiscoveryRules();

        if (!flag) {
          return;
        }
      }
      if (propertyName.equals(STRINGS[42]))
      {
        // An empty value is replaced by the entry at index 44. The same default is used for
        // property 47, and property 46 falls back to index 45 instead.
        this.configProperties.put(propertyName, StringUtil.defaultIfEmpty(value, STRINGS[44]));

        if (AgentKernel.getInstance().isInstrumentationDisabled())
          return;
        // Re-runs the whole discovery registration, which also re-reads the naming scheme switches
        // from the match point config.
        registerDiscoveryRules();

        if (!flag) {
          return;
        }
      }
      if (propertyName.equals(STRINGS[47]))
      {
        this.configProperties.put(propertyName, StringUtil.defaultIfEmpty(value, STRINGS[44]));

        if (AgentKernel.getInstance().isInstrumentationDisabled())
          return;
        // A null or empty value has already been replaced by the default, so
        // registerServletMonitoring never sees null when called from here.
        registerServletMonitoring();

        if (!flag) {
          return;
        }
      }
      if (propertyName.equals(STRINGS[46]))
      {
        this.configProperties.put(propertyName, StringUtil.defaultIfEmpty(value, STRINGS[45]));

        if (AgentKernel.getInstance().isInstrumentationDisabled())
          return;
        registerNamingRules();
      }
    }
    catch (BciEngineException e) {
      e.log(LOGGER, getClass().getSimpleName() + STRINGS[39]);
    }
  }

  public void handleServiceChange(String key, Set<String> classNames)
  {
    boolean flag = ServletTransactionInterceptor.branchFlag;
    try {
      // Key 18 comes from the superclass entry rule. Each reported class gets a rule on all six
      // entry signatures, added straight to the registry, and is then reinstrumented on its own.
      if (key.equals(STRINGS[18]))
      {
        for (String className : classNames)
        {
          LOGGER.info(STRINGS[28] + className);

          ClassMethodMatch classMatch = new ClassMethodMatch(className, servletEntryMethods);
          InterceptionRule classRule = new InterceptionRule(classMatch, ServletTransactionInterceptor.class);
          this.context.getRuleRegistry().addRule(classRule);
          // Reinstrumentation happens once per class, so an exception partway through leaves the
          // classes before it done and skips the rest.
          this.context.reinstrumentClasses(new String[] { className });

          if (flag) {
            break;
          }
        }

        if (!flag) {
          return;
        }
      }
      // Key 27 comes from the discovery entry rule and adds doFilter discovery rules. Keys other
      // than 18 and 27 cause no action.
      if (key.equals(STRINGS[27]))
      {
        for (String className : classNames)
        {
          LOGGER.info(STRINGS[26] + className);

          ClassMethodMatch classMatch = new ClassMethodMatch(className, DISCOVERY_METHOD);
          InterceptionRule classRule = new InterceptionRule(classMatch, ServletDiscoveryInterceptor.class);
          this.context.getRuleRegistry().addRule(classRule);
          this.context.reinstrumentClasses(new String[] { className });
          if (flag)
            break;
        }
      }
    }
    catch (BciEngineException e)
    {
      e.log(LOGGER, getClass().getSimpleName() + STRINGS[29]);
    }
  }

  public void updateConfig(TransactionMatchPointConfig config)
  {
    // Only swaps the reference. Rules are rebuilt only when a registration method next reads it.
    this.matchPointConfig = config;
  }

  public TransactionMatchPointConfig getMatchPointConfig()
  {
    return this.matchPointConfig;
  }

  public boolean isDiscoveryActive()
  {
    TransactionMatchPointConfig config = this.matchPointConfig;
    // The local copy means a concurrent updateConfig cannot change the object between these
    // checks.
    return (config != null) && (config.getDiscoveryConfig() != null) && (config.getDiscoveryConfig().isEnabled());
  }

  public void execute()
  {
    // Runs the full registration sequence, so each call resets and re-applies every rule set.
    registerInterceptors();
  }

  public void setServiceEndpoints(ServiceEndpointRegistry serviceEndpoints)
  {
    // Takes effect at the next registerInterceptors gate check. Nothing is re-registered here.
    this.serviceEndpointState = serviceEndpoints;
  }

  private boolean isServiceEndpointsEnabled()
  {
    // A null registry counts as disabled.
    return (null != this.serviceEndpointState) && (this.serviceEndpointState.isEnabled());
  }

  // First step of decoding an obfuscated string constant
  private static char[] decodeString(String s1)
  {
    // String.toCharArray returns a new array, so the XOR below changes only that copy.
    char[] chars = s1.toCharArray();
    // Only a one-character array gets this extra XOR before the rotating key, and longer arrays
    // pass through unchanged.
    if (chars.length == 1) {
      chars[0] ^= 0x22;
    }
    return chars;
  }

  // Second step: XORs each character with a rotating five-value key
  private static String decodeChars(char[] chars)
  {
    int length = chars.length;
    for (int index = 0; length > index; index++) {
      char current = chars[index];
      int key;
      // The key cycles with the index, for example index 7 gives 7 % 5 = 2, key 114, and index 5
      // gives case 0, key 37.
      switch (index % 5) {
        case 0:
          key = 37;
          break;
        case 1:
          key = 43;
          break;
        case 2:
          key = 114;
          break;
        case 3:
          key = 7;
          break;
        default:
          key = 34;
          break;
      }
      chars[index] = (char) (current ^ key);
    }
    // Interning makes equal decoded strings share a single instance.
    return new String(chars).intern();
  }
}
