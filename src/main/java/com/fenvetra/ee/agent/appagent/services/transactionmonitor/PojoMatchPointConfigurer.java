/*
 * Installs instrumentation rules for POJO match points through two registrars that share one
 * InstrumentationContext: one for class-level bindings and one for configured method bindings.
 * registerRules clears the class registrar, then adds interface and class-interface bindings to
 * TargetMethodInterceptor. It then rebuilds and commits the method registrar through addMatchRules
 * using the static configuredMatches. Next it adds a class-rule binding and a conditional binding
 * to SpringIntegrationChannelExitInterceptor, and commits the class registrar last.
 * buildDefinition separately builds a cached CustomMatchPointDefinition for an
 * interface-implementing POJO rule. The static abortFlag, shared by all instances, limits how many
 * configured rules addMatchRules registers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Bootstraps POJO match point configuration.
 */
public class PojoMatchPointConfigurer {

    private final static Logger logger;

    private final PojoInterceptorRegistrar classRuleRegistry;
    private final PojoInterceptorRegistrar methodRuleRegistry;

    public final static String targetClassName;
    public final static String targetMethodName;
    public final static String interfaceClassName;
    public final static String pojoRuleName;
    public final static String classRuleName;
    public final static String bizTxnRuleName;

    /**
     * Volatile static, so a value written by one thread is seen by the next registerRules call on
     * another thread.
     */
    public volatile static String configuredMatches;

    /**
     * Log messages and display names looked up by index; indexes 0 to 8 are all read in this
     * class.
     */
    private final static String[] strings;

    static {
        // Every string below is decoded once at class load; the logger is assigned last, which is
        // safe because it is first used by constructors and methods that run after initialization.
        strings = new String[9];

        strings[0] = decodeChars(toXorChars(
            ""));
        strings[1] = decodeChars(toXorChars(
            ""));
        strings[2] = decodeChars(toXorChars(
            ""));
        strings[3] = decodeChars(toXorChars(
            ""));
        strings[4] = decodeChars(toXorChars(
            ""));
        strings[5] = decodeChars(toXorChars(
            ""));
        strings[6] = decodeChars(toXorChars(
            ""));
        strings[7] = decodeChars(toXorChars(
            ""));
        strings[8] = decodeChars(toXorChars(
            ""));

        targetClassName = decodeChars(toXorChars(
            ""));
        targetMethodName = decodeChars(toXorChars(
            ""));
        interfaceClassName = decodeChars(toXorChars(
            ""));
        pojoRuleName = decodeChars(toXorChars(
            ""));
        bizTxnRuleName = decodeChars(toXorChars(
            ""));
        classRuleName = decodeChars(toXorChars(
            ""));

        logger = Logger.getLogger(decodeChars(toXorChars(
            "")));

    }

    public PojoMatchPointConfigurer(InstrumentationContext context) {
        // The shared flag is read before the registrars are built, so the inversion below uses the
        // value this constructor saw.
        boolean abortFlag = PojoMatchPointConfigurer.abortFlag;
        classRuleRegistry = new PojoInterceptorRegistrar(logger, context);
        methodRuleRegistry = new PojoInterceptorRegistrar(logger, context);
        // While flipFlag is set, each new instance inverts the static abortFlag, so two
        // constructions in a row restore the original value.
        if (AFastMethodInterceptor.flipFlag) {
            PojoMatchPointConfigurer.abortFlag = !abortFlag;
        }
    }

