/*
 * Turns a configuration string of class#method entries into bytecode interceptor rules that attach
 * one interceptor class to each named method. The constructor binds the interceptor class by name
 * in InterceptorClassRegistryBoot and creates a registrar tied to the given instrumentation
 * context. Each configure call parses the string into the entries map and then rebuilds the
 * registrar's rules from that map, so it replaces whatever the previous call committed. Log text
 * and the logger name come from a static strings table decoded when the class loads.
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
 * This class contains convenience methods for managing interceptor rules which are based on a class and method.
 *
 */
public class ClassMethodRules {

    private static final Logger logger;
    
    /** The character which connects the class name to the method name, in a ClassMethodEntry */
    private static final char methodSeparator = '#';
    
    /** The string which separates ClassMethodEntries */
    private static final String entrySeparator = "";

    /** Responsible for registering bci rules */
    private final PojoInterceptorRegistrar ruleRegistry;

    /**
     * Keyed by the whole trimmed entry text, so a repeated entry collapses to one rule; cleared on
     * every parse, so it holds only the latest configuration.
     */
    private final Map<String, ClassMethodEntry> entries;
    
    private final Class interceptorClass;

    public static boolean loopFlag = false;
    /**
     * Create a class and method-based interceptor rule registrar.
     * @param context The instrumentation context associated with the interceptor rule
     * @param interceptorClass The specific interceptor class to be applied to the rule.
     */
    public ClassMethodRules(InstrumentationContext context, Class<? extends AbstractMethodInterceptor> interceptorClass) {
        this.interceptorClass = interceptorClass;
        entries = new ConcurrentHashMap<String, ClassMethodEntry>();
        ruleRegistry = new PojoInterceptorRegistrar(logger, context);
        // Binding happens once per instance, before any configure call, so the class is registered
        // by name even while no rules exist.
        InterceptorClassRegistryBoot.bindClass(interceptorClass.getName(), interceptorClass);
    }
    
    /**
     * Parsing finishes before applyRules reads the map; if the registrar throws
     * BciEngineException2, the map has already been replaced by the new entries.
     */
    public void configure(String configuration) throws BciEngineException2 {
        parseEntries(configuration);
        applyRules();
        logger.info(strings[1] + entries);
    }

    private void parseEntries(String configuration) {
        // Clearing first means an empty configuration leaves no entries, and the following
        // applyRules then commits an empty rule set.
        entries.clear();

        if (StringUtils.isEmpty(configuration)) {
            return;
        }

        StringTokenizer st = new StringTokenizer(configuration, entrySeparator);

        while (st.hasMoreTokens()) {            
            // Tokens are trimmed and blank ones skipped, so stray whitespace between entries adds
            // nothing.
            String curEntry = st.nextToken().trim();
            if (curEntry.length() == 0) {
                continue;
            }
            
            // Only the first '#' splits the entry: "com.Foo#bar#x" gives class "com.Foo" and
            // method "bar#x", and an entry starting with '#' keeps an empty class name.
            int seperatorIndex = curEntry.indexOf(methodSeparator);
            if (seperatorIndex == -1) {
                // An entry without '#' is logged as a warning and dropped, and parsing continues
                // with the next token.
                logger.warn(strings[0] + curEntry);
                continue;
            }

            String className = curEntry.substring(0, seperatorIndex);
            String methodName = curEntry.substring(seperatorIndex + 1, curEntry.length());
            
            entries.put(curEntry, new ClassMethodEntry(this, className, methodName));
        }
    }

    private void applyRules() throws BciEngineException2 {
        // Dropping the old rules before adding new ones is what makes each configure call a full
        // replacement rather than an addition.
        ruleRegistry.clearRules();

        for (String className : entries.keySet()) {
            // The loop variable holds the entry text, not the class name; iteration order follows
            // the ConcurrentHashMap and is unspecified.
            ClassMethodEntry classMethodEntry = entries.get(className);

            ClassMatchRule2 rule = new ClassMatchRule2(POJOMatchType.MATCHES_CLASS, classMethodEntry.className, classMethodEntry.methodName, interceptorClass);
            ruleRegistry.addRule(rule);
        }

        // Commits the rebuilt rule set once every entry has been added.
        ruleRegistry.commitRules();
    }

    private static final String[] strings = {
        ClassMethodRules.decodeString(ClassMethodRules.unmask("")),
        ClassMethodRules.decodeString(ClassMethodRules.unmask("")),
    };

    static {
        // Static initializers run in textual order, so the strings table is already built when the
        // logger is created here.
        logger = Logger.getLogger(decodeString(unmask("")));
    }

    /** First step of decoding an obfuscated string constant. */
    private static char[] unmask(String encoded) {
        // toCharArray returns a new array, so the in-place XOR leaves the constant untouched; only
        // a one-character input is XORed with 0x7f, longer ones pass through.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7f;
        }
        return chars;
    }

    /** XOR-decodes an obfuscated string constant. */
    private static String decodeString(char[] chars) {
        // Each character is XORed with one of five keys chosen by index mod 5: indexes 0, 5, 10
        // use 38, index 7 uses 74. Interning makes equal results share one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
