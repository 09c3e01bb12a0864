package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.ArrayList;
import java.util.List;

/**
 * The transaction definitions read from the agent's configuration file: the classes they include
 * and exclude, those that the service properties add, and the interceptor bindings they bring.
 */
public class AgentFlags extends DebugFlags {
    public static volatile boolean singlePass;

    private final List<StringMatch> propertyIncludes = new ArrayList<StringMatch>();
    private final List<StringMatch> propertyExcludes = new ArrayList<StringMatch>();

    public AgentFlags(boolean verbose) {
        super(verbose);
    }

    public void addIncludeMatch(StringMatch match) {
        addInclude(match);
    }

    public void addExcludeMatch(StringMatch match) {
        addExclude(match);
    }

    public void addBinding(InterceptorBinding binding) {
        addRule(binding);
    }

    public boolean hasBindings() {
        return !getRules().isEmpty();
    }

    public List<InterceptorBinding> getBindings() {
        return getRules();
    }

    public synchronized void addPropertyInclude(StringMatch match) {
        propertyIncludes.add(match);
    }

    public synchronized void addPropertyExclude(StringMatch match) {
        propertyExcludes.add(match);
    }

    public synchronized void clearPropertyIncludes() {
        propertyIncludes.clear();
    }

    public synchronized void clearPropertyExcludes() {
        propertyExcludes.clear();
    }

    @Override
    public synchronized boolean isInScope(String className) {
        if (className != null) {
            String name = className.replace('/', '.');
            for (StringMatch exclude : propertyExcludes) {
                if (exclude.matchString(name)) {
                    return false;
                }
            }
            for (StringMatch include : propertyIncludes) {
                if (include.matchString(name)) {
                    return true;
                }
            }
        }
        return super.isInScope(className);
    }
}
