/*
 * Installs bytecode hooks that route matched session-bean, message-bean, servlet, filter, service,
 * RMI and configured classes to interceptor classes, and keeps their filters and limits in step
 * with live configuration. initialize must run before start, and start before installHooks:
 * initialize supplies the config map and the LoadGuard, and start supplies the instrumentation
 * context and the five registrars that the install methods use. Each hook group owns its own
 * PojoInterceptorRegistrar, so one group can be reset and reapplied without touching the others.
 * Property changes arrive through servicePropertyChanged, and classes reported later by the
 * matcher arrive through onClassesMatched.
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
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.EnumeratedClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.LoadGuard;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignatureMatcherFactory;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionListener2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RmiSocketInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class TransactionMonitorService4
        extends AbstractTransactionMonitor
        implements ServiceEventListener, ServicePropertyListener, TransactionListener2 {
    public static final String includeKey;
    private static final Logger LOG;
    /**
     * Public shared matcher instance; the install methods in this class pass fallbackHandler
     * instead.
     */
    public static final BaseMatcher defaultHandler;
    /**
     * Passed as the fallback argument to every hierarchy, interface, name and method matcher built
     * here, so one ExcludedClassFilter instance serves them all.
     */
    public static final BaseMatcher fallbackHandler;
    private static final String rmiHookName;
    /**
     * Holds the five method names handed to the RMI MethodDescriptor in installRmiHooks.
     */
    private static final String[] rmiMethodNames;
    private InstrumentationContext agentContext;
    private SnapshotHelper snapshotHelper;
    /**
     * Taken from ConfigData in initialize; installGeneralHooks reads its include entries, and
     * servicePropertyChanged writes one key back into it.
     */
    private Map<String, String> configProperties;
    private PojoInterceptorRegistrar generalHooks;
    /**
     * Volatile because setMatchPointConfig may replace it while installHooks or a property
     * callback reads isEnabled() on it.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    /**
     * May be null, for example after setEndpointMonitor(null), which is why isEndpointActive
     * checks for null first.
     */
    private volatile ServiceEndpointRegistry endpointMonitor;
    private PojoInterceptorRegistrar sessionHooks;
    private PojoInterceptorRegistrar httpHooks;
    private PojoInterceptorRegistrar serviceHooks;
    private PojoInterceptorRegistrar rmiHooks;
    /**
     * Held in an AtomicReference so that the whole list is swapped in one step; the HTTP path
     * filter receives this holder itself rather than a snapshot of the list.
     */
    private final AtomicReference<List<String>> excludeList;
    private final AtomicReference<List<String>> pathFilterList;
    /**
     * Volatile because servicePropertyChanged may rewrite it on a config thread while other code
     * reads it.
     */
    private volatile int minLatencyMs;
    private volatile int maxLatencyMs;
    /**
     * One instance is passed to each binding built in this class; servicePropertyChanged updates
     * this instance in place rather than building a new one.
     */
    private LoadGuard interceptorSettings;
    private static final String[] strTable;

    static {
        // Filled slot by slot and published as strTable only once all 35 entries are set; LOG is
        // created after that.
        String[] strings = new String[35];
        includeKey = xorToString(toXorChars(""));
        rmiHookName = xorToString(toXorChars(""));
        strings[0] = xorToString(toXorChars(""));
        strings[1] = xorToString(toXorChars(""));
        strings[2] = xorToString(toXorChars(""));
        strings[3] = xorToString(toXorChars(""));
        strings[4] = xorToString(toXorChars(""));
        strings[5] = xorToString(toXorChars(""));
        strings[6] = xorToString(toXorChars(""));
        strings[7] = xorToString(toXorChars(""));
        strings[8] = xorToString(toXorChars(""));
        strings[9] = xorToString(toXorChars(""));
        strings[10] = xorToString(toXorChars(""));
        strings[11] = xorToString(toXorChars(""));
        strings[12] = xorToString(toXorChars(""));
        strings[13] = xorToString(toXorChars(""));
        strings[14] = xorToString(toXorChars(""));
        strings[15] = xorToString(toXorChars(""));
        strings[16] = xorToString(toXorChars(""));
        strings[17] = xorToString(toXorChars(""));
        strings[18] = xorToString(toXorChars(""));
        strings[19] = xorToString(toXorChars(""));
        strings[20] = xorToString(toXorChars(""));
        strings[21] = xorToString(toXorChars(""));
        strings[22] = xorToString(toXorChars(""));
        strings[23] = xorToString(toXorChars(""));
        strings[24] = xorToString(toXorChars(""));
        strings[25] = xorToString(toXorChars(""));
        strings[26] = xorToString(toXorChars(""));
        strings[27] = xorToString(toXorChars(""));
        strings[28] = xorToString(toXorChars(""));
        strings[29] = xorToString(toXorChars(""));
        strings[30] = xorToString(toXorChars(""));
        strings[31] = xorToString(toXorChars(""));
        strings[32] = xorToString(toXorChars(""));
        strings[33] = xorToString(toXorChars(""));
        strings[34] = xorToString(toXorChars(""));
        strTable = strings;
        LOG = Logger.getLogger(xorToString(toXorChars("")));
        defaultHandler = new DefaultMatcher();
        // Built after strTable is assigned, so that code run during the construction of these
        // objects can already see the table.
        fallbackHandler = new ExcludedClassFilter();
        rmiMethodNames = new String[] { xorToString(toXorChars("")),
                xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
                xorToString(toXorChars("")) };
    }

    public TransactionMonitorService4() {
        // Starts as the immutable empty list; servicePropertyChanged replaces the whole list and
        // never adds to it.
        this.excludeList = new AtomicReference(Collections.EMPTY_LIST);
        // Default path filters of three table entries; Arrays.asList gives a fixed-size list, so
        // later changes also swap the reference.
        this.pathFilterList = new AtomicReference(Arrays.asList(new String[] { strTable[26], strTable[28],
                strTable[27] }));
    }

    public void initialize(ConfigData configData, IConfigManager configManager) {
        this.configProperties = configData.getProperties();
        // Both limits are read once from TransactionMonitorService and then used to seed the
        // shared LoadGuard.
        this.minLatencyMs = TransactionMonitorService.getMaxCallChainDepth();
        this.maxLatencyMs = TransactionMonitorService.getMaxChainLength();
        this.interceptorSettings = new LoadGuard(this.minLatencyMs, this.maxLatencyMs);

        // The five keys watched under service strTable[1]; servicePropertyChanged has one branch
        // for each of them.
        String[] propertyNames = { strTable[3], strTable[4], strTable[2], strTable[0], strTable[5] };
        configManager.registerConfigPropertyChangeListener(strTable[1], propertyNames, this);
    }

    public void start(InstrumentationContext agentContext, SnapshotContext snapshotContext,
            TransactionMatchPointConfig matchPointConfig, ServiceEndpointRegistry endpointMonitor) {
        int flowState = BranchCounter.value;
        this.agentContext = agentContext;
        this.matchPointConfig = matchPointConfig;
        this.endpointMonitor = endpointMonitor;
        this.snapshotHelper = new SnapshotHelper(snapshotContext);

        // The interceptor class is registered by name before any EjbInterceptor binding is created
        // in this class.
        InterceptorClassRegistryBoot.bindClass(EjbInterceptor.class.getName(), EjbInterceptor.class);
        // Subscribes under key strTable[19], the same key set on the HTTP bindings and checked in
        // onClassesMatched, so classes that the matcher finds later come back to this object.
        this.agentContext.getClassMatchNotifier().addListener(strTable[19], this);

        ClassRegistrar.register(agentContext);

        // A separate registrar for each hook group; each install method resets only its own
        // registrar before it re-adds bindings.
        this.generalHooks = new PojoInterceptorRegistrar(LOG, this.agentContext);
        this.sessionHooks = new PojoInterceptorRegistrar(LOG, this.agentContext);
        this.httpHooks = new PojoInterceptorRegistrar(LOG, this.agentContext);
        this.serviceHooks = new PojoInterceptorRegistrar(LOG, this.agentContext);
        this.rmiHooks = new PojoInterceptorRegistrar(LOG, this.agentContext);
        if (AFastMethodInterceptor.branchFlag) {
            flowState++;
            BranchCounter.value = flowState;
        }
    }

    public void installHooks() {
        // Nothing is installed unless the match-point config, the endpoint registry or the
        // inherited monitoring flag is on.
        if ((this.matchPointConfig.isEnabled()) || (isEndpointActive()) || (isMonitoringEnabled())) {
            installSessionHooks();
            installHttpHooks();
            installServiceHooks();
            installRmiHooks();

            // Runs last; it checks the same three-way condition again because
            // servicePropertyChanged also calls it directly.
            installGeneralHooks();
        }
    }

    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public void setEndpointMonitor(ServiceEndpointRegistry endpointMonitor) {
        this.endpointMonitor = endpointMonitor;
    }

    private void registerClassProbes() {
        EnumeratedClassMatcher sessionBeanMatcher = new EnumeratedClassMatcher(strTable[22]);
        ClassInterceptorBinding sessionBeanBinding = new ClassInterceptorBinding(sessionBeanMatcher,
                new HookRuleFactory());
        this.agentContext.getBindingRegistry().addClassBinding(sessionBeanBinding);

        EnumeratedClassMatcher messageBeanMatcher = new EnumeratedClassMatcher(strTable[24]);
        ClassInterceptorBinding mdbBinding = new ClassInterceptorBinding(messageBeanMatcher, new HookRuleFactory());
        this.agentContext.getBindingRegistry().addClassBinding(mdbBinding);

        ClassMatcher servletMatcher = new ClassMatcher(strTable[23]);
        ClassInterceptorBinding servletBinding = new ClassInterceptorBinding(servletMatcher, new HookRuleFactory());
        this.agentContext.getBindingRegistry().addClassBinding(servletBinding);
    }

    private void installSessionHooks() {
        try {
            // Clearing the registrar first makes the method safe to repeat without duplicating
            // bindings.
            this.sessionHooks.reset();

            // Matches classes by hierarchy rooted at strTable[22], which is the same root that
            // registerClassProbes uses for session beans.
            ClassHierarchyMatch sessionBeanMatch = new ClassHierarchyMatch(strTable[22],
                    fallbackHandler);
            InterceptorBinding sessionBeanBinding = new InterceptorBinding(sessionBeanMatch, EjbInterceptor.class);
            sessionBeanBinding.setLoadGuard(this.interceptorSettings);
            this.sessionHooks.addBinding(sessionBeanBinding);

            ClassHierarchyMatch messageBeanMatch = new ClassHierarchyMatch(strTable[24],
                    fallbackHandler);
            InterceptorBinding mdbBinding = new InterceptorBinding(messageBeanMatch, EjbInterceptor.class);
            mdbBinding.setLoadGuard(this.interceptorSettings);
            this.sessionHooks.addBinding(mdbBinding);

            // apply pushes both bindings at once. A BciEngineException2 is logged and not
            // rethrown, so installHooks still goes on to the HTTP, service and RMI groups.
            this.sessionHooks.apply();
        } catch (BciEngineException2 ex) {
            ex.log(LOG, getClass().getSimpleName() + strTable[25]);
        }
    }

    private void installHttpHooks() {
        try {
            this.httpHooks.reset();

            // Name matcher with two filters: ExcludedPrefixFilter gets this service, and the
            // PathFilterListener below gets both AtomicReference holders, so lists swapped in
            // later by servicePropertyChanged are reachable without a reinstall.
            ClassNameMatcher servletMatcher = new ClassNameMatcher(strTable[23],
                    new ExcludedPrefixFilter(this), fallbackHandler);
            servletMatcher.setPathFilter(new PathFilterListener(this, this.pathFilterList, this.excludeList));
            InterceptorBinding servletBinding = new InterceptorBinding(servletMatcher, EjbInterceptor.class);
            // The listener key links this binding to the onClassesMatched callback registered in
            // start.
            servletBinding.setListenerKey(strTable[19]);
            servletBinding.setLoadGuard(this.interceptorSettings);
            this.httpHooks.addBinding(servletBinding);

            // Filter and JSP hooks match by implemented interface rather than by class name, each
            // with the same listener key and LoadGuard.
            ClassInterfaceMatch filterInterfaceMatch = new ClassInterfaceMatch(strTable[29],
                    fallbackHandler);
            InterceptorBinding filterBinding = new InterceptorBinding(filterInterfaceMatch, EjbInterceptor.class);
            filterBinding.setListenerKey(strTable[19]);
            filterBinding.setLoadGuard(this.interceptorSettings);
            this.httpHooks.addBinding(filterBinding);

            ClassInterfaceMatch jspMatch = new ClassInterfaceMatch(strTable[31], fallbackHandler);
            InterceptorBinding jspBinding = new InterceptorBinding(jspMatch, EjbInterceptor.class);
            jspBinding.setListenerKey(strTable[19]);
            jspBinding.setLoadGuard(this.interceptorSettings);
            this.httpHooks.addBinding(jspBinding);

            this.httpHooks.apply();
        } catch (BciEngineException2 ex) {
            ex.log(LOG, getClass().getSimpleName() + strTable[30]);
        }
    }

    private void installServiceHooks() {
        int flowState = BranchCounter.value;
        try {
            this.serviceHooks.reset();

            // ServiceInterceptor is registered by name before the bindings that refer to it are
            // created.
            InterceptorClassRegistryBoot.bindClass(ServiceInterceptor.class.getName(), ServiceInterceptor.class);
            // Two method names, each matched with the single parameter pattern strTable[13], give
            // up to two bindings.
            String[] methodNames = { strTable[15], strTable[14] };
            for (String methodName : methodNames) {
                MethodMatcher methodMatch = new MethodMatcher(methodName, new String[] { strTable[13] });

                InterceptorBinding serviceBinding = new InterceptorBinding(methodMatch, ServiceInterceptor.class);
                serviceBinding.setLoadGuard(this.interceptorSettings);
                this.serviceHooks.addBinding(serviceBinding);
                // When the counter read at entry is non-zero, the loop ends after the first
                // binding.
                if (flowState != 0) {
                    break;
                }
            }
            this.serviceHooks.apply();
        } catch (BciEngineException2 ex) {
            ex.log(LOG, getClass().getSimpleName() + strTable[16]);
        }
    }

    private void installRmiHooks() {
        try {
            this.rmiHooks.reset();

            // The RMI interceptor class is registered first, and the matcher is then built from a
            // descriptor of two table entries plus the five rmiMethodNames.
            InterceptorClassRegistryBoot.bindClass(RmiSocketInterceptor.class.getName(), RmiSocketInterceptor.class);
            MethodDescriptor matchDescriptor = new MethodDescriptor(strTable[34], strTable[33],
                    rmiMethodNames);

            MethodMatcher rmiMatcher = new MethodMatcher(rmiHookName,
                    MethodSignatureMatcherFactory.forDescriptor(matchDescriptor));
            InterceptorBinding rmiBinding = new InterceptorBinding(rmiMatcher, RmiSocketInterceptor.class);
            rmiBinding.setLoadGuard(this.interceptorSettings);
            this.rmiHooks.addBinding(rmiBinding);

            this.rmiHooks.apply();
        } catch (BciEngineException2 ex) {
            ex.log(LOG, getClass().getSimpleName() + strTable[32]);
        }
    }

    private void installGeneralHooks() {
        int flowState = BranchCounter.value;
        // The condition is checked here as well because servicePropertyChanged calls this method
        // without going through installHooks.
        if (!((this.matchPointConfig.isEnabled()) || (isEndpointActive()) || (isMonitoringEnabled())))
            return;
        try {
            this.generalHooks.reset();

            // A HashSet merges the two property lists, so a name present in both gets one binding;
            // for example {A,B} and {B,C} yield three bindings for A, B and C, in an unspecified
            // order.
            Set<String> includeSet = new HashSet();
            includeSet.addAll(StringUtils.splitToList(this.configProperties.get(includeKey)));

            includeSet.addAll(StringUtils.splitToList(this.configProperties.get(strTable[3])));

            for (String serviceClassName : includeSet) {
                if (LOG.isDebugEnabled()) {
                    // The debug message is built only when debug logging is on, which avoids
                    // string concatenation for every class.
                    LOG.debug(strTable[18] + serviceClassName + "");
                }
                MethodMatcher serviceMatch = new MethodMatcher(serviceClassName,
                        fallbackHandler);

                InterceptorBinding serviceBinding = new InterceptorBinding(serviceMatch, EjbInterceptor.class);
                serviceBinding.setLoadGuard(this.interceptorSettings);
                this.generalHooks.addBinding(serviceBinding);
                if (flowState != 0) {
                    break;
                }
            }
            // apply replaces the general group only, because reset cleared this registrar alone
            // and left the other groups in place.
            this.generalHooks.apply();
        } catch (BciEngineException2 ex) {
            ex.log(LOG, getClass().getSimpleName() + strTable[17]);
        }
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        int flowState = BranchCounter.value;
        // The checks below are independent ifs, so one call updates at most one setting, the one
        // whose key equals propertyName.
        LOG.info(strTable[12] + propertyName + strTable[7] + propertyValue + "");

        if (propertyName.equals(strTable[3])) {
            // The new value is written into the shared config map before the reinstall, because
            // installGeneralHooks reads the list back from that map.
            this.configProperties.put(propertyName, propertyValue);

            // The reinstall is skipped while the kernel reports instrumentation as disabled; the
            // stored value still takes effect at the next install.
            if (!AgentKernel.getInstance().isInstrumentationDisabled())
                installGeneralHooks();
        }

        if (propertyName.equals(strTable[4])) {
            List excludeList = StringUtils.splitToList(propertyValue, "");

            // An empty or null parse result leaves the previous exclude list in place, so a blank
            // value cannot clear the list.
            if ((excludeList != null) && (excludeList.size() > 0)) {
                this.excludeList.set(excludeList);
                LOG.info(strTable[11] + excludeList);
            }
        }

        if (propertyName.equals(strTable[2])) {
            List pathList = StringUtils.splitToList(propertyValue, "");

            // Same rule as the exclude list: only a non-empty result replaces the path filters,
            // and an empty result is just logged.
            if ((pathList != null) && (pathList.size() > 0)) {
                this.pathFilterList.set(pathList);
                LOG.info(strTable[8] + pathList);
                if (flowState != 0) {
                    LOG.info(strTable[10] + propertyValue + "");
                }
            } else {
                LOG.info(strTable[10] + propertyValue + "");
            }
        }

        if (propertyName.equals(strTable[0])) {
            // The current value is passed as the default to StringUtils.parseInt, then copied into
            // the shared LoadGuard so that every binding holding it can see the new limit.
            this.minLatencyMs = StringUtils.parseInt(propertyValue, this.minLatencyMs);

            LOG.info(strTable[6] + Integer.toString(this.minLatencyMs));
            this.interceptorSettings.setMinLatencyMs(this.minLatencyMs);
        }

        if (propertyName.equals(strTable[5])) {
            // Same handling as the other limit, written through setMaxLatencyMs on the same
            // LoadGuard.
            this.maxLatencyMs = StringUtils.parseInt(propertyValue, this.maxLatencyMs);

            LOG.info(strTable[9] + Integer.toString(this.maxLatencyMs));
            this.interceptorSettings.setMaxLatencyMs(this.maxLatencyMs);
        }
    }

    public void onClassesMatched(String className, Set<String> matchedClasses) {
        int flowState = BranchCounter.value;
        // Only notifications for the listener key registered in start are handled; any other key
        // is ignored.
        if (className.equals(strTable[19])) {
            for (String matchedClass : matchedClasses) {
                LOG.info(strTable[20] + matchedClass);

                MethodMatcher interceptMatch = new MethodMatcher(matchedClass, fallbackHandler);

                InterceptorBinding interceptorBinding = new InterceptorBinding(interceptMatch, EjbInterceptor.class);

                interceptorBinding.setListenerKey(strTable[19]);
                interceptorBinding.setLoadGuard(this.interceptorSettings);
                // The binding is added straight to the context's registry rather than to a group
                // registrar, so the HTTP group's reset does not remove it.
                this.agentContext.getBindingRegistry().addBinding(interceptorBinding);
                try {
                    // Each matched class is instrumented on its own; a failure is logged, and the
                    // loop goes on to the next class.
                    this.agentContext.instrumentClasses(new String[] { matchedClass });
                } catch (BciEngineException2 ex) {
                    ex.log(LOG, getClass().getSimpleName() +
                            strTable[21]);
                }
                // When the counter read at entry is non-zero, only the first matched class is
                // processed.
                if (flowState != 0)
                    break;
            }
        }
    }

    private boolean isEndpointActive() {
        // A null check comes first because the registry can be absent or swapped to null through
        // setEndpointMonitor.
        return (null != this.endpointMonitor) && (this.endpointMonitor.isEnabled());
    }

    // First step of decoding the class's string constants.
    private static char[] toXorChars(String s) {
        // Works on a fresh array from toCharArray, so the caller's String is not altered.
        char[] tmp = s.toCharArray();
        // Only a one-character input gets this extra XOR with 11; longer inputs are passed on
        // unchanged.
        if (tmp.length == 1)
            tmp[0] ^= 11;
        return tmp;
    }

    // Second step: XOR each character with a five-byte repeating key.
    private static String xorToString(char[] value) {
        // Changes the array in place; position i uses key slot i % 5, so index 6 uses the same
        // slot as index 1.
        for (int i = 0; i < value.length; i++) {
            switch (i % 5) {
                case 0:
                    value[i] = ((char) (value[i] ^ 'X'));
                    break;
                case 1:
                    value[i] = ((char) (value[i] ^ '\027'));
                    break;
                case 2:
                    value[i] = ((char) (value[i] ^ 'B'));
                    break;
                case 3:
                    value[i] = ((char) (value[i] ^ 'h'));
                    break;
                default:
                    value[i] = ((char) (value[i] ^ 0xB));
            }

        }

        // Interning makes equal decoded constants share a single String instance.
        return new String(value).intern();
    }
}
