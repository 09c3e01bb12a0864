package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DetectionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ResolvedEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Matches requests against custom match point definitions and makes service
 * endpoints (resolved entry points) from what matched.
 */
public final class ServiceEndpointFactory {

    /** Returned by {@link #findMatchPoint} when no definition matched. */
    public static final CustomMatchPointConfig NO_MATCH = new CustomMatchPointConfig(Collections.<CustomMatchPointDefinition>emptySet());

    private ServiceEndpointFactory() {
    }

    private static boolean matches(CustomMatchPointDefinition definition, TransactionContext3 context, TransactionMatcher matcher) {
        if (definition == null || !definition.isEnabled() || matcher == null) {
            return false;
        }
        return matcher.matches(context, definition.getMatchPointRule(), definition.getName(), false);
    }

    private static String nameOf(CustomMatchPointDefinition definition) {
        String name = definition.getBusinessTransactionName();
        return name != null ? name : definition.getName();
    }

    /**
     * The first enabled definition which matches the request.
     *
     * @param candidates  when not null, only definitions with these names are tried
     * @param prevMatches names matched before; they are skipped, and the match found is added
     * @param excluded    when not null, definitions with these names are skipped
     * @return the match (definition, its name), or {@link #NO_MATCH}
     */
    public static CustomMatchPointConfig findMatchPoint(List<CustomMatchPointDefinition> definitions, TransactionContext3 context,
                                                        TransactionMatcher matcher, Set<String> candidates,
                                                        Set<String> prevMatches, Set<String> excluded) {
        if (definitions == null || context == null) {
            return NO_MATCH;
        }
        for (CustomMatchPointDefinition definition : definitions) {
            if (definition == null) {
                continue;
            }
            String name = nameOf(definition);
            if (candidates != null && !candidates.contains(name)) {
                continue;
            }
            if ((prevMatches != null && prevMatches.contains(name)) || (excluded != null && excluded.contains(name))) {
                continue;
            }
            if (matches(definition, context, matcher)) {
                Set<CustomMatchPointDefinition> matched = new LinkedHashSet<CustomMatchPointDefinition>();
                matched.add(definition);
                CustomMatchPointConfig config = new CustomMatchPointConfig(matched);
                config.setDefinition(definition);
                config.setNames(new LinkedHashSet<String>(Collections.singleton(name)));
                config.setEnabled(true);
                if (prevMatches != null) {
                    prevMatches.add(name);
                }
                return config;
            }
        }
        return NO_MATCH;
    }

    /**
     * All (or the first) enabled definitions which match the request and whose
     * business transaction is not excluded.
     *
     * @return never null; its match points are null when nothing matched
     */
    public static CustomMatchPointConfig findMatches(List<CustomMatchPointDefinition> definitions, TransactionContext3 context,
                                                     TransactionMatcher matcher, int classLoaderId, AgentContext monitor,
                                                     boolean firstOnly) {
        Set<CustomMatchPointDefinition> matched = null;
        Set<String> names = null;
        if (definitions != null && context != null) {
            for (CustomMatchPointDefinition definition : definitions) {
                if (!matches(definition, context, matcher)) {
                    continue;
                }
                String name = nameOf(definition);
                if (monitor != null && name != null && monitor.isExcludedName(name, definition.getEntryPointType())) {
                    continue;
                }
                if (matched == null) {
                    matched = new LinkedHashSet<CustomMatchPointDefinition>();
                    names = new LinkedHashSet<String>();
                }
                matched.add(definition);
                if (name != null) {
                    names.add(name);
                }
                if (firstOnly) {
                    break;
                }
            }
        }
        CustomMatchPointConfig config = new CustomMatchPointConfig(matched);
        config.setNames(names);
        config.setEnabled(matched != null);
        if (matched != null) {
            config.setDefinition(matched.iterator().next());
        }
        return config;
    }

    /**
     * The service endpoint for a request: the business transaction name the
     * discoverer finds for it, with the given entry point type.
     *
     * @return null when no name is found
     */
    public static ResolvedEntryPoint createEndpoint(TransactionEntryPointType entryPointType, TransactionContext3 context,
                                                    TransactionMatcher matcher, EntryPointConfigurator configurator,
                                                    BaseTransactionDiscoverer discoverer) {
        if (context == null || discoverer == null || !(configurator instanceof DetectionContext)) {
            return null;
        }
        String name = discoverer.discoverName(context, 0, (DetectionContext) configurator);
        if (name == null || name.length() == 0) {
            return null;
        }
        return new ResolvedEntryPoint(name, entryPointType);
    }
}
