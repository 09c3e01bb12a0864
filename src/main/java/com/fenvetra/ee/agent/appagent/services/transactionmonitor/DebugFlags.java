package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.ArrayList;
import java.util.List;

/**
 * The scope of transaction matching read from the configuration: whether it
 * is on, the class names it includes and excludes and the interceptor
 * bindings it brings. The static switches turn on diagnostics.
 */
public class DebugFlags extends ClassFilter {
    public static volatile boolean enabled;
    public static volatile boolean forceThresholds;

    private final boolean scopeEnabled;
    private final List<StringMatch> includes = new ArrayList<StringMatch>();
    private final List<StringMatch> excludes = new ArrayList<StringMatch>();
    private final List<InterceptorBinding> rules = new ArrayList<InterceptorBinding>();

    public DebugFlags(boolean enabled) {
        this.scopeEnabled = enabled;
    }

    public boolean isEnabled() {
        return scopeEnabled;
    }

    public List<InterceptorBinding> getRules() {
        return rules;
    }

    public void addRule(InterceptorBinding binding) {
        rules.add(binding);
    }

    public void addInclude(StringMatch match) {
        includes.add(match);
    }

    public void addExclude(StringMatch match) {
        excludes.add(match);
    }

    public void appendInclude(StringMatch match) {
        addInclude(match);
    }

    public void appendExclude(StringMatch match) {
        addExclude(match);
    }

    public void clearIncludes() {
        includes.clear();
    }

    public void clearExcludes() {
        excludes.clear();
    }

    @Override
    public boolean matches(ClassContext cc, ClassContext2 ctx2) {
        return isInScope(cc.getClassName());
    }

    @Override
    public boolean matchesDeep(ClassContext cc, ClassContext2 ctx2) {
        return matches(cc, ctx2);
    }

    public boolean isInScope(String className) {
        if (className == null) {
            return false;
        }
        String name = className.replace('/', '.');
        for (StringMatch exclude : excludes) {
            if (exclude.matchString(name)) {
                return false;
            }
        }
        if (includes.isEmpty()) {
            return true;
        }
        for (StringMatch include : includes) {
            if (include.matchString(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * includes.hashCode() + excludes.hashCode() + (scopeEnabled ? 1 : 0);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DebugFlags)) {
            return false;
        }
        DebugFlags that = (DebugFlags) other;
        return scopeEnabled == that.scopeEnabled && includes.equals(that.includes) && excludes.equals(that.excludes);
    }
}
