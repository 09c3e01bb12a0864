/*
 * Builds instrumentation bindings that pair a transform rule with an interceptor class, for
 * classes and methods whose names contain given substrings. Both package-level entry points wrap
 * the two patterns in CONTAINS string matches and attach a fresh default data-gatherer config.
 * They then go through one of two private builders that differ only in the transaction matcher,
 * class filter and match condition they supply. Both builders end in assembleInterceptor, which
 * wraps everything in a binding with a disabled activity-monitor config. No state is kept between
 * calls, and each call returns newly built objects.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AlwaysMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ContainsMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorState;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCondition;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchFlags;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchCondition;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchTransactionMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransactionMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InterceptorBase;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

/**
 * Static factory with no instance state; its creation methods are package-private, so only code in
 * this package can build bindings through it.
 */
public class MethodInterceptorFactory {

    /**
     * The interceptor class must extend InterceptorBase, and the class substring is checked both
     * by the transaction matcher and by the class filter.
     */
    static InterceptorBinding createInterceptor(final String classPattern, final String methodPattern,
                                                final Class<? extends InterceptorBase> interceptorClass) {

        // Each binding gets its own config object, so later changes to one binding's gatherer
        // config do not reach another binding.
        final MethodInvocationDataGathererConfig config = defaultConfig();
        return buildInterceptor(new StringMatch(StringMatchType.CONTAINS, classPattern),
                new StringMatch(StringMatchType.CONTAINS, methodPattern), interceptorClass, config);
    }

    /**
     * Variant for exit-point interceptors: the transaction matcher accepts everything, and the
     * class substring is enforced only by the class filter and the match condition.
     */
    static InterceptorBinding createAltInterceptor(final String classPattern, final String methodPattern,
                                                   final Class<? extends ExitPointInterceptor> interceptorClass) {

        final MethodInvocationDataGathererConfig config = defaultConfig();
        return buildAltInterceptor(new StringMatch(StringMatchType.CONTAINS, classPattern),
                new StringMatch(StringMatchType.CONTAINS, methodPattern), interceptorClass, config);
    }

    /**
     * Gives the gatherer a type and a two-argument object transformer, set directly rather than
     * left at the constructor defaults.
     */
    private static MethodInvocationDataGathererConfig defaultConfig() {

        final MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
        config.setGathererType("");
        config.setObjectDataTransformer(new ObjectDataTransformer("", ""));
        return config;
    }

    private static InterceptorBinding buildInterceptor(final StringMatch classMatch, final StringMatch methodMatch,
                                                       final Class<? extends AMethodInterceptor> interceptorClass,
                                                       final MethodInvocationDataGathererConfig config) {

        // The same class match feeds both the matcher and the filter, and a new InterceptorState
        // serves as the rule's match condition.
        return assembleInterceptor(new StringMatchTransactionMatcher(classMatch), new StringMatchClassFilter(classMatch),
                new InterceptorState(), methodMatch, interceptorClass, config);
    }

    private static InterceptorBinding buildAltInterceptor(final StringMatch classMatch, final StringMatch methodMatch,
                                                          final Class<? extends AMethodInterceptor> interceptorClass,
                                                          final MethodInvocationDataGathererConfig config) {

        // Here the class match drives a ContainsMatchFilter and a StringMatchCondition, while
        // AlwaysMatcher leaves the transaction-level test open.
        return assembleInterceptor(new AlwaysMatcher(), new ContainsMatchFilter(classMatch),
                new StringMatchCondition(classMatch), methodMatch, interceptorClass, config);
    }

    private static InterceptorBinding assembleInterceptor(final TransactionMatcher matcher,
                                                          final ClassFilter classFilter,
                                                          final MatchCondition condition,
                                                          final StringMatch methodMatch,
                                                          final Class<? extends AMethodInterceptor> interceptorClass,
                                                          final MethodInvocationDataGathererConfig config) {

        // The method pattern is used only here, as the flags of the transform rule; the class side
        // has already been decided by the caller.
        final MatchFlags flags = new MatchFlags(methodMatch);
        final TransformRule rule = new TransformRule(matcher, classFilter, condition, flags);
        final InterceptorBinding binding = new InterceptorBinding(rule, interceptorClass);

        final ActivityMonitorConfig monitorConfig = new ActivityMonitorConfig();
        // The list of gatherer configs is set to null while the single config is set below, so
        // only that one config is attached.
        monitorConfig.setDataGathererConfigs(null);
        // The monitor config starts disabled; it is attached to the binding in that state.
        monitorConfig.setEnabled(false);
        monitorConfig.setDataGathererConfig(config);
        binding.setActivityMonitorConfig(monitorConfig);
        return binding;
    }
}
