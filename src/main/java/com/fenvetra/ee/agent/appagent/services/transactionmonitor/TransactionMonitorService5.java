/*
 * Drives method-entry instrumentation for transaction monitoring: it gathers method signatures
 * from configuration properties, turns each into an interceptor binding and commits the set
 * through a registrar. The calls must come in order: the constructor, then initConfig to store
 * properties and subscribe to changes, then initInstrumentation to build the registrars and
 * helpers, then activate, which runs registerInterceptors once and applies the bindings. The state
 * they share is the matchNames set, the active and registered flags and the sizeLimits guard. The
 * synchronized applyInterceptors rebuilds the whole binding set on every change. Changes reach it
 * through servicePropertyChanged and through update, which observes the monitor service's paused
 * state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.LoadGuard;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class TransactionMonitorService5
        extends AbstractTransactionMonitor
        implements ServicePropertyListener, Observer {

    /**
     * Property key whose value loadSettings splits into method signatures for matchNames.
     */
    public static final String patternsProperty;

    private static final Logger log;
    private PojoMatchPointConfigurer propertyHandler;
    /**
     * Holds only the single bootstrap binding to SpringBeanResolveInterceptor, kept apart from
     * interceptorRegistry so rebuilding the entry-point bindings never touches it.
     */
    private PojoInterceptorRegistrar bootRegistry;
    private ClassMatchInterceptorBinder statsReporter;
    private AbstractTransactionMonitorService transactionContext;
    /**
     * Signatures to intercept. Because it is a set, duplicates are ignored. It only grows, except
     * when applyTransactionMatchPointConfig receives null and clears it.
     */
    private Set<String> matchNames;
    /**
     * Created only by loadSettings, so it is null until then; size-limit property changes that
     * arrive earlier are dropped.
     */
    private LoadGuard sizeLimits;

    public static final String matchValue;
    public static final String matchClassName;
    /**
     * Indexes 0 to 3 are the property keys subscribed in initConfig, 4 is the service name, and 5
     * to 8 are log message fragments.
     */
    private static final String[] decodedStrings;

    private Map<String, String> properties;
    private PojoInterceptorRegistrar interceptorRegistry;
    /**
     * Volatile because config callbacks replace these while loadSettings and
     * isServiceEndpointActive read them.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointRegistry serviceEndpointConfig;
    private EndpointManager endpointManager;
    /**
     * registered records whether interceptorRegistry.initialize has run, activated guards the
     * one-time registerInterceptors, and active is the last applied on/off state.
     */
    private boolean registered;
    private boolean activated;
    private boolean active;
    /**
     * Fallbacks passed to parseInt when a size property is absent or unparsable, so by default the
     * guard is built as LoadGuard(200, 50).
     */
    private volatile int maxSize = 200;
    private volatile int batchSize = 50;

    static {
        // Each constant is built by passing a char array through mixChars and then buildString,
        // and the logger name is built the same way.
        String[] buf = new String[9];
        matchValue = buildString(mixChars(""));
        patternsProperty = buildString(mixChars(""));
        matchClassName = buildString(mixChars(""));
        buf[0] = buildString(mixChars(""));
        buf[1] = buildString(mixChars(""));
        buf[2] = buildString(mixChars(""));
        buf[3] = buildString(mixChars(""));
        buf[4] = buildString(mixChars(""));
        buf[5] = buildString(mixChars(""));
        buf[6] = buildString(mixChars(""));
        buf[7] = buildString(mixChars(""));
        buf[8] = buildString(mixChars(""));
        decodedStrings = buf;
        log = Logger.getLogger(buildString(mixChars("")));
    }

    /**
     * ctx supplies the paused state read by activate and loadSettings and is also handed to
     * EndpointManager.
     */
    TransactionMonitorService5(AbstractTransactionMonitorService ctx) {
        transactionContext = ctx;
        matchNames = new HashSet<String>();
    }

    /**
     * Must precede loadSettings, which reads the stored properties. Changes to the four listed
     * keys are later delivered to servicePropertyChanged.
     */
    public void initConfig(ConfigData dto, IConfigManager cm) {
        properties = dto.getProperties();

        cm.registerConfigPropertyChangeListener(decodedStrings[4], new String[]{decodedStrings[3], decodedStrings[0], decodedStrings[2], decodedStrings[1]}, this);
    }

    /**
     * Must run before registerInterceptors or activate, which dereference the registrars and
     * helpers created here. EndpointManager gets the same configs so that the later setters can
     * keep both copies in step.
     */
    public void initInstrumentation(InstrumentationContext iCtx, SnapshotContext kCtx, TransactionMatchPointConfig config, ServiceEndpointRegistry seConfig) {
        boolean flag = SpringBeanResolveInterceptor.bypassFlag;
        matchPointConfig = config;
        serviceEndpointConfig = seConfig;
        interceptorRegistry = new PojoInterceptorRegistrar(log, iCtx);
        propertyHandler = new PojoMatchPointConfigurer(iCtx);
        statsReporter = new ClassMatchInterceptorBinder(iCtx);
        endpointManager = new EndpointManager(iCtx, transactionContext);
        endpointManager.setMatchPointConfig(matchPointConfig);
        endpointManager.setServiceEndpointRegistry(seConfig);

        InterceptorClassRegistryBoot.bindClass(AbstractEntryPointInterceptor.class.getName(), AbstractEntryPointInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(SpringBeanResolveInterceptor.class.getName(), SpringBeanResolveInterceptor.class);

        bootRegistry = new PojoInterceptorRegistrar(log, iCtx);
        if (flag) {
            AFastMethodInterceptor.bypassFlag = !AFastMethodInterceptor.bypassFlag;
        }
    }

    @Override
    public void onMatchPointConfigChanged(TransactionMatchPointConfig tmpCfg) {
        // The base class handles the new config first and the endpoint manager second.
        super.onMatchPointConfigChanged(tmpCfg);
        endpointManager.onMatchPointConfigChanged(tmpCfg);
    }

    /**
     * The bootstrap binding is committed first, then loadSettings fills matchNames and applies
     * them, followed by rules, endpoints and stats. Reached once, through activate.
     */
    public void registerInterceptors() {
        registerBootstrapInterceptor();
        loadSettings();
        propertyHandler.registerRules();
        endpointManager.registerInterceptors();
        statsReporter.register();
    }

    /**
     * Binds methods of class matchClassName whose name equals matchValue to
     * SpringBeanResolveInterceptor. A failure is logged and not rethrown, so registerInterceptors
     * carries on.
     */
    private void registerBootstrapInterceptor() {
        try {
            bootRegistry.initialize();
            MethodMatcher mm = new MethodMatcher(matchClassName, new StringMatch(StringMatchType.EQUALS, matchValue));
            InterceptorBinding binding = new InterceptorBinding(mm, SpringBeanResolveInterceptor.class);
            bootRegistry.addBinding(binding);
            bootRegistry.commit();
        } catch (BciEngineException2 e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Does nothing unless match points, service endpoints or matching are enabled.
     * matchPointConfig must be non-null here because it is dereferenced.
     */
    public void loadSettings() {
        if (matchPointConfig.isEnabled() || (serviceEndpointConfig != null && serviceEndpointConfig.isEnabled2()) || isMatchingEnabled()) {
            matchNames.addAll(StringUtils.splitToList(properties.get(patternsProperty)));
            matchNames.addAll(StringUtils.splitToList(properties.get(decodedStrings[3])));

            applyInterceptors(!transactionContext.isPaused(), true);
            // An absent property keeps the current value, so with no properties set the guard gets
            // 200 and 50.
            maxSize = StringUtils.parseInt(properties.get(decodedStrings[2]), maxSize);
            batchSize = StringUtils.parseInt(properties.get(decodedStrings[1]), batchSize);
            sizeLimits = new LoadGuard(maxSize, batchSize);
        }
    }

    /**
     * Only key 3 is written back into properties. The other keys are pushed straight to their
     * handlers.
     */
    public void servicePropertyChanged(String service, String property, String val) {
        boolean flag = SpringBeanResolveInterceptor.bypassFlag;
        log.info(decodedStrings[8] + property + decodedStrings[7] + val);

        // each matching property is handled once, then the remaining checks are skipped
        handled:
        {
            // Reloading re-adds the split signatures. Since the set only grows, names removed from
            // the property stay bound. Reloading is skipped while the agent kernel is disabled.
            if (decodedStrings[3].equals(property)) {
                properties.put(property, val);
                if (AgentKernel.getInstance().isDisabled()) {
                    break handled;
                }
                loadSettings();
                if (!flag) {
                    break handled;
                }
            }
            // New rules go to propertyHandler when it exists and are also stored in the static
            // PojoMatchPointConfigurer.configuredMatches.
            if (decodedStrings[0].equals(property)) {
                if (propertyHandler != null) {
                    propertyHandler.addMatchRules(val);
                    if (!flag) {
                        break handled;
                    }
                }
                PojoMatchPointConfigurer.configuredMatches = val;
                if (!flag) {
                    break handled;
                }
            }
            // Until loadSettings has created sizeLimits, the new value is dropped. Because
            // properties is not updated for this key, loadSettings later still uses the old value.
            if (decodedStrings[2].equals(property)) {
                if (sizeLimits != null) {
                    maxSize = StringUtils.parseInt(val, maxSize);
                    sizeLimits.setMaxSize(maxSize);
                    if (!flag) {
                        break handled;
                    }
                }
            }
            if (decodedStrings[1].equals(property)) {
                if (sizeLimits != null) {
                    batchSize = StringUtils.parseInt(val, batchSize);
                    sizeLimits.setBatchSize(batchSize);
                }
            }
        }
        if (AFastMethodInterceptor.bypassFlag) {
            SpringBeanResolveInterceptor.bypassFlag = !flag;
        }
    }

    /**
     * arg is cast to AbstractTransactionMonitorService; a failed cast or any other Throwable is
     * logged. With force false, bindings are rebuilt only on a state change or while endpoints or
     * matching are enabled.
     */
    public void update(Observable o, Object arg) {
        if (interceptorRegistry != null) {
            try {
                applyInterceptors(!((AbstractTransactionMonitorService) arg).isPaused() || isServiceEndpointActive(), false);
            } catch (Throwable e) {
                log.error(e.toString(), e);
            }
        }
    }

    /**
     * Re-applies with the current active state and force, so a new signature is bound at once
     * while monitoring is active.
     */
    public synchronized void addMatchName(String method) {
        matchNames.add(method);
        applyInterceptors(active, true);
    }

    public void setMatchPointConfig(TransactionMatchPointConfig config) {
        matchPointConfig = config;
        endpointManager.setMatchPointConfig(config);
    }

    public void activate() {
        if (!activated) {
            activated = true;
            registerInterceptors();
        }
        applyInterceptors(!transactionContext.isPaused() || isServiceEndpointActive(), true);
    }

    /**
     * With null, all signatures are cleared and the state is applied as off. If active was true,
     * the flag differs, and any existing bindings are reset, cleared and committed.
     */
    public synchronized void applyTransactionMatchPointConfig(TransactionMatchPointConfig config) {
        if (config == null) {
            matchNames.clear();
            applyInterceptors(false, true);
            return;
        }
        // A non-null config only replaces the stored config; bindings are not reapplied here.
        setMatchPointConfig(config);
    }

    /**
     * Alias of setServiceEndpointRegistry.
     */
    public void setServiceEndpoint(ServiceEndpointRegistry stCfg) {
        setServiceEndpointRegistry(stCfg);
    }

    public void setServiceEndpointRegistry(ServiceEndpointRegistry stCfg) {
        serviceEndpointConfig = stCfg;
        endpointManager.setServiceEndpointRegistry(stCfg);
    }

    private boolean isServiceEndpointActive() {
        return null != serviceEndpointConfig && serviceEndpointConfig.isEnabled2();
    }

    /**
     * Example: active false, flag false, force true, with endpoints and matching disabled, skips
     * everything. Otherwise the registrar is initialized on the first pass and reset on later
     * ones. One binding is added per signature, all sharing sizeLimits, and the result is
     * committed.
     */
    private synchronized void applyInterceptors(boolean flag, boolean force) {
        boolean bypass = SpringBeanResolveInterceptor.bypassFlag;
        if (flag != active || (force && flag) || isServiceEndpointActive() || isMatchingEnabled()) {
            active = flag;
            // Turning off with no bindings present and nothing else enabled needs no registrar
            // work.
            if (flag || interceptorRegistry.getBindings().size() > 0 || isServiceEndpointActive() || isMatchingEnabled()) {
                try {
                    if (!registered) {
                        interceptorRegistry.initialize();
                        if (bypass) {
                            interceptorRegistry.reset();
                        }
                    } else {
                        interceptorRegistry.reset();
                    }
                    if (flag || isServiceEndpointActive() || isMatchingEnabled()) {

                        for (String sig : matchNames) {
                            if (log.isDebugEnabled()) {
                                log.debug(decodedStrings[5] + sig + "");
                            }
                            // Each signature is paired with the shared beanResolver match from
                            // SpringBeanResolveInterceptor.
                            MethodMatcher mm = new MethodMatcher(sig, SpringBeanResolveInterceptor.beanResolver);
                            InterceptorBinding binding = new InterceptorBinding(mm, AbstractEntryPointInterceptor.class);
                            binding.setLoadGuard(sizeLimits);
                            interceptorRegistry.addBinding(binding);
                            if (bypass)
                                break;
                        }
                        if (bypass) {
                            interceptorRegistry.getBindings().clear();
                        }

                    } else {
                        // Clearing and then committing removes every entry-point binding.
                        interceptorRegistry.getBindings().clear();
                    }

                    // Set before commit, so if the commit fails, the next call still resets
                    // instead of initializing again.
                    registered = true;
                    interceptorRegistry.commit();

                } catch (BciEngineException2 e) {
                    // active was already updated at the start, so a failed commit is retried only
                    // by a call with a different flag, with force set, or while endpoints or
                    // matching are enabled.
                    e.logError(log, getClass().getSimpleName() + decodedStrings[6]);
                }
            }
        }
    }


    /**
     * Only a one-char array is changed, XORed with 0x61; longer arrays are returned untouched.
     */
    private static char[] mixChars(String val) {
        char[] c = val.toCharArray();

        if (c.length == 1) c[0] = (char) ((int) c[0] ^ 0x61);

        return c;
    }

    /**
     * XORs each char in place with a key picked by its index mod 5 (101, 9, 41, 86, 97); for
     * example, index 7 uses 41. The result is interned.
     */
    private static String buildString(char[] c) {
        for (int x = 0, l = c.length; x < l; x++) {
            int i = (int) c[x];

            switch (x % 5) {
                case 0:
                    i = (char) (i ^ (char) 101);
                    break;
                case 1:
                    i = (char) (i ^ (char) 9);
                    break;
                case 2:
                    i = (char) (i ^ (char) 41);
                    break;
                case 3:
                    i = (char) (i ^ (char) 86);
                    break;
                default:
                    i = (char) (i ^ (char) 97);
                    break;
            }

            c[x] = (char) i;
        }

        return new String(c).intern();
    }
}
