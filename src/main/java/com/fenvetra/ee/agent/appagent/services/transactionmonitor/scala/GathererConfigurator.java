/*
 * Registers method interceptors that carry a data-gatherer configuration. addDataGatherer and
 * addCustomGatherer each build a MethodInvocationDataGathererConfig from the string table and pass
 * it to registerMethodInterceptor. That method binds the interceptor class to an exact method-name
 * match on the target class and adds the binding to the registrar. The two public methods differ
 * in the gatherer type they set, in the interceptor classes they accept, and in that only
 * addDataGatherer sets a position. Nothing here calls commit on the registrar, so the caller must
 * do that after all bindings are added.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InterceptorBase;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class GathererConfigurator {

    /**
     * Index 0 and 2 are the transformer arguments shared by both gatherer kinds; index 1 and 3 are
     * the two gatherer types.
     */
    private static final String[] STRINGS;

    static {
        String[] strings = new String[4];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        STRINGS = strings;
    }

    public static void addDataGatherer(PojoInterceptorRegistrar pojoInterceptorRegistrar, String targetClassName,
                                       String targetMethodName, final Class<? extends InterceptorBase> interceptorClass) {

        MethodInvocationDataGathererConfig gathererConfig = new MethodInvocationDataGathererConfig();
        gathererConfig.setGathererType(STRINGS[1]);
        // Position 0 is set only on this path; addCustomGatherer leaves the position at whatever
        // the config object holds by default.
        gathererConfig.setPosition(0);
        // Both public methods build the transformer from the same two strings, so changing them
        // here also requires changing addCustomGatherer.
        ObjectDataTransformer xform = new ObjectDataTransformer(STRINGS[2], STRINGS[0]);
        gathererConfig.setObjectDataTransformer(xform);
        registerMethodInterceptor(pojoInterceptorRegistrar, targetClassName, targetMethodName, interceptorClass, gathererConfig);
    }

    public static void addCustomGatherer(PojoInterceptorRegistrar pojoInterceptorRegistrar, String name, String method,
                                         final Class<? extends ExitPointInterceptor> interceptorClass) {

        MethodInvocationDataGathererConfig gathererConfig = new MethodInvocationDataGathererConfig();
        gathererConfig.setGathererType(STRINGS[3]);
        ObjectDataTransformer xform = new ObjectDataTransformer(STRINGS[2], STRINGS[0]);
        gathererConfig.setObjectDataTransformer(xform);
        registerMethodInterceptor(pojoInterceptorRegistrar, name, method, interceptorClass, gathererConfig);
    }

    private static void registerMethodInterceptor(PojoInterceptorRegistrar pojoInterceptorRegistrar, String targetClassName,
                                                  String targetMethodName, final Class<? extends AMethodInterceptor> interceptorClass, MethodInvocationDataGathererConfig gathererConfig) {
        // The method name must match exactly. No parameter types are given here, so the match does
        // not separate methods that share the name.
        MethodMatcher methodMatcher = new MethodMatcher(targetClassName,
                new StringMatch(StringMatchType.EQUALS, targetMethodName));

        InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, interceptorClass);
        // The activity monitor is disabled and has no filter. The binding therefore carries only
        // the gatherer configuration, not metric collection.
        ActivityMonitorConfig metricConfig = new ActivityMonitorConfig();
        metricConfig.setFilter(null);
        metricConfig.setEnabled(false);
        metricConfig.setDataGathererConfig(gathererConfig);
        interceptorBinding.setActivityMonitorConfig(metricConfig);
        pojoInterceptorRegistrar.addBinding(interceptorBinding);
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        // The XOR runs with a five-key cycle of its own, so strings prepared for another class's
        // decode will not come out the same here.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
