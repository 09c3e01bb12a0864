/*
 * Turns ClassMatchRule2 rules into InterceptorBinding objects and feeds them into the
 * AbstractRuleSync pending-rule set. create builds a TransformRule through InterceptorFactory and
 * pairs it with the rule's local class, which is loaded by name when only a name is given. apply
 * may also add the binding to the engine's rule registry, depending on the kernel and registrar
 * flags. Most other public methods are plain aliases for begin, commit, clearing pending rules,
 * addRule or removeRule, so an update runs as begin, add bindings, commit.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorRegistration;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Set;

public class PojoInterceptorRegistrar extends AbstractRuleSync {
    /**
     * Log message texts used by create and bindClass, read by index.
     */
    private static final String[] strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Key for each char comes from its index mod 5, is applied in place, and the result is
     * interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 67; break;
                case 1: key = 96; break;
                case 2: key = 9; break;
                case 3: key = 49; break;
                default: key = 60; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public PojoInterceptorRegistrar(Logger log, InstrumentationContext context) {
        super(log, context);
    }

    public PojoInterceptorRegistrar(Logger log, InstrumentationContext context, boolean enabled) {
        super(log, context, enabled);
    }

    /**
     * A registrar on the instrumentation service the agent started with.
     */
    public PojoInterceptorRegistrar(Logger log, boolean enabled) {
        super(log, enabled);
    }

    public void register(ClassMatchRule2 rule) {
        InterceptorBinding ib = create(rule);
        if (ib != null) {
            apply(ib);
        }
    }

    /**
     * Adds the binding that the rule describes to the pending rules.
     */
    public void addRule(ClassMatchRule2 rule) {
        // Goes through register, so a rule whose local class cannot be resolved adds nothing, and
        // a resolved one may also reach the engine registry through apply.
        register(rule);
    }

    /**
     * Unlike register(ClassMatchRule2) there is no null check; the binding goes straight to apply.
     */
    public void register(InterceptorBinding ib) {
        apply(ib);
    }

    /**
     * Builds the transform rule from the rule's match parts, interceptor name and settings, then
     * binds it to the local class; returns null when bindClass cannot resolve that class.
     */
    public InterceptorBinding create(ClassMatchRule2 rule) {
        // Same guard step as ClassBrowser.listPackages, but on AbstractRuleSync.guard: the start
        // value plus one is written back when guardFlag is set.
        int guardValue = AbstractRuleSync.guard;
        POJOMatchType matchType = rule.getMatchType();

        if (logger.isDebugEnabled()) {
            logger.debug(strings[3] + matchType + "");
        }

        InterceptorBinding ib = bindClass(rule, InterceptorFactory.createTransformRule(rule.getMatchType(), rule.getClassMatch(), rule.getMethodMatch(),
                rule.getParamMatch(), rule.getInterceptorName(), rule.getSettings(), logger));

        if (AFastMethodInterceptor.guardFlag) AbstractRuleSync.guard = guardValue + 1;
        return ib;
    }

    /**
     * Prefers the Class object already on the rule; otherwise loads it by name, and a missing name
     * or a failed load logs a warning and yields null.
     */
    private InterceptorBinding bindClass(ClassMatchRule2 rule, TransformRule type) {

        Class localType = rule.getLocalClass();
        if (localType == null) {
            String localTypeName = rule.getLocalClassName();
            if (localTypeName == null) {
                logger.warn(strings[1] + rule + "");
                return null;
            }

            Class clazz = InterceptorFactory.loadClass(localTypeName);
            if (clazz == null) {
                logger.warn(strings[2] + localTypeName + strings[0]);
                return null;
            }

            localType = clazz;
        }

        InterceptorBinding ib = new InterceptorBinding(type, localType);
        // Binding config, when present, travels with the binding as an extension.
        if (rule.getBindingConfig() != null) {
            ib.addExtension(rule.getBindingConfig());
        }
        return ib;
    }

    /**
     * init, initialize, start, restart and the four begin methods below all only call begin, so
     * any of them opens an update the same way.
     */
    public void init() {
        begin();
    }

    public void initialize() {
        begin();
    }

    public void start() {
        begin();
    }

    public void restart() {
        begin();
    }

    public void beginUpdate() {
        begin();
    }

    public void beginInitialUpdate() {
        begin();
    }

    public void beginRegistration() {
        begin();
    }

    public void beginRemoval() {
        begin();
    }

    /**
     * reset, clear and clearRules all empty the set getPendingRules returns, without touching the
     * engine registry.
     */
    public void reset() {
        getPendingRules().clear();
    }

    public void clear() {
        getPendingRules().clear();
    }

    public void clearRules() {
        getPendingRules().clear();
    }

    /**
     * These three call addRule directly and skip apply, so from here the binding never goes to the
     * engine's rule registry.
     */
    public void addInterceptorBinding(InterceptorBinding ib) {
        addRule(ib);
    }

    public void registerBinding(InterceptorBinding ib) {
        addRule(ib);
    }

    public void registerRule(InterceptorBinding ib) {
        addRule(ib);
    }

    public void removeBinding(InterceptorBinding ib) {
        removeRule(ib);
    }

    public void removeInterceptor(InterceptorBinding ib) {
        removeRule(ib);
    }

    /**
     * Skips the pending rules and goes straight to the engine's registry.
     */
    public void addRegistration(ClassInterceptorRegistration registration) {
        engine().getRegistry().addRegistration(registration);
    }

    /**
     * Returns what getPendingRules returns, with no copy made here.
     */
    public Set<InterceptorBinding> getBindings() {
        return getPendingRules();
    }

    public Set<InterceptorBinding> getInterceptors() {
        return getPendingRules();
    }

    /**
     * This and the ten methods after it only call commit, so each may throw BciEngineException2.
     */
    public void apply() throws BciEngineException2 {
        commit();
    }

    public void applyBindings() throws BciEngineException2 {
        commit();
    }

    public void commitRules() throws BciEngineException2 {
        commit();
    }

    public void commitUpdate() throws BciEngineException2 {
        commit();
    }

    public void completeRegistration() throws BciEngineException2 {
        commit();
    }

    public void endRegistration() throws BciEngineException2 {
        commit();
    }

    public void finishRegistration() throws BciEngineException2 {
        commit();
    }

    public void endUpdate() throws BciEngineException2 {
        commit();
    }

    public void end() throws BciEngineException2 {
        commit();
    }

    public void finish() throws BciEngineException2 {
        commit();
    }

    public void instrument() throws BciEngineException2 {
        commit();
    }

    public void apply(InterceptorBinding ib) {
        // The engine's rule registry gets the binding only while the agent kernel is enabled and
        // this registrar's enabled flag is false; in every case the binding then joins the pending
        // rules.
        if (AgentKernel.getInstance().isEnabled() && !this.enabled) {
            engine().getRuleRegistry().add(ib);
        }
        this.addRule(ib);
    }
}
