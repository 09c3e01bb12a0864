/*
 * Installs the EUM instrumentation and keeps its rule bindings in step with incoming
 * configuration. initialize must run first: it stores the InstrumentationContext, binds four fast
 * interceptor instances and adds fixed servlet bindings to that context's rule sync. The later
 * callbacks for injection rules, parser rules, feature flags and the header reload each work on
 * their own PojoInterceptorRegistrar, created lazily by ensureRegistrars. Each callback flushes
 * its registrar, adds the new bindings and syncs it; a sync failure is logged, not thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigRequestListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractRuleSync;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionMonitor;
import com.fenvetra.ee.controller.api.dto.EUMInjectionRule;
import com.fenvetra.ee.controller.api.dto.EUMParserRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers the EUM interceptors and keeps the bindings of the EUM injection, parser and feature rules in sync.
 */
public class EumRuleRegistrar
    implements ConfigDataListener, ConfigRequestListener {
  /**
   * Entries are looked up by fixed index as method names, class names and log prefixes. Inserting
   * or reordering an entry shifts the meaning of every index used below.
   */
  private static final String[] strings = {
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare(""))
  };

  private static final Logger logger = Logger.getLogger(decode(prepare("")));

  /**
   * Hands the configuration manager to {@link EumConfigManager}.
   */
  public void onConfigData(ConfigData event, IConfigManager configMgr) {
    // The event is ignored; this instance is handed over together with the manager.
    EumConfigManager.initialize(configMgr, this);
  }

  public void onConfigData(ConfigData event) {
    // not used
  }

  public void initialize(InstrumentationContext context, SnapshotContext state) {
    // registerBinding reads this field, so it must be set before registerBaseBindings runs.
    // Without a prior initialize, registerBinding would throw NullPointerException.
    this.context = context;

    // Binds one instance each of the request, JSP marker, context-init and response interceptors
    // through the boot registry.
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletEumRequestInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new EumJspServiceMarkerInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletEumContextInitInterceptor());
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletEumResponseInterceptor());

    registerBaseBindings();
  }

  /**
   * Clears the shared bindings, adds the header rule again and syncs them.
   */
  public void reloadRules() {
    // Registrars are created lazily, so a reload may arrive before any apply method has run.
    ensureRegistrars();

    // Flushing first means repeated reloads replace the header binding rather than adding it
    // again.
    AbstractRuleSync.flushPending(sharedRegistrar);
    registerEumRules();
    syncQuietly(sharedRegistrar);
  }

  /**
   * Clears the shared bindings and syncs them without adding the header rule again.
   */
  public void reloadBaseRules() {
    ensureRegistrars();

    // Nothing is added after the flush, so the sync leaves the shared registrar with only what
    // flushPending kept.
    AbstractRuleSync.flushPending(sharedRegistrar);
    syncQuietly(sharedRegistrar);
  }

  private void registerEumRules() {
    // Only the header rule goes to the shared registrar. buildScriptRule and
    // buildServletHeaderRule are not called anywhere in this class.
    final InterceptorBinding headerRule = buildHeaderRule();
    addBinding(headerRule);
  }

  private void addBinding(InterceptorBinding rule) {
    sharedRegistrar.addRule(rule);
  }

  private void registerBaseBindings() {
    // These bindings go to the instrumentation context's rule sync. The flushes in the reload and
    // apply methods touch only the registrars, so they never remove these. The context-init
    // interceptor gets three method/class pairs here.
    registerBinding(strings[7], strings[3], ServletEumContextInitInterceptor.class);
    registerBinding(strings[8], strings[3], ServletEumContextInitInterceptor.class);
    registerBinding(strings[10], strings[4], ServletEumSessionInterceptor.class);

    registerBinding(strings[9], strings[2], ServletEumContextInitInterceptor.class);

    // The same method name, strings[5], is bound on three different classes to the response
    // interceptor.
    registerBinding(strings[5], strings[1], ServletEumResponseInterceptor.class);
    registerBinding(strings[5], strings[11], ServletEumResponseInterceptor.class);
    registerBinding(strings[5], strings[6], ServletEumResponseInterceptor.class);
  }

  private void registerBinding(String methodName, String className, Class<? extends AbstractBciInterceptor> clazz) {
    // Matches one exact method name on one exact class name.
    final MethodMatcher matcher = new MethodMatcher(className, new String[] { methodName });
    final InterceptorBinding rule = new InterceptorBinding(matcher, clazz);
    context.getRuleSync().addRule(rule);
  }

  /**
   * Builds the rule binding that attaches {@link EumHeaderInjectInterceptor}.
   *
   * @return a non-null instance
   */
  public static EumRuleBinding buildHeaderRule() {
    // The header and servlet-header builders set the same header and invoke target and differ only
    // in their context matcher. buildScriptRule keeps the strings[13]/strings[15] matcher but
    // swaps the header entry, the invoke target method and the result class.
    final EumMethodRule rule = new EumMethodRule();
    rule.setContext(InterceptorFactory.create(POJOMatchType.INHERITS_FROM_CLASS, strings[13], strings[15], logger));
    rule.setHeader(strings[16], strings[14]);
    rule.setInvokeTarget(strings[12], strings[16], 0);
    rule.setResultClass(EumHeaderInjectInterceptor.class);

    return rule.createDefinition();
  }

  /**
   * Builds the rule binding that attaches {@link EumScriptInjectInterceptor}.
   *
   * @return a non-null instance
   */
  public static EumRuleBinding buildScriptRule() {
    final EumMethodRule rule = new EumMethodRule();
    rule.setContext(InterceptorFactory.create(POJOMatchType.INHERITS_FROM_CLASS, strings[13], strings[15], logger));
    rule.setHeader(strings[16], strings[22]);
    rule.setInvokeTarget(strings[21], strings[16], 0);
    rule.setResultClass(EumScriptInjectInterceptor.class);

    return rule.createDefinition();
  }

  /**
   * Builds the rule binding that attaches {@link EumHeaderInjectInterceptor} to the servlet classes.
   *
   * @return a non-null instance
   */
  public static EumRuleBinding buildServletHeaderRule() {
    final EumMethodRule rule = new EumMethodRule();
    // Instead of a single extra class name, this form takes the interceptor classes listed by
    // ServletTransactionMonitor.
    rule.setContext(InterceptorFactory.create(POJOMatchType.INHERITS_FROM_CLASS, strings[18],
                                          ServletTransactionMonitor.interceptorClasses));
    rule.setHeader(strings[16], strings[14]);
    rule.setInvokeTarget(strings[12], strings[16], 0);
    rule.setResultClass(EumHeaderInjectInterceptor.class);

    return rule.createDefinition();
  }

  /**
   * These three request and property callbacks are empty, so this listener acts only through
   * onConfigData.
   */
  public void applyTimestamps(ConfigRequest2 request) {
  }

  public void loadConfiguration(ConfigRequest2 request) {
  }

  public void servicePropertyChanged(String propName, String oldProp, String newProp) {
  }

  /**
   * Bindings registered when the feature of the same name is enabled.
   */
  private final static Map<String, List<InterceptorBinding>> bindingsByName =
      new HashMap<String, List<InterceptorBinding>>();
  static {
    // Maps a feature name to the bindings that applyFeatureFlags adds when that feature is on.
    // Only one entry is built, holding a single binding to EumVelocityAttributeBindInterceptor.
    List<InterceptorBinding> velocityBindings = new ArrayList<InterceptorBinding>();
    // The descriptor lists four parameter types. The interceptor reads params[2], which lines up
    // with strings[28] here.
    final InterceptorBinding addContextAttrBinding =
        new InterceptorBinding(
            new MethodMatcher(strings[26], new MethodDescriptor(
                strings[25], strings[27], new String[] { strings[24], strings[24], strings[28], strings[23] })),
            EumVelocityAttributeBindInterceptor.class
        );
    velocityBindings.add(addContextAttrBinding);
    // This key must equal a name in EumFeatureFlags.featureNames, because applyFeatureFlags looks
    // up the map only by those names.
    bindingsByName.put(decode(prepare("")), velocityBindings);
  }

  /**
   * Adjusts configuration of the currently used EUM injection rules.
   *
   * @param configs the new set of injection rules, whether enabled or not
   */
  public void applyInjectionRules(EUMInjectionRule[] configs) {

    ensureRegistrars();

    if (logger.isDebugEnabled()) {
      logger.debug(strings[17] + StringUtils.joinObjects(configs));
    }

    // Flushing before adding makes each call replace the previous set. A null configs array
    // therefore just clears the injection bindings.
    AbstractRuleSync.flushPending(injectionRegistrar);
    // add bindings for the enabled rules only
    if (configs != null) {
      for (EUMInjectionRule config : configs) {
        // Disabled rules contribute no binding at all, so switching a rule off removes it at the
        // next sync.
        final boolean enabled = config.isEnabled();
        if (enabled) {
          injectionRegistrar.addRule(buildInjectionBinding(config));
        }
      }
    }

    syncQuietly(injectionRegistrar);
  }

  /**
   * Creates each {@link PojoInterceptorRegistrar} that does not exist yet.
   */
  private void ensureRegistrars() {
    // Each registrar receives the transaction monitor's enabled-in-config value as read when the
    // registrar is created. Registrars that already exist are not rebuilt.
    if (injectionRegistrar == null) {
      injectionRegistrar = new PojoInterceptorRegistrar(
          logger, TransactionMonitorService.getTransactionMonitor().isEnabledInConfig());
    }
    if (exitRegistrar == null) {
      exitRegistrar = new PojoInterceptorRegistrar(
          logger, TransactionMonitorService.getTransactionMonitor().isEnabledInConfig());
    }
    if (entryRegistrar == null) {
      entryRegistrar = new PojoInterceptorRegistrar(
          logger, TransactionMonitorService.getTransactionMonitor().isEnabledInConfig());
    }
    if (parserRegistrar == null) {
      parserRegistrar = new PojoInterceptorRegistrar(
          logger, TransactionMonitorService.getTransactionMonitor().isEnabledInConfig());
    }
    if (sharedRegistrar == null) {
      sharedRegistrar = new PojoInterceptorRegistrar(
          logger, TransactionMonitorService.getTransactionMonitor().isEnabledInConfig());
    }
  }

  private InterceptorBinding buildInjectionBinding(EUMInjectionRule config) {
    Class clazz;
    // The four combinations are: begin with header gives EumHeaderBeginInterceptor, begin without
    // header gives EumScriptBeginInterceptor, end with header gives EumHeaderEndInterceptor, and
    // end without header gives CustomReceiverExitInterceptor.
    if (config.isExecuteOnMethodBegin()) {
      clazz = !config.isInjectHeader() ? EumScriptBeginInterceptor.class : EumHeaderBeginInterceptor.class;
    } else {
      // method end
      clazz = config.isInjectHeader() ? EumHeaderEndInterceptor.class : CustomReceiverExitInterceptor.class;
    }

    // select a matcher directly
    final POJOMethodDefinition definition = config.getInstrumentationMethod();
    // The method name is always matched exactly; only the class-side matching varies with the
    // match type.
    final StringMatch methodNameMatcher = new StringMatch(StringMatchType.EQUALS, definition.getMethodName());
    final TransformRule ruleTarget;
    // PojoMatchTypeMap.ordinals turns the enum ordinal into case numbers 1 to 4. Any other number
    // leaves ruleTarget null, and the binding is built with that null target.
    switch (PojoMatchTypeMap.ordinals[definition.getMatchType().ordinal()]) {
      case 1:
        ruleTarget = new MethodMatcher(
            definition.getClassName(),
            methodNameMatcher
        );
        break;
      case 2:
        ruleTarget = new ClassNameMatcher(
            definition.getClassName(),
            methodNameMatcher
        );
        break;
      case 3:
        ruleTarget = new ClassInterfaceMatch(
            definition.getClassName(),
            methodNameMatcher
        );
        break;
      case 4:
        ruleTarget = new ClassHierarchyMatch(
            definition.getClassName(),
            methodNameMatcher
        );
        break;
      default:
        ruleTarget = null;
    }

    final InterceptorBinding binding = new InterceptorBinding(ruleTarget, clazz);
    // Each binding carries an ExitCallConfig built from its own rule.
    binding.setExitConfig(new ExitCallConfig(config));
    return binding;
  }

  /**
   * Registers the bindings of the enabled features.
   *
   * @param featureFlags the currently used feature flags
   */
  public void applyFeatureFlags(EumFeatureFlags featureFlags) {
    ensureRegistrars();

    AbstractRuleSync.flushPending(entryRegistrar);
    // The loop walks featureNames rather than the map keys, so a binding takes effect only if its
    // name appears in both. Enabled features that have no bindings are skipped without logging.
    for (String name : EumFeatureFlags.featureNames) {
      if (featureFlags.isFeatureEnabled(name)) {
        final List<InterceptorBinding> bindings = bindingsByName.get(name);
        if (bindings != null) {
          logger.info(strings[0] + name);
          for (InterceptorBinding binding : bindings) {
            entryRegistrar.addRule(binding);
          }
        }
      }
    }

    syncQuietly(entryRegistrar);
  }


  /**
   * Adjusts configuration of the currently used EUM parser rules.
   *
   * @param configs the new set of parser rules
   */
  public void applyParserRules(EUMParserRule[] configs) {
    // Unlike injection rules, parser rules have no enabled check here: every entry becomes a
    // binding.
    if (logger.isDebugEnabled()) {
      logger.debug(strings[20] + StringUtils.joinObjects(configs));
    }

    ensureRegistrars();
    AbstractRuleSync.flushPending(parserRegistrar);
    if (configs != null) {
      for (EUMParserRule config : configs) {
        // fromParserRule is applied to each element directly, so a null element in configs is
        // passed straight to it.
        final EumRuleBinding binding = EumMethodRule.fromParserRule(config).createDefinition();
        parserRegistrar.addRule(binding);
      }
    }

    syncQuietly(parserRegistrar);
  }

  /**
   * The exception is logged under this class's simple name plus a suffix and then swallowed, so
   * the calling apply or reload method returns normally.
   */
  private static void syncQuietly(PojoInterceptorRegistrar syncTarget) {
    try {
      syncTarget.syncRules();
    } catch (BciEngineException2 e) {
      e.logTo(logger, EumRuleRegistrar.class.getSimpleName() + strings[19]);
    }
  }

  // first step of decoding an obfuscated string constant
  private static char[] prepare(String s) {
    // A one-char input has its char XORed with 0x56 before decode; inputs of any other length pass
    // through unchanged.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x56;
    }
    return chars;
  }

  // XOR-decodes an obfuscated string constant
  private static String decode(char[] chars) {
    // Same position-keyed XOR scheme as the sibling classes, with its own keys. For example, index
    // 4 gives 4 % 5 = 4 and key 86. The result is interned.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 124;
          break;
        case 1:
          key = 22;
          break;
        case 2:
          key = 20;
          break;
        case 3:
          key = 121;
          break;
        default:
          key = 86;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }


  /**
   * Holds the feature-flag bindings; it is null until ensureRegistrars runs, as are the other
   * registrars.
   */
  private PojoInterceptorRegistrar entryRegistrar;
  private PojoInterceptorRegistrar exitRegistrar;

  /**
   * Holds one binding per parser rule, replaced on each applyParserRules call.
   */
  private PojoInterceptorRegistrar parserRegistrar;

  /**
   * Holds bindings for the enabled injection rules only.
   */
  private PojoInterceptorRegistrar injectionRegistrar;

  /**
   * Holds the header rule that is added by reloadRules.
   */
  private PojoInterceptorRegistrar sharedRegistrar;

  /**
   * Set by initialize; registerBinding uses its rule sync for the fixed servlet bindings.
   */
  private InstrumentationContext context;
}
