/*
 * Sets up interception of one method so that it runs JrmpExitPointInterceptor. register places a
 * shared instance of that interceptor in the fast interceptor registry. install builds a
 * PojoInterceptorRegistrar, binds the interceptor class to an exact method match and applies the
 * binding. The static block produces the strings for the class, method signature and log messages
 * once, through decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RmiInterceptorBootstrap {

    /**
     * Class-name part of the MethodMatcher built in install, paired there with the signature held
     * in strings[0].
     */
    public static final String interceptorName;

    private static final String[] strings;

    static {
        String[] values = new String[3];
        interceptorName = decode("");
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        strings = values;
    }

    public static void register() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JrmpExitPointInterceptor());
    }

    /**
     * A failure while applying bindings is logged with this class's simple name plus a suffix and
     * then swallowed, so install returns normally either way.
     */
    public static void install(Logger logger, InstrumentationContext instrumentationContext) {
        logger.info(strings[1]);
        PojoInterceptorRegistrar ipr = new PojoInterceptorRegistrar(logger, instrumentationContext);
        ipr.initialize();
        String methodSig = strings[0];
        // EQUALS means the signature must match strings[0] exactly, with no prefix or pattern
        // matching.
        StringMatch sig = new StringMatch(StringMatchType.EQUALS, methodSig);
        MethodMatcher mm = new MethodMatcher(interceptorName, sig);
        InterceptorBinding interceptorBinding = new InterceptorBinding(mm, JrmpExitPointInterceptor.class);
        ipr.addInterceptorBinding(interceptorBinding);
        try {
            ipr.applyBindings();
        } catch (InstrumentationException e) {
            e.log(logger, RmiInterceptorBootstrap.class.getSimpleName() + strings[2]);
        }
    }

    /**
     * XORs each character with a key picked by its index mod 5 from the cycle 51, 22, 20, 102, 74.
     * For example, index 7 gives 7 % 5 = 2 and so key 20. The result is interned so equal strings
     * share one instance.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