    public void registerRules() {
        try {
            logger.info(strings[0]);

            // Clearing first means a repeated call replaces the class bindings instead of adding
            // duplicates.
            classRuleRegistry.clear();

            ClassNameMatcher interMatch = new ClassNameMatcher(interfaceClassName,
                new StringMatch(StringMatchType.EQUALS, targetMethodName));
            InterceptorBinding bindingTest = new InterceptorBinding(interMatch, TargetMethodInterceptor.class);
            classRuleRegistry.add(bindingTest);

            ClassInterfaceMatch clsInterMatch = new ClassInterfaceMatch(pojoRuleName,
                new StringMatch(StringMatchType.EQUALS, targetMethodName));
            InterceptorBinding interBinding = new InterceptorBinding(clsInterMatch, TargetMethodInterceptor.class);
            classRuleRegistry.add(interBinding);

            // The method registrar is committed here, before the class registrar at the end;
            // failures inside addMatchRules are caught there and do not stop the remaining class
            // bindings.
            addMatchRules(configuredMatches);

            ClassNameMatcher clsMatch = new ClassNameMatcher(classRuleName,
                new StringMatch(StringMatchType.EQUALS, targetClassName));
            InterceptorBinding clsBinding = new InterceptorBinding(clsMatch, ClassRuleInterceptor.class);
            classRuleRegistry.add(clsBinding);

            // This binding is applied only when both added conditions hold: the excluded-method
            // check and the POJO rule match on bizTxnRuleName.
            ClassNameMatcher pojoMatch = new ClassNameMatcher(bizTxnRuleName, new PojoNameProvider(this, null),
                new StringMatch(StringMatchType.EQUALS,
                    strings[2]));
            pojoMatch.addCondition(new ExcludedMethodMatcher(this, bizTxnRuleName));
            pojoMatch.addCondition(new PojoRuleMatcher(this, new StringMatch(StringMatchType.EQUALS, bizTxnRuleName)));
            InterceptorBinding interceptorBinding = new InterceptorBinding(pojoMatch, SpringIntegrationChannelExitInterceptor.class);
            classRuleRegistry.add(interceptorBinding);

            // Nothing added above takes effect until this commit; a BciEngineException2 thrown
            // earlier skips it, and other exception types propagate to the caller.
            classRuleRegistry.commit();
        } catch (BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + strings[1]);
        }
    }

    private static volatile CustomMatchPointDefinition definition = null;

    public static boolean abortFlag;

    /**
     * Built on the first call and cached in the static field; later calls return the same object
     * even if configuration changes.
     */
    public static CustomMatchPointDefinition buildDefinition() {
        if (null == definition) {
            POJOMatchRule rule = new POJOMatchRule();
            rule.setEnabled(true);
            rule.setMatchClassType(POJOMatchType.IMPLEMENTS_INTERFACE);
            rule.setDisplayName(strings[8]);

            StringMatch clsMatch = new StringMatch(StringMatchType.EQUALS, interfaceClassName);
            rule.setClassMatch(clsMatch);

            StringMatch methMatch = new StringMatch(StringMatchType.EQUALS, targetMethodName);
            rule.setMethodMatch(new StringMatch[]{methMatch});

            // This local shadows the static field, so the class-qualified assignment below is what
            // stores the cache.
            CustomMatchPointDefinition definition = new CustomMatchPointDefinition();
            definition.setEntryPointType(TransactionEntryPointType.POJO);
            definition.setAgentType(AgentType.APP_AGENT);
            definition.setBusinessTransactionName(strings[7]);
            definition.setMatchPointRule(rule);
            definition.setLocalToAgent();

            PojoMatchPointConfigurer.definition = definition;
        }
        return definition;
    }

    /**
     * Each entry of operationMatches is split into a match name, taken as token 0, and a target
     * compared with EQUALS, taken as token 1; every entry is bound to PojoMethodInterceptor.
     */
    public void addMatchRules(String operationMatches) {
        try {
            logger.info(strings[3] + operationMatches);
            logger.info(strings[4]);

            methodRuleRegistry.clear();

            // A null or empty input still reaches the commit with a cleared registrar, which
            // removes the previously configured method bindings.
            if (StringUtils.isNotEmpty(operationMatches)) {
                String[] rules = StringUtils.split(operationMatches);
                if (null != rules && rules.length > 0) {
                    // collect all pojo rules
                    for (String ruleSetup : rules) {
                        String[] tokenized = ruleSetup.split("");
                        if (null != tokenized) {
                            String match = tokenized[0];
                            // An entry that yields fewer than two tokens throws here; the
                            // Throwable handler logs it and skips the commit, so the registrar
                            // stays cleared but uncommitted.
                            String inter = tokenized[1];
                            MethodMatcher matchPoints = new MethodMatcher(match, new StringMatch(StringMatchType.EQUALS, inter));
                            InterceptorBinding methodBinding = new InterceptorBinding(matchPoints, PojoMethodInterceptor.class);
                            methodRuleRegistry.add(methodBinding);
                            logger.info(strings[6] + methodBinding);
                        }
                        // When abortFlag is true, only the first entry is registered.
                        if (abortFlag) break;
                    }
                }
            }
            methodRuleRegistry.commit();
        } catch (Throwable e) {
            logger.error(strings[5], e);
        }
    }


    /**
     * Only a one-character input is altered, by an XOR with a single constant. toCharArray gives a
     * new array, so the in-place writes in decodeChars never touch the literal.
     */
    private static char[] toXorChars(String s) {
        char[] result = s.toCharArray();
        if (result.length == 1) {
            result[0] = (char) (result[0] ^ 106);
        }
        return result;
    }

    /**
     * Each char is XORed in place with one of five constants chosen by index modulo 5, and the
     * result is interned.
     */
    private static String decodeChars(char[] chars) {
        int len = chars.length;
        for (int i=0;i<len;i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 32 : i % 5 == 1 ? 125 : i % 5 == 2 ? 7 : i % 5 == 3 ? 126 : 106));
        }
        return new String(chars).intern();
    }
}
