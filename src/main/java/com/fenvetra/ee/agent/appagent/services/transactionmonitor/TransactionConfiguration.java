/*
 * Wires SQS and reflective-call interceptors into the bytecode-instrumentation engine. The static
 * initializer decodes the class, method and parameter names, then builds one BciRuleSet from them.
 * Each instance wraps that shared rule set in its own InstrumentationSession. registerInterceptors
 * binds two fast interceptor instances and one interceptor class in the boot registries, and start
 * starts the session.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciRuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransactionConfiguration {
    /**
     * One session per instance, while the logger and rule set it receives are static and shared by
     * every instance.
     */
    private final InstrumentationSession session;

    public TransactionConfiguration(InstrumentationContext context) {
        // Static initialization finishes before any constructor runs, so logger and ruleSet are
        // already assigned here.
        this.session = new InstrumentationSession(logger, context, ruleSet);
    }

    public void registerInterceptors() {
        // Binds one new instance of each of these two interceptors through the fast registry.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ReflectiveCallInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SqsExitPointInterceptor());

        // The class is registered under getName(), its fully qualified binary name, paired with
        // the Class object itself.
        Class clazz = ClassRegistryInterceptor.class;
        InterceptorClassRegistryBoot.bindClass(clazz.getName(), clazz);
    }

    public void start() {
        session.start();
    }

    private static BciRuleSet createRuleSet() {
        // Raw Set that collects four bindings, each pairing a MethodMatcher with an interceptor
        // class.
        Set bindings = new HashSet();

        // First rule: a method taking a single parameter type, handled by SqsExitPointInterceptor.
        // Every matcher in this method uses the same matcherClassName.
        MethodDescriptor desc = new MethodDescriptor(firstClassName, firstMethodName, new String[] {firstParameter});
        MethodMatcher matcher = new MethodMatcher(matcherClassName, desc);
        bindings.add(new InterceptorBinding(matcher, SqsExitPointInterceptor.class));

        // This rule and the next target the same class and method name with different parameter
        // lists. One takes secondParameter and the other takes (String, List), so both overloads
        // go to SqsSendMessageBatchInterceptor.
        desc = new MethodDescriptor(secondClassName, secondMethodName, new String[] {secondParameter});
        matcher = new MethodMatcher(matcherClassName, desc);
        bindings.add(new InterceptorBinding(matcher, SqsSendMessageBatchInterceptor.class));

        // String.class.getName() yields "java.lang.String" and List.class.getName() yields
        // "java.util.List", the forms a MethodDescriptor is given here.
        desc = new MethodDescriptor(secondClassName, secondMethodName, new String[] {String.class.getName(), List.class.getName()});
        matcher = new MethodMatcher(matcherClassName, desc);
        bindings.add(new InterceptorBinding(matcher, SqsSendMessageBatchInterceptor.class));

        // Fourth rule: a single-parameter method handled by ReflectiveCallInterceptor.
        desc = new MethodDescriptor(thirdClassName, thirdMethodName, new String[] {thirdParameter});
        matcher = new MethodMatcher(matcherClassName, desc);
        bindings.add(new InterceptorBinding(matcher, ReflectiveCallInterceptor.class));

        // All four bindings are grouped under the decoded rule-set name.
        return new BciRuleSet(ruleSetName, bindings);
    }
    private static final Logger logger;
    /**
     * Built once during class initialization by createRuleSet and shared by every session.
     */
    private static final BciRuleSet ruleSet;
    /**
     * Decoding cycles through these five entries, so the character at index i uses key1[i % 5];
     * index 6, for example, uses key1[1].
     */
    private static final char[] key1 = {48, 116, 58, 5, 88};
    private static final String ruleSetName;
    private static final String matcherClassName;
    private static final String firstClassName;
    private static final String firstMethodName;
    private static final String firstParameter;
    private static final String secondClassName;
    private static final String secondMethodName;
    private static final String secondParameter;
    private static final String thirdClassName;
    private static final String thirdMethodName;
    private static final String thirdParameter;

    static {
        // decodes the XOR-encoded string constants
        char[] ruleSetName_c = "".toCharArray();
        // A one-character value is first XORed with 0x58 and then with key1[0] in the loop, two
        // XORs in total.
        if (ruleSetName_c.length == 1) {
            ruleSetName_c[0] ^= 0x58;
        }
        for (int i = 0, n = ruleSetName_c.length; i < n; i++) {
            ruleSetName_c[i] = (char) (ruleSetName_c[i] ^ key1[i % 5]);
        }
        ruleSetName = new String(ruleSetName_c).intern();
        // Each decode block is independent of the others, so their relative order does not matter.
        // What matters is that all of them finish before createRuleSet runs.
        char[] thirdMethodName_c = "".toCharArray();
        if (thirdMethodName_c.length == 1) {
            thirdMethodName_c[0] ^= 0x58;
        }
        for (int i = 0, n = thirdMethodName_c.length; i < n; i++) {
            thirdMethodName_c[i] = (char) (thirdMethodName_c[i] ^ key1[i % 5]);
        }
        thirdMethodName = new String(thirdMethodName_c).intern();
        char[] thirdClassName_c = "".toCharArray();
        if (thirdClassName_c.length == 1) {
            thirdClassName_c[0] ^= 0x58;
        }
        for (int i = 0, n = thirdClassName_c.length; i < n; i++) {
            thirdClassName_c[i] = (char) (thirdClassName_c[i] ^ key1[i % 5]);
        }
        thirdClassName = new String(thirdClassName_c).intern();
        char[] thirdParameter_c = "".toCharArray();
        if (thirdParameter_c.length == 1) {
            thirdParameter_c[0] ^= 0x58;
        }
        for (int i = 0, n = thirdParameter_c.length; i < n; i++) {
            thirdParameter_c[i] = (char) (thirdParameter_c[i] ^ key1[i % 5]);
        }
        thirdParameter = new String(thirdParameter_c).intern();
        char[] secondParameter_c = "".toCharArray();
        if (secondParameter_c.length == 1) {
            secondParameter_c[0] ^= 0x58;
        }
        for (int i = 0, n = secondParameter_c.length; i < n; i++) {
            secondParameter_c[i] = (char) (secondParameter_c[i] ^ key1[i % 5]);
        }
        secondParameter = new String(secondParameter_c).intern();
        char[] firstClassName_c = "".toCharArray();
        if (firstClassName_c.length == 1) {
            firstClassName_c[0] ^= 0x58;
        }
        for (int i = 0, n = firstClassName_c.length; i < n; i++) {
            firstClassName_c[i] = (char) (firstClassName_c[i] ^ key1[i % 5]);
        }
        firstClassName = new String(firstClassName_c).intern();
        char[] firstParameter_c = "".toCharArray();
        if (firstParameter_c.length == 1) {
            firstParameter_c[0] ^= 0x58;
        }
        for (int i = 0, n = firstParameter_c.length; i < n; i++) {
            firstParameter_c[i] = (char) (firstParameter_c[i] ^ key1[i % 5]);
        }
        firstParameter = new String(firstParameter_c).intern();
        char[] secondClassName_c = "".toCharArray();
        if (secondClassName_c.length == 1) {
            secondClassName_c[0] ^= 0x58;
        }
        for (int i = 0, n = secondClassName_c.length; i < n; i++) {
            secondClassName_c[i] = (char) (secondClassName_c[i] ^ key1[i % 5]);
        }
        secondClassName = new String(secondClassName_c).intern();
        char[] secondMethodName_c = "".toCharArray();
        if (secondMethodName_c.length == 1) {
            secondMethodName_c[0] ^= 0x58;
        }
        for (int i = 0, n = secondMethodName_c.length; i < n; i++) {
            secondMethodName_c[i] = (char) (secondMethodName_c[i] ^ key1[i % 5]);
        }
        secondMethodName = new String(secondMethodName_c).intern();
        char[] firstMethodName_c = "".toCharArray();
        if (firstMethodName_c.length == 1) {
            firstMethodName_c[0] ^= 0x58;
        }
        for (int i = 0, n = firstMethodName_c.length; i < n; i++) {
            firstMethodName_c[i] = (char) (firstMethodName_c[i] ^ key1[i % 5]);
        }
        firstMethodName = new String(firstMethodName_c).intern();
        char[] matcherClassName_c = "".toCharArray();
        if (matcherClassName_c.length == 1) {
            matcherClassName_c[0] ^= 0x58;
        }
        for (int i = 0, n = matcherClassName_c.length; i < n; i++) {
            matcherClassName_c[i] = (char) (matcherClassName_c[i] ^ key1[i % 5]);
        }
        matcherClassName = new String(matcherClassName_c).intern();
        char[] logger_c = "".toCharArray();
        if (logger_c.length == 1) {
            logger_c[0] ^= 0x58;
        }
        for (int i = 0, n = logger_c.length; i < n; i++) {
            logger_c[i] = (char) (logger_c[i] ^ key1[i % 5]);
        }
        // The logger's name is decoded the same way as the other constants.
        logger = Logger.getLogger(new String(logger_c).intern());
        // createRuleSet reads the decoded name fields, so it must stay after every assignment
        // above. Called earlier, it would read those static fields while still null.
        ruleSet = createRuleSet();
    }
}
