/*
 * Installs one interceptor, ClassMatchInterceptor, through a PojoInterceptorRegistrar. The binding
 * uses a MethodMatcher built from MATCH_TARGET and an EQUALS StringMatch on MATCH_VALUE. The
 * constructor creates the registrar and binds the interceptor class in the boot registry once.
 * register() then clears the registrar, adds the single binding and weaves it in, logging instead
 * of throwing if weaving fails.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ClassMatchInterceptorBinder {

    private static Logger logger = Logger.getLogger(decodeString(toXorChars("")));


    public static final String MATCH_VALUE = decodeString(toXorChars(""));
    public static final String MATCH_TARGET = decodeString(toXorChars(""));
    private PojoInterceptorRegistrar bciEngine;
    private static final String failureSuffix = decodeString(toXorChars(""));

    /**
     * Both steps run once per binder instance, while register() below can run any number of times
     * against the same registrar.
     */
    public ClassMatchInterceptorBinder(final InstrumentationContext instrumentationContext) {

        bciEngine = new PojoInterceptorRegistrar(logger, instrumentationContext);
        // The class is bound under its fully qualified name, the same Class object that the
        // binding in register() refers to.
        InterceptorClassRegistryBoot.bindClass(ClassMatchInterceptor.class.getName(),
                ClassMatchInterceptor.class);
    }

    public void register() {
        // Clearing first means each call to register() starts the registrar from just the one
        // binding built below.
        bciEngine.clear();

        MethodMatcher matcher =
                new MethodMatcher(MATCH_TARGET,
                        new StringMatch(StringMatchType.EQUALS, MATCH_VALUE));

        InterceptorBinding binding =
                new InterceptorBinding(matcher, ClassMatchInterceptor.class);


        bciEngine.addInterceptorBinding(binding);

        /**
         *  Weave in the bytecode
         */
        try {
            bciEngine.instrument();
        } catch (BciEngineException2 bciEngineException) {

            // The failure is logged under this class's simple name plus a fixed suffix and then
            // swallowed, so register() returns normally even when instrumentation fails.
            bciEngineException.log(logger, getClass().getSimpleName() + failureSuffix);
        }
    }

    /**
     * Changes the character only when the input has exactly one character; empty or longer inputs
     * come back as their plain char arrays.
     */
    private static char[] toXorChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x29;
        }
        return cs;
    }

    /**
     * XORs each character in place with a key chosen by its index mod 5, so the caller's array is
     * modified, then returns the interned String.
     */
    private static String decodeString(char[] y) {
        for (int i = 0, l = y.length; i < l; ++i) {
            y[i] ^= ((char) ((char) i % 5) == 0) ? (56) : (((char) i % 5) == 1) ? (110) : (((char) i % 5) == 2) ? (52) : (((char) i % 5) == 3) ? (83) : (41);
        }
        return (new String(y)).intern();
    }
}
