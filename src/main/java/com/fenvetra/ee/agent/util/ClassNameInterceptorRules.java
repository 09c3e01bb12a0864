/*
 * Turns a configuration string of class names into bytecode interceptor rules that attach one
 * interceptor class to every matched class, using a fixed method value from the decoded strings
 * table for each rule. The constructor binds the interceptor class by name and creates a registrar
 * for the given instrumentation context. Each configure call re-parses the names and then clears,
 * rebuilds and commits the registrar's rules, so it fully replaces the previous configuration.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * This class contains convenience methods for managing interceptor rules which are based on a class name.
 *
 */
public class ClassNameInterceptorRules {

    private static final Logger logger;
    
    /** The string which separates class names */
    private static final String separator = "";

    /** Responsible for registering bci rules */
    private final PojoInterceptorRegistrar ruleRegistry;

    /**
     * Each value equals its key, so the map works as a concurrent set of names in which duplicates
     * collapse to one rule.
     */
    private final Map<String, String> classNames;
    
    private final Class interceptorClass;


    /**
     * Create a class name-based interceptor rule registrar.
     * @param context The instrumentation context associated with the interceptor rule
     * @param interceptorClass The specific interceptor class to be applied to the rule.
     */
    public ClassNameInterceptorRules(InstrumentationContext context,
                                     Class<? extends AbstractMethodInterceptor> interceptorClass) {
        this.interceptorClass = interceptorClass;
        classNames = new ConcurrentHashMap<String, String>();
        ruleRegistry = new PojoInterceptorRegistrar(logger, context);
        // Registering the interceptor class by name here makes it available before any rule refers
        // to it.
        InterceptorClassRegistryBoot.bindClass(interceptorClass.getName(), interceptorClass);
    }
    
    public void configure(String configuration) throws BciEngineException2 {
        parseClassNames(configuration);
        applyRules();
        // Logs only the distinct names, via the key set's string form.
        logger.info(strings[0] + classNames.keySet());
    }

    /**
     * Parse the class names from the configuration.
     */
    private void parseClassNames(String configuration) {
        // Clearing first means an empty configuration ends with no names, and applyRules then
        // commits an empty rule set.
        classNames.clear();

        if (StringUtils.isEmpty(configuration)) {
            return;
        }

        StringTokenizer st = new StringTokenizer(configuration, separator);

        while (st.hasMoreTokens()) {
            // Tokens are trimmed and blank ones skipped, so whitespace around names is ignored.
            String curClassName = st.nextToken().trim();
            if (curClassName.length() == 0) {
                continue;
            }
            classNames.put(curClassName, curClassName);
        }
    }

    private void applyRules() throws BciEngineException2 {
        ruleRegistry.clearRules();

        // Iteration order follows the ConcurrentHashMap and is unspecified, so rules are added in
        // no fixed order.
        for (String className : classNames.keySet()) {
            String name = classNames.get(className);

            // Every rule uses the same method value from the strings table; only the class name
            // differs.
            ClassMatchRule2 rule = new ClassMatchRule2(POJOMatchType.MATCHES_CLASS, name, strings[1],
                    interceptorClass);
            ruleRegistry.addRule(rule);
        }

        // Commits the rebuilt rules once all names have been added.
        ruleRegistry.commitRules();
    }

    private static final String[] strings = {
        ClassNameInterceptorRules.decodeString(ClassNameInterceptorRules.unmask("")),
        ClassNameInterceptorRules.decodeString(ClassNameInterceptorRules.unmask("")),
    };

    static {
        // Static initializers run in textual order, so the strings table is ready when the logger
        // is created here.
        logger = Logger.getLogger(decodeString(unmask("")));
    }

    /** First step of decoding an obfuscated string constant. */
    private static char[] unmask(String encoded) {
        // Only a one-character input is XORed with 0x63; the array is a copy, so the constant
        // stays unchanged.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x63;
        }
        return chars;
    }

    /** XOR-decodes an obfuscated string constant. */
    private static String decodeString(char[] chars) {
        // Keys cycle by index mod 5 through 108, 33, 57, 21, 99, so index 6 uses 33; the result is
        // interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
