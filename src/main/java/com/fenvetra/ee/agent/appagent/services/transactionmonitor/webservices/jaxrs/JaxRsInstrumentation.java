/*
 * Registers two interceptor classes with the boot-time class registry and then installs two
 * method-matching rules through a PojoInterceptorRegistrar, so that matching methods get
 * intercepted. register() binds both classes by name first, then registerRules() resets the
 * registrar, stages one binding per matcher and commits them together. Both matchers use the same
 * exact method-name value and differ only in the class name they target. The class-name,
 * method-name, logger-name and error-message strings are all produced once in static
 * initialisation by a position-keyed character transform.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JaxRsInstrumentation {
    
    private static final Logger logger;
    /**
     * Set once in the static block; the two class names are public, so other code can read which
     * classes the rules target.
     */
    public static final String exitClassName, entryClassName;
    public static final String matchValue;
    /**
     * Created per instance from the supplied context and this class's logger; it holds the staged
     * bindings between reset and commit.
     */
    private final PojoInterceptorRegistrar registrar;
    private static final String errorMessage = decode(toChars(""));

    static {
        matchValue = decode(toChars(""));
        entryClassName = decode(toChars(""));
        exitClassName = decode(toChars(""));
        logger = Logger.getLogger(decode(toChars("")));
    }
    
    public JaxRsInstrumentation(InstrumentationContext instrumentationContext) {
        this.registrar = new PojoInterceptorRegistrar(logger, instrumentationContext);
    }
    
    public void register() {

        // Both interceptor classes are bound under their own class names before the rules are
        // committed.
        InterceptorClassRegistryBoot.bindClass(JaxRsEntryInterceptor.class.getName(), 
                JaxRsEntryInterceptor.class);
        
        InterceptorClassRegistryBoot.bindClass(JaxRsExitInterceptor.class.getName(), 
                JaxRsExitInterceptor.class);

        registerRules();
        
    }

    private void registerRules() {
        // Each call of this method runs reset, stages two bindings and then commits once, in that
        // order.
        registrar.reset();
        MethodMatcher entryMethod =
            new MethodMatcher(entryClassName, new StringMatch(
                    StringMatchType.EQUALS, matchValue));
        
        InterceptorBinding entryBinding = new InterceptorBinding(
                entryMethod, JaxRsExitInterceptor.class);
        registrar.addBinding(entryBinding);
        
        MethodMatcher exitMethod =
            new MethodMatcher(exitClassName, new StringMatch(
                    StringMatchType.EQUALS, matchValue));
        
        InterceptorBinding exitBinding = new InterceptorBinding(
                exitMethod, JaxRsEntryInterceptor.class);
        registrar.addBinding(exitBinding);
        
        // A commit failure is logged through the exception's own log method and not rethrown, so
        // register() returns normally even when the rules were not installed.
        try {
            registrar.commit();
        } catch (BciEngineException2 ex) {
            ex.log(logger, errorMessage);
        }
    }

    /**
     * Returns the characters of s; a one-character input has its character XORed with a fixed key
     * first, while longer or empty input passes through unchanged.
     */
    private static char[] toChars(String s) {
        char[] array = s.toCharArray();
        if (array.length == 1) {
            array[0] ^= 0x5a;
        }
        return array;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, so the key pattern
     * repeats every five characters, then returns the interned result; an empty array yields the
     * empty string.
     */
    private static String decode(char[] array) {
        for (int i = 0; i < array.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 90;
                    break;
            }
            array[i] = (char) (array[i] ^ key);
        }
        return new String(array).intern();
    }
}
