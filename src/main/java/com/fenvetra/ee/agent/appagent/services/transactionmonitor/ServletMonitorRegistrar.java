/*
 * Installs and withdraws the bytecode interception rules for servlet monitoring. The synchronized
 * apply builds the rules into a RuleRegistrar and applies them, and it is triggered by refresh, by
 * update when the observed MonitoringStatus notifies, and by onServiceChange when the listener
 * registry reports servlet names under key strings[4]. The rules cover a servlet interface method,
 * a servlet superclass method, a prefix-based hierarchy match for PageCacheInterceptor,
 * service-method descriptors for ServletServiceInterceptor, and one class rule per collected
 * servlet name. The fields started, registered and servletNames are guarded by the synchronized
 * methods, while the endpoint registry and match point config are volatile and set through
 * setters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.DataRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.RuleRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMethodMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HierarchyMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterfaceMethodMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.PrefixMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuperClassMethodMatch;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMonitorComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitoringStatus;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServiceChangeListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptorConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class ServletMonitorRegistrar
        extends AbstractMonitorComponent
        implements ServiceChangeListener, Observer {
    private static final Logger logger;
    public static final String SERVICE_METHOD;
    public static final String FILTER_CLASS;
    public static final String SERVLET_CLASS;
    public static final MethodDescriptor FILTER_DESCRIPTOR;
    public static final MethodDescriptor SERVLET_DESCRIPTOR;
    public static final String SERVLET_INTERFACE;
    public static final String SERVLET_CLASS_NAME;
    public static final String HIERARCHY_ROOT;
    public static final String SERVLET_FILTER_NAME;
    public static final String PARAM_NAME_ONE;
    public static final String PARAM_NAME_TWO;
    public static final String SERVLET_METHOD_NAME;
    public static final MethodDescriptor SERVLET_METHOD;
    public static final String NAME_PREFIX;
    public static final String SERVICE_KEY;
    /**
     * Source of the listener registry used in the constructor, and the context given to the
     * RuleRegistrar.
     */
    private BciEngineContext instrumentationContext;
    private final MonitoringStatus service;
    /**
     * Last requested enable state; apply compares against it so that a repeated request without
     * force does nothing.
     */
    private boolean started;
    /**
     * False until the first rule build; that first pass calls initialize, and later passes call
     * reset.
     */
    private boolean registered;
    private final RuleRegistrar registrar;
    /**
     * Grows only: onServiceChange adds names and no shown code removes them, so each rebuild
     * includes every name seen so far.
     */
    private final Set<String> servletNames;
    /**
     * Volatile because isEndpointMonitoringEnabled reads it inside apply while setters may run on
     * other threads.
     */
    private volatile ServiceEndpointRegistry endpointRegistry;
    private volatile TransactionMatchPointConfig matchPointConfig;
    private static final String[] strings;

    static {
        // Seven entries: 0-2 are info messages, 3 is an error suffix, 4 is the listener key, 5 is
        // the descriptor method name and 6 is the second argument of SERVLET_METHOD.
        String[] decoded = new String[7];
        NAME_PREFIX = decodeString(toXorChars(""));
        SERVLET_CLASS_NAME = decodeString(toXorChars(""));
        SERVLET_FILTER_NAME = decodeString(toXorChars(""));
        SERVLET_CLASS = decodeString(toXorChars(""));
        FILTER_CLASS = decodeString(toXorChars(""));
        SERVICE_METHOD = decodeString(toXorChars(""));
        PARAM_NAME_ONE = decodeString(toXorChars(""));
        SERVICE_KEY = decodeString(toXorChars(""));
        SERVLET_METHOD_NAME = decodeString(toXorChars(""));
        SERVLET_INTERFACE = decodeString(toXorChars(""));
        PARAM_NAME_TWO = decodeString(toXorChars(""));
        HIERARCHY_ROOT = decodeString(toXorChars(""));
        decoded[0] = decodeString(toXorChars(""));
        decoded[1] = decodeString(toXorChars(""));
        decoded[2] = decodeString(toXorChars(""));
        decoded[3] = decodeString(toXorChars(""));
        decoded[4] = decodeString(toXorChars(""));
        decoded[5] = decodeString(toXorChars(""));
        decoded[6] = decodeString(toXorChars(""));
        strings = decoded;
        logger = Logger.getLogger(decodeString(toXorChars("")));
        // These descriptors must come after strings is assigned, since they read strings[5] and
        // strings[6]; placed earlier they would index a null array.
        FILTER_DESCRIPTOR = new MethodDescriptor(FILTER_CLASS, strings[5], ServletInterceptorConstants.SERVICE_PARAMETERS);
        SERVLET_DESCRIPTOR = new MethodDescriptor(SERVLET_CLASS, strings[5], ServletInterceptorConstants.SERVICE_PARAMETERS);
        SERVLET_METHOD = new MethodDescriptor(SERVLET_METHOD_NAME, strings[6]);
        SERVLET_METHOD.addParameterType(PARAM_NAME_ONE);
        SERVLET_METHOD.addParameterType(PARAM_NAME_TWO);
    }

    public ServletMonitorRegistrar(BciEngineContext context, MonitoringStatus status) {
        super();
        // Read once; it toggles the shared interceptor flag below and does not affect the rest of
        // construction.
        boolean flag = MonitorFlags.alternateFlow;
        this.instrumentationContext = context;
        // Binds both interceptor classes under their own names before any rule that references
        // them can be applied.
        InterceptorClassRegistryBoot.bindClass(ServletInvocationInterceptor.class.getName(), ServletInvocationInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(PageCacheInterceptor.class.getName(), PageCacheInterceptor.class);
        // Registers under the same key that onServiceChange accepts and that the interface and
        // superclass rules carry.
        this.instrumentationContext.getListenerRegistry().addListener(strings[4], this);
        this.service = status;
        this.registrar = new RuleRegistrar(logger, this.instrumentationContext);
        this.servletNames = new HashSet<String>();
        // No rules are installed here; the first refresh, status notification or service change
        // calls apply.
        status.addObserver(this);
        if (flag) {
            // A static field, so every construction with the flag set flips it once more.
            AFastMethodInterceptor.flowToggle = !AFastMethodInterceptor.flowToggle;
        }
    }

    /**
     * Does nothing; setup happens in the constructor and in apply.
     */
    @Override
    public void configure(DataRegistry data, IConfigManager configManager) {
    }

    @Override
    public void initialize(BciEngineContext context, SnapshotService snapshotService, TransactionMatchPointConfig config, ServiceEndpointRegistry registry) {
    }

    @Override
    public void refresh() {
        // "x ^ true" is !x, so monitoring is enabled exactly when the status is not disabled.
        this.apply(this.service.isDisabled() ^ true, false);
    }

    /**
     * enable is the requested state; force requests a rebuild even when enable equals started.
     */
    private synchronized void apply(boolean enable, boolean force) {
        boolean flag = MonitorFlags.alternateFlow;
        // Work is skipped only when the state is unchanged, force does not apply, and neither
        // endpoint monitoring nor forced instrumentation is on. For example, started=true,
        // enable=true and force=false with both off returns immediately; with either on, rules are
        // rebuilt on every call.
        if (enable != this.started || enable && force || this.isEndpointMonitoringEnabled() || this.isInstrumentationForced()) {
            this.started = enable;
            // Disabling when no rules were ever added and nothing else needs interception only
            // records started=false.
            if (enable || this.registrar.getRules().size() > 0 || this.isEndpointMonitoringEnabled() || this.isInstrumentationForced()) {
                try {
                    if (!this.registered) {
                        this.registrar.initialize();
                        if (flag) {
                            this.registrar.reset();
                        }
                    } else {
                        this.registrar.reset();
                    }
                    // Rules are built whenever any reason for interception holds; otherwise the
                    // else branch empties the registrar.
                    if (enable || this.isEndpointMonitoringEnabled() || this.isInstrumentationForced()) {
                        logger.info(strings[0]);
                        InterfaceMethodMatch interfaceMatch = new InterfaceMethodMatch(SERVLET_INTERFACE, SERVLET_METHOD);
                        InterceptionRule interfaceRule = new InterceptionRule(interfaceMatch, ServletInvocationInterceptor.class);
                        // Interface and superclass rules are tagged with the listener key; the
                        // hierarchy rule and per-name rules are not.
                        interfaceRule.setListenerKey(strings[4]);
                        this.registrar.addRule(interfaceRule);
                        SuperClassMethodMatch superClassMatch = new SuperClassMethodMatch(SERVLET_CLASS_NAME, SERVLET_METHOD);
                        InterceptionRule superClassRule = new InterceptionRule(superClassMatch, ServletInvocationInterceptor.class);
                        superClassRule.setListenerKey(strings[4]);
                        this.registrar.addRule(superClassRule);
                        PrefixMatch prefixMatch = new PrefixMatch(NAME_PREFIX);
                        HierarchyMatch hierarchyMatch = new HierarchyMatch(HIERARCHY_ROOT, prefixMatch);
                        InterceptionRule hierarchyRule = new InterceptionRule(hierarchyMatch, PageCacheInterceptor.class);
                        this.registrar.addRule(hierarchyRule);
                        this.registerCustomRules(this.registrar);
                        // One class rule per known servlet name. With the flag set, only the first
                        // name in HashSet iteration order is used.
                        for (String servletName : this.servletNames) {
                            logger.info(strings[1] + servletName);
                            ClassMethodMatch classMatch = new ClassMethodMatch(servletName, SERVLET_METHOD);
                            InterceptionRule classRule = new InterceptionRule(classMatch, ServletInvocationInterceptor.class);
                            this.registrar.addRule(classRule);
                            if (flag) {
                                break;
                            }
                        }
                        // With the flag set, every rule added in this pass is cleared again before
                        // apply.
                        if (flag) {
                            this.registrar.getRules().clear();
                            logger.info(strings[2]);
                        }
                    } else {
                        // An empty rule list passed to apply withdraws interception.
                        this.registrar.getRules().clear();
                        logger.info(strings[2]);
                    }
                    // Set before registrar.apply, so after a failing apply the next pass takes the
                    // reset path.
                    this.registered = true;
                    this.registrar.apply();
                } catch (BciEngineException exception) {
                    exception.log(logger, this.getClass().getSimpleName() + strings[3]);
                }
            }
        }
    }

    /**
     * Adds an interface match and a class match, both on SERVICE_METHOD and both with the filter
     * and servlet descriptors, each handled by ServletServiceInterceptor.
     */
    private void registerCustomRules(RuleRegistrar target) {
        List descriptors = new ArrayList(2);
        descriptors.add(FILTER_DESCRIPTOR);
        descriptors.add(SERVLET_DESCRIPTOR);
        InterfaceMethodMatch interfaceMatch = new InterfaceMethodMatch(SERVICE_METHOD, descriptors);
        InterceptionRule interfaceRule = new InterceptionRule(interfaceMatch, ServletServiceInterceptor.class);
        target.addRule(interfaceRule);
        ClassMethodMatch classMatch = new ClassMethodMatch(SERVICE_METHOD, descriptors);
        InterceptionRule classRule = new InterceptionRule(classMatch, ServletServiceInterceptor.class);
        target.addRule(classRule);
    }

    @Override
    public synchronized void onServiceChange(String s, Set<String> names) {
        // Notifications for other keys, and null or empty name sets, are ignored.
        if (s.equals(strings[4])) {
            if (names == null) {
                return;
            }
            if (names.size() <= 0) {
                return;
            }
            this.servletNames.addAll(names);
            // Forces a rebuild at the current state. If started is false and neither endpoint
            // monitoring nor forced instrumentation is on, nothing is rebuilt and the names wait
            // for a later enable.
            this.apply(this.started, true);
            return;
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        try {
            // The state comes from the notification argument, not the Observable. Any Throwable,
            // including a failed cast, is logged at error level and not rethrown.
            this.apply(((MonitoringStatus) o).isDisabled() ^ true, false);
        } catch (Throwable throwable) {
            logger.error(throwable.toString(), throwable);
        }
    }

    public TransactionMatchPointConfig getMatchPointConfig() {
        return this.matchPointConfig;
    }

    public void setMatchPointConfig(TransactionMatchPointConfig config) {
        this.matchPointConfig = config;
    }

    public ServiceEndpointRegistry getEndpointRegistry() {
        return this.endpointRegistry;
    }

    public void setEndpointRegistry(ServiceEndpointRegistry registry) {
        this.endpointRegistry = registry;
    }

    /**
     * False while no registry has been set.
     */
    private boolean isEndpointMonitoringEnabled() {
        return null != this.endpointRegistry && this.endpointRegistry.isEnabled();
    }

    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            // Only a one-character input gets this extra XOR with 0x16; longer inputs are
            // unchanged.
            chars[0] ^= 0x16;
        }
        return chars;
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decodeString(char[] chars) {
        // The key cycles by position; for example, index 9 gives 9 % 5 = 4, so key 22. The result
        // is interned so that equal constants share one instance.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
