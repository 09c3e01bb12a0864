/*
 * Builds the instrumentation rules for Scala and Akka support and installs them in one pass
 * through register(). The constructor creates an InterceptorBootstrap that binds its interceptors
 * at once, two InstrumentationSessions over fixed rule sets, and a PojoInterceptorRegistrar that
 * collects InterceptorBinding objects. register() adds a context rule, then queues bindings from
 * MBeanManager and from matchers built over the positional strings table. It commits them in one
 * batch, then starts the bootstrap and applies both sessions. The Java Play binding is added only
 * when the ScalaSupport config enables it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchFlags;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.PrefixMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.MatchRuleContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ScalaRuleRegistrar {
    /**
     * Used only for commit failures in register(). The constructor's log parameter shadows this
     * field and is what the collaborators receive.
     */
    private static Logger log;

    /**
     * Its interceptors are bound in the constructor; it is started near the end of register(),
     * after the commit.
     */
    private final InterceptorBootstrap httpRules;

    /**
     * Session over ScalaDiscoveryRules.HTTP_RULES. It is applied last in register(), together with
     * sqlRules.
     */
    private final InstrumentationSession pojoRules;

    private final InstrumentationContext agentContext;

    /**
     * Read only to decide whether registerJavaPlayRule adds its binding.
     */
    private final ScalaSupport config;

    /**
     * Collects every InterceptorBinding added by the register* helpers. They are handed on in the
     * single commit() in register().
     */
    private final PojoInterceptorRegistrar ruleManager;

    /**
     * Session over SqlRuleConstants.SQL_RULES, applied as the final step of register().
     */
    private final InstrumentationSession sqlRules;

    /**
     * bindInterceptors runs here rather than in register(), so constructing this object already
     * acts on the bootstrap.
     */
    public ScalaRuleRegistrar(Logger log, InstrumentationContext instrumentationContext, ScalaSupport config) {
        this.httpRules = new InterceptorBootstrap(log, instrumentationContext);
        this.httpRules.bindInterceptors();

        this.agentContext = instrumentationContext;
        this.pojoRules = new InstrumentationSession(log, instrumentationContext, ScalaDiscoveryRules.HTTP_RULES);
        this.sqlRules = new InstrumentationSession(log, instrumentationContext, SqlRuleConstants.SQL_RULES);
        this.ruleManager = new PojoInterceptorRegistrar(log, instrumentationContext);
        this.config = config;
    }

    /**
     * Call once after construction. Every binding, including those from
     * MBeanManager.registerFinalRules and the optional Java Play rule, is queued on ruleManager
     * before the single commit(). A commit failure is logged and swallowed, so the bootstrap still
     * starts and both sessions are still applied.
     */
    public void register() {
        agentContext.getRuleRegistry().register(ScalaDiscoveryRules.CONTEXT_RULE);
        registerRules();
        unregisterRules();
        registerJavaPlayRule();
        try {
            ruleManager.commit();
        } catch (BciEngineException2 e) {
            e.log(log, ScalaRuleRegistrar.class.getSimpleName());
        }

        httpRules.start(log);

        pojoRules.apply();
        sqlRules.apply();
    }

    /**
     * Fixed order: core, custom, servlet (which also adds framework and interceptor rules), then
     * query rules. All of them append to the same registrar.
     */
    private void registerRules() {
        registerCoreRules();
        registerCustomRules();
        registerServletRules();
        registerQueryRules();
    }

    private void registerCoreRules() {
        MBeanManager.registerCoreRules(this.ruleManager);

        // Each MethodMatcher pairs a first string with an exact-equality StringMatch. Every
        // matcher here reads the strings table by index, so reordering that table changes what
        // each rule matches.
        MethodMatcher servletMethodMatcher = new MethodMatcher(strings[1], new StringMatch(StringMatchType.EQUALS, strings[0]));
        InterceptorBinding servletBinding = new InterceptorBinding(servletMethodMatcher, ServletInterceptorRule.class);
        this.ruleManager.addBinding(servletBinding);
    }

    private void registerCustomRules() {
        MBeanManager.registerCustomRules(this.ruleManager);
    }

    private void registerServletRules() {
        MethodMatcher exitPointMatcher = new MethodMatcher(strings[11], new StringMatch(StringMatchType.EQUALS, strings[10]));
        InterceptorBinding exitPointBinding = new InterceptorBinding(exitPointMatcher, AkkaExitPointInterceptor.class);
        this.ruleManager.addBinding(exitPointBinding);

        registerFrameworkRules();
        registerInterceptorRules();
    }

    /**
     * Two of these bindings share strings[16] as the exact match and both use
     * AkkaRemoteCorrelationInterceptor; they differ only in the first argument, strings[13] versus
     * strings[14]. strings[5] is reused by the protocol decorator rule in
     * registerInterceptorRules.
     */
    private void registerFrameworkRules() {
        MethodMatcher fmw1Matcher = new MethodMatcher(strings[15], new StringMatch(StringMatchType.EQUALS, strings[5]));
        InterceptorBinding fmw1Binding = new InterceptorBinding(fmw1Matcher, ReflectiveCallbackInterceptor.class);
        this.ruleManager.addBinding(fmw1Binding);

        MethodMatcher fmw2Matcher = new MethodMatcher(strings[13], new StringMatch(StringMatchType.EQUALS, strings[16]));
        InterceptorBinding fmw2Biding = new InterceptorBinding(fmw2Matcher, AkkaRemoteCorrelationInterceptor.class);
        this.ruleManager.addBinding(fmw2Biding);

        MethodMatcher fmw3Matcher = new MethodMatcher(strings[14], new StringMatch(StringMatchType.EQUALS, strings[16]));
        InterceptorBinding fmw3Biding = new InterceptorBinding(fmw3Matcher, AkkaRemoteCorrelationInterceptor.class);
        this.ruleManager.addBinding(fmw3Biding);
    }

    private void registerInterceptorRules() {
        MethodMatcher matchRuleDetectInterceptorFwk = new MethodMatcher(strings[6], new StringMatch(StringMatchType.EQUALS, strings[5]));
        InterceptorBinding protocolDecoratorBinding = new InterceptorBinding(matchRuleDetectInterceptorFwk, Akka220RemoteProtocolDecoratorInterceptor.class);
        this.ruleManager.addBinding(protocolDecoratorBinding);

        MethodMatcher matchRuleDetectInterceptor = new MethodMatcher(strings[8], new StringMatch(StringMatchType.EQUALS, strings[2]));
        InterceptorBinding headerPropagationBinding = new InterceptorBinding(matchRuleDetectInterceptor, Akka220HeaderPropagationInterceptor.class);

        MethodMatcher matchRuleNetwork = new MethodMatcher(strings[9], new StringMatch(StringMatchType.EQUALS, strings[3]));
        InterceptorBinding extractCorrelationRule = new InterceptorBinding(matchRuleNetwork, MessagingInterceptorRule.class);
        ruleManager.addBinding(extractCorrelationRule);

        // registered only after the messaging binding
        ruleManager.addBinding(headerPropagationBinding);

        // This is the only binding in the method that carries an extension: an
        // ActivityMonitorConfig with enabled set to true, attached before the binding is added.
        MethodMatcher actorCorrelationMatcher = new MethodMatcher(strings[4], new StringMatch(StringMatchType.EQUALS, strings[7]));
        InterceptorBinding actorCorrelationBinding = new InterceptorBinding(actorCorrelationMatcher, AkkaRemoteActorCorrelationInterceptor.class);
        ActivityMonitorConfig extension = new ActivityMonitorConfig();
        extension.setEnabled(true);
        actorCorrelationBinding.addExtension(extension);
        ruleManager.addBinding(actorCorrelationBinding);
    }

    /**
     * Five exact-match bindings share strings[17] and differ only in the matched string (indexes
     * 24, 18, 21, 20, 19), and all of them go to AgentState. A sixth binding, also to AgentState,
     * uses a prefix rule instead.
     */
    private void registerQueryRules() {
        MethodMatcher agentStateMatcher = new MethodMatcher(strings[17], new StringMatch(StringMatchType.EQUALS, strings[24]));
        InterceptorBinding agentStateBinding = new InterceptorBinding(agentStateMatcher, AgentState.class);
        ruleManager.addBinding(agentStateBinding);

        MethodMatcher secondStateMatcher = new MethodMatcher(strings[17], new StringMatch(StringMatchType.EQUALS, strings[18]));
        InterceptorBinding secondStateBinding = new InterceptorBinding(secondStateMatcher, AgentState.class);
        ruleManager.addBinding(secondStateBinding);

        MethodMatcher thirdStateMatcher = new MethodMatcher(strings[17], new StringMatch(StringMatchType.EQUALS, strings[21]));
        InterceptorBinding thirdStateBinding = new InterceptorBinding(thirdStateMatcher, AgentState.class);
        ruleManager.addBinding(thirdStateBinding);

        MethodMatcher fourthStateMatcher = new MethodMatcher(strings[17], new StringMatch(StringMatchType.EQUALS, strings[20]));
        InterceptorBinding fourthStateBinding = new InterceptorBinding(fourthStateMatcher, AgentState.class);
        ruleManager.addBinding(fourthStateBinding);

        MethodMatcher fifthStateMatcher = new MethodMatcher(strings[17], new StringMatch(StringMatchType.EQUALS, strings[19]));
        InterceptorBinding fifthStateBinding = new InterceptorBinding(fifthStateMatcher, AgentState.class);
        ruleManager.addBinding(fifthStateBinding);

        // The MatchFlags wraps an exact match on strings[23] and is passed to PrefixMatchRule
        // alongside a STARTSWITH match on strings[22].
        MatchFlags matchFlags = new MatchFlags(new StringMatch(StringMatchType.EQUALS, strings[23]));
        PrefixMatchRule prefixMatcher = new PrefixMatchRule(new StringMatch(
                StringMatchType.STARTSWITH, strings[22]), matchFlags);
        InterceptorBinding prefixBinding = new InterceptorBinding(prefixMatcher, AgentState.class);
        ruleManager.addBinding(prefixBinding);
    }

    private void unregisterRules() {
        // Despite the method name, this calls MBeanManager.registerFinalRules and so adds
        // bindings. It runs after registerRules and before the Java Play rule.
        MBeanManager.registerFinalRules(this.ruleManager);
    }

    @Deprecated
    private void registerJavaPlayRule() {
        // When Java Play is disabled in the config, no binding is added at all.
        if (!this.config.isJavaPlayEnabled()) return;

        SplitConfig splitConfig = new SplitConfig();
        // A single split entry with operation type 8 is attached to the match rule.
        splitConfig.setSplitOperationType(8);

        PlayFrameworkMatchRule matchRule = PlayFrameworkMatchRule.getJavaPlayMatchRule();
        matchRule.setSplitConfig(new SplitConfig[]{splitConfig});

        CustomMatchPointDefinition definition = new CustomMatchPointDefinition();
        definition.setName(strings[12]);
        definition.setMatchPointRule(matchRule);

        // The definition named by strings[12] reaches the interceptor through a MatchRuleContext
        // extension, not through a method matcher. The binding itself is built from
        // InterceptorRuleOptions(0).
        MatchRuleContext matchExtension = new MatchRuleContext(definition);
        InterceptorRuleOptions ruleOptions = new InterceptorRuleOptions(0);
        InterceptorBinding binding = new InterceptorBinding(ruleOptions, PlayFrameworkPojoInterceptor.class);
        binding.addExtension(matchExtension);

        ruleManager.addBinding(binding);
    }

    static {
        // Static initializers run in source order, so log is assigned before the strings table
        // below is filled.
        log = Logger.getLogger(decodeString(decodeChars("")));
    }
    /**
     * Positional table of 25 entries, each decoded once at class load. Every index from 0 to 24 is
     * read by a rule method, so removing or shifting an entry means updating those indexes.
     */
    private static final String[] strings = {
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars("")),
            ScalaRuleRegistrar.decodeString(ScalaRuleRegistrar.decodeChars(""))
    };

    /**
     * Only length-one input is changed here, XORed with a fixed value. decodeString then applies
     * its key to the result, so a single character is transformed twice.
     */
    private static char[] decodeChars(String string) {
        char[] charArray = string.toCharArray();
        int n = charArray.length;
        if (n == 1) {
            charArray[0] = (char)(charArray[0] ^ 59);
        }
        return charArray;
    }

    // XOR with a repeating five-value key
    private static String decodeString(char[] charArray) {
        int n = charArray.length;
        char[] charArray2 = charArray;
        int n2 = 0;
        while (n > n2) {
            char[] arrc = charArray2;
            int n3 = n2;
            // The key value depends on the index modulo five, so in a 12-character string
            // positions 0, 5 and 10 get the same value.
            arrc[n3] = (char)(arrc[n3] ^ (n2 % 5 != 0 ? (n2 % 5 != 1 ? (n2 % 5 != 2 ? (n2 % 5 != 3 ? 59 : 8) : 28) : 5) : 54));
            ++n2;
        }
        // intern() returns the JVM's canonical String instance, so equal decoded values share one
        // object.
        return new String(charArray2).intern();
    }
}
