/*
 * Installs bytecode-instrumentation rules that bind interceptor classes to matched classes and
 * methods, and registers three of the same targets as POJO snapshot entry points. configure must
 * be called first. It stores the snapshot context, the match-point config and the endpoint
 * registry, creates one PojoInterceptorRegistrar per rule group, and binds the interceptor classes
 * and the fast dispatch interceptor instance. registerAllRules then rebuilds each rule group: the
 * group clears its registrar, adds its bindings and applies them, and engine failures are logged
 * per group. The class and method names the rules match on are set by the static initializer by
 * XOR-decoding string constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitor;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * One registrar per rule group lets each group be cleared and reapplied on its own.
 */
public class TransactionMatchPointConfigurer extends AbstractTransactionMonitor {
    private com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar sessionRules;
    private com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext snapshotContext;
    private com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar countRules;
    private com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar servletRules;
    /**
     * Volatile, so a config or registry set through a setter on another thread is visible to the
     * next registerAllRules call.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry endpoints;
    private com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar entryPointRules;
    private com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar dispatchRules;
    private com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar actionRules;
    private static final Logger log;

    /**
     * Built in the static initializer from ruleTypeName and baseRuleType, with four parameter
     * types added afterwards.
     */
    public static final com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor baseRule;
    /**
     * The servlet rule matches this descriptor. Its class and method names come from
     * logMessages[8] and logMessages[5], and it has four parameter types.
     */
    public static final com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor extendedRule;

    /**
     * Does nothing; all setup happens in configure.
     */
    public void initialize(com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData config, IConfigManager configManager) {
    }

