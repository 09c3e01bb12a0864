package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses which of the class interceptors (advices) that matched a class are applied to it: an advice is left
 * out when the class already has all the types it would add, and a type that an earlier advice already
 * implements for the class is not implemented a second time (the first advice wins).
 */
public class AdviceResolver {

    public static final AdviceResolver DEFAULT = new AdviceResolver();

    /**
     * The advices to apply, in the order given; never null.
     */
    public InterceptorBinding[] resolve(ClassContext request, ClassContext2 options, ClassHierarchyInfo hierarchy,
                                        InterceptorBinding[] candidates) {
        if (candidates == null || candidates.length == 0) {
            return new InterceptorBinding[0];
        }
        Set<String> present = new HashSet<String>();
        if (hierarchy != null) {
            present.addAll(Arrays.asList(hierarchy.getSuperTypeNames()));
        }
        Set<String> claimed = new HashSet<String>();
        List<InterceptorBinding> result = new ArrayList<InterceptorBinding>(candidates.length);
        for (InterceptorBinding candidate : candidates) {
            if (!(candidate instanceof ClassInterceptorRegistration)) {
                continue;
            }
            String[] sources = ((ClassInterceptorRegistration) candidate).getSourceNames();
            if (sources == null || sources.length == 0 || !accepts(request, options, candidate)) {
                continue;
            }
            boolean adds = false;
            boolean conflicts = false;
            for (String source : sources) {
                String name = source.replace('/', '.');
                if (claimed.contains(name)) {
                    conflicts = true;
                } else if (!present.contains(name)) {
                    adds = true;
                }
            }
            if (adds && !conflicts) {
                for (String source : sources) {
                    claimed.add(source.replace('/', '.'));
                }
                result.add(candidate);
            }
        }
        return result.toArray(new InterceptorBinding[result.size()]);
    }

    /**
     * Hook for resolvers that check more than the types; the default accepts every advice.
     */
    protected boolean accepts(ClassContext request, ClassContext2 options, InterceptorBinding candidate) {
        return true;
    }
}
