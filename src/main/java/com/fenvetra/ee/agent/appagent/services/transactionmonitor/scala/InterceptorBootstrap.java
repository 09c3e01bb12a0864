/*
 * Sets up Scala and Play instrumentation. bindInterceptors registers fast interceptor instances
 * with the boot registry. start initialises the PojoInterceptorRegistrar built in the constructor,
 * adds the Play entry-point binding, lets InterceptorRegistrar add its bindings, and then commits
 * them all together. A registration failure at commit is logged and does not stop start from
 * returning normally.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistrationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InterceptorBootstrap {

    /**
     * These public constants name the class and method that registerEntryPoint binds
     * PlayEntryPointInterceptor to.
     */
    public static final String targetClassName;
    public static final String targetMethodName;

    private final PojoInterceptorRegistrar engine;

    private static final String REGISTRATION_ERROR_MESSAGE;

    static {
        REGISTRATION_ERROR_MESSAGE = decode("");
        targetClassName = decode("");
        targetMethodName = decode("");
    }

    public InterceptorBootstrap(Logger _logger, InstrumentationContext context) {
        engine = new PojoInterceptorRegistrar(_logger, context);
    }

    public void bindInterceptors() {
        int instru = hookCount;
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PlayEntryPointInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AkkaEntryPointInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ScalaEntryInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ScalaActorInterceptor());
        if(instru != 0) {
            AFastMethodInterceptor.toggleState = !AFastMethodInterceptor.toggleState;
        }
    }

    public void start(Logger logger) {
        // The order is initialize, then every addBinding, then commit. Bindings from both
        // registerEntryPoint and InterceptorRegistrar must be added before commit runs.
        engine.initialize();
        registerEntryPoint();

        InterceptorRegistrar.register(engine);
        try {
            engine.commit();
        } catch (InterceptorRegistrationException e) {
            // The exception is logged with REGISTRATION_ERROR_MESSAGE rather than rethrown, so the
            // agent continues without these bindings.
            e.log(logger, REGISTRATION_ERROR_MESSAGE);
        }
    }

    private void registerEntryPoint() {
        MethodMatcher methodMatcher = new MethodMatcher(targetClassName,
                new StringMatch(StringMatchType.EQUALS, targetMethodName));

        // The binding names the class, while bindInterceptors supplies the matching
        // fast-interceptor instance.
        InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, PlayEntryPointInterceptor.class);

        engine.addBinding(interceptorBinding);
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        // Each character is XORed with a key picked by its index modulo 5, cycling through five
        // keys. The interned result lets equal constants share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static int hookCount = 0;
}