    /**
     * Must run before registerAllRules, because the registrars and snapshotContext it creates are
     * used there without null checks. Calling it again replaces every registrar with a new, empty
     * one.
     */
    public void configure(
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext context,
            com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext snapshotManager,
            TransactionMatchPointConfig matchPointConfig,
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry registry) {
        boolean flag = MonitorFlags.enabled;
        this.snapshotContext = snapshotManager;
        this.matchPointConfig = matchPointConfig;
        this.endpoints = registry;
        this.actionRules = new com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar(log, context);
        this.entryPointRules = new com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar(log, context);
        this.servletRules = new com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar(log, context);
        this.sessionRules = new com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar(log, context);
        this.countRules = new com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar(log, context);
        this.dispatchRules = new com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar(log, context);

        // Each interceptor class is bound under its own class name, while the dispatch interceptor
        // is bound as a single shared instance.
        InterceptorClassRegistryBoot.bindClass(StrutsActionEntryPointInterceptor.class.getName(), StrutsActionEntryPointInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(EntryPointInterceptor.class.getName(), EntryPointInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(StrutsActionEntryPointInterceptor2.class.getName(), StrutsActionEntryPointInterceptor2.class);
        Struts2DispatchInterceptor interceptor = new Struts2DispatchInterceptor();
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(interceptor);
        if (flag) {
            AFastMethodInterceptor.toggled = !AFastMethodInterceptor.toggled;
        }
    }

    public void registerAllRules() {
        // Rules are installed when any one of three conditions holds: match points are enabled in
        // the config, the endpoint registry is active, or the inherited isInstrumentationRequired
        // check passes. matchPointConfig must be non-null here. When no condition holds, nothing
        // is cleared or registered, so rules from an earlier call stay in place.
        if (matchPointConfig.isEnabled() || hasActiveEndpoints() || isInstrumentationRequired()) {
            // Each rule group catches its own engine exception, so a failure in one group does not
            // stop the groups after it. registerPojoSnapshots has no such handler.
            registerActionRules();
            registerCountRules();
            registerEntryPointRules();
            registerPojoSnapshots();
            registerServletRules();
            registerSessionInterceptor();
            registerDispatchRules();
        }
    }

    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public void setEndpoints(com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry e) {
        endpoints = e;
    }

    private void registerSessionInterceptor() {
        try {
            // Clearing first makes each call replace the group's bindings instead of adding
            // duplicates.
            sessionRules.clear();
            // Matches a method named logMessages[5], with no parameters, on ruleTypeName within
            // classes matched by sessionPojoName.
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor methodDescriptor = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor(ruleTypeName, logMessages[5], new String[0]);
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher methodMatcher = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher(sessionPojoName, methodDescriptor);
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding interceptorBinding = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding(methodMatcher, StrutsActionEntryPointInterceptor2.class);
            sessionRules.addBinding(interceptorBinding);
            sessionRules.apply();
        } catch (com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2 ex) {
            // The log text is the simple class name followed by this group's own suffix from
            // logMessages, which shows which group failed.
            ex.log(log, getClass().getSimpleName() + logMessages[4]);
        }
    }

    private void registerDispatchRules() {
        try {
            dispatchRules.clear();
            // Pairs dispatchClassName with an exact match on ruleTypeName. The interceptor is the
            // class whose instance configure bound as the fast interceptor.
            StringMatch stringMatch = new StringMatch(StringMatchType.EQUALS, ruleTypeName);
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher classNameMatch = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher(dispatchClassName, stringMatch);
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding interceptorBinding = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding(classNameMatch, Struts2DispatchInterceptor.class);
            dispatchRules.addBinding(interceptorBinding);
            dispatchRules.apply();
        } catch (com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2 ex) {
            ex.log(log, getClass().getSimpleName() + logMessages[3]);
        }
    }

    private void registerServletRules() {
        try {
            servletRules.clear();
            // Reuses the static extendedRule descriptor, so its four parameter types decide which
            // overload is matched.
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher methodMatcher = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher(
                    countPojoName, extendedRule);
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding interceptorBinding = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding(methodMatcher,
                    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletDispatchInterceptor.class);
            servletRules.addBinding(interceptorBinding);
            servletRules.apply();
        } catch (com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2 ex) {
            ex.log(log, getClass().getSimpleName() + logMessages[2]);
        }
    }

    private void registerActionRules() {
        try {
            actionRules.clear();
            // Exact method-name match on ruleTypeName within actionClassName.
            StringMatch stringMatch = new StringMatch(StringMatchType.EQUALS, ruleTypeName);
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher methodMatcher = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher(actionClassName, stringMatch);
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding interceptorBinding = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding(methodMatcher, StrutsActionEntryPointInterceptor.class);
            actionRules.addBinding(interceptorBinding);
            actionRules.apply();
        } catch (com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2 ex) {
            ex.log(log, getClass().getSimpleName() + logMessages[6]);
        }
    }

    private void registerCountRules() {
        try {
            countRules.clear();
            // The two bindings share a target name and an interceptor. One matches by method and
            // the other matches through the class-interface relation, both against countRuleValue,
            // so classes reached either way get StrutsActionEntryPointInterceptor.
            StringMatch stringMatch = new StringMatch(StringMatchType.EQUALS, countRuleValue);
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher methodMatcher = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher(countMatchName, stringMatch);
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding interceptorBinding = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding(methodMatcher, StrutsActionEntryPointInterceptor.class);
            countRules.addBinding(interceptorBinding);
            StringMatch interfaceNameMatch = new StringMatch(StringMatchType.EQUALS, countRuleValue);
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch classInterfaceMatch = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch(countMatchName, interfaceNameMatch);
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding classInterfaceBinding = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding(classInterfaceMatch, StrutsActionEntryPointInterceptor.class);
            countRules.addBinding(classInterfaceBinding);
            // apply runs once, after both bindings have been added.
            countRules.apply();
        } catch (com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2 ex) {
            ex.log(log, getClass().getSimpleName() + logMessages[0]);
        }
    }

    private void registerEntryPointRules() {
        try {
            entryPointRules.clear();
            // Exact match on entryPointMethodName within entryPointClassName, bound to
            // EntryPointInterceptor.
            StringMatch stringMatch = new StringMatch(StringMatchType.EQUALS, entryPointMethodName);
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher methodMatcher = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher(entryPointClassName, stringMatch);
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding interceptorBinding = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding(methodMatcher, EntryPointInterceptor.class);
            entryPointRules.addBinding(interceptorBinding);
            entryPointRules.apply();
        } catch (com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2 ex) {
            ex.log(log, getClass().getSimpleName() + logMessages[1]);
        }
    }

    private void registerPojoSnapshots() {
        // Registers the targets of the action, count and entry-point rules, each under its own
        // snapshot name. No handler wraps these calls, so an exception here leaves
        // registerAllRules before the servlet, session and dispatch groups.
        snapshotContext.registerEntryPoint(actionClassName, CallType.POJO, actionSnapshotName);
        snapshotContext.registerEntryPoint(countMatchName, CallType.POJO, countSnapshotName);
        snapshotContext.registerEntryPoint(entryPointClassName, CallType.POJO, entryPointSnapshotName);
    }

    private boolean hasActiveEndpoints() {
        // A null registry counts as inactive.
        return null != endpoints && endpoints.isActive();
    }

    /**
     * Nine entries. Indexes 0 to 4 and 6 are per-group failure suffixes, and 5, 7 and 8 are used
     * in method descriptors.
     */
    private static final String[] logMessages;
    public static final String actionClassName;
    public static final String countMatchName;
    public static final String entryPointClassName;
    public static final String countPojoName;
    public static final String sessionPojoName;
    public static final String dispatchClassName;
    public static final String actionSnapshotName;
    public static final String countSnapshotName;
    public static final String entryPointSnapshotName;
    public static final String ruleTypeName;
    public static final String entryPointMethodName;
    public static final String countRuleValue;
    public static final String baseRuleType;
    public static final String paramType1;
    public static final String paramType2;
    public static final String paramType3;
    public static final String paramType4;
    public static final String paramType5;

    static {
        // Order matters: every name that baseRule and extendedRule use, and all of logMessages,
        // must be assigned before those descriptors are built below.
        String[] y = new String[9];
        sessionPojoName = decode(decodeChars(""));
        paramType3 = decode(decodeChars(""));
        entryPointSnapshotName = decode(decodeChars(""));
        actionClassName = decode(decodeChars(""));
        actionSnapshotName = decode(decodeChars(""));
        countMatchName = decode(decodeChars(""));
        entryPointClassName = decode(decodeChars(""));
        baseRuleType = decode(decodeChars(""));
        paramType2 = decode(decodeChars(""));
        countPojoName = decode(decodeChars(""));
        paramType1 = decode(decodeChars(""));
        entryPointMethodName = decode(decodeChars(""));
        countRuleValue = decode(decodeChars(""));
        dispatchClassName = decode(decodeChars(""));
        paramType4 = decode(decodeChars(""));
        countSnapshotName = decode(decodeChars(""));
        paramType5 = decode(decodeChars(""));
        ruleTypeName = decode(decodeChars(""));

        y[0] = decode(decodeChars(""));
        y[1] = decode(decodeChars(""));
        y[2] = decode(decodeChars(""));
        y[3] = decode(decodeChars(""));
        y[4] = decode(decodeChars(""));
        y[5] = decode(decodeChars(""));
        y[6] = decode(decodeChars(""));
        y[7] = decode(decodeChars(""));
        y[8] = decode(decodeChars(""));

        logMessages = y;

        // configure passes this logger to every registrar it creates.
        log = Logger.getLogger(decode(decodeChars("")));

        // baseRule gets its parameters after construction, paramType1 to paramType4 in that order.
        // extendedRule instead receives paramType3, paramType4, paramType5 and logMessages[7] as
        // an array.
        baseRule = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor(ruleTypeName, baseRuleType);
        extendedRule = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor(logMessages[8], logMessages[5], new String[]{paramType3, paramType4, paramType5, logMessages[7]});
        baseRule.addParameter(paramType1);
        baseRule.addParameter(paramType2);
        baseRule.addParameter(paramType3);
        baseRule.addParameter(paramType4);
    }

    /**
     * Used together with decode, a one-character input is XORed twice: first with 9, then with key
     * character 0. Empty or longer input is only converted to an array.
     */
    private static char[] decodeChars(String s) {
        char[] str = s.toCharArray();
        // strings shorter than two characters carry an extra mask on their first character
        if (str.length == 1) {
            str[0] ^= 9;
        }
        return str;
    }

    /**
     * XORs each character in place with the key character at i % 5 and interns the result. For
     * example, index 6 uses key character 1. Overwriting the input array has no effect elsewhere,
     * because toCharArray returned a fresh copy.
     */
    private static String decode(char[] chars) {
        int chars_length = chars.length;
        char[] result_array = chars;
        for (int i = 0; chars_length > i; i++) {
            result_array[i] = (char) (result_array[i] ^ "BjYs\t".charAt(i % 5));
        }

        String result = new String(result_array).intern();
        return result;
    }
}
