package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorBinding;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the names of the classes that a class probe matched, either by name or through their super
 * types, so that the monitor's hooks know which components the application has.
 */
public class HookRuleFactory implements ClassInterceptor {
    private final Set<String> matchedClasses = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public void onClassMatch(ClassContext context, ClassInterceptorBinding binding) {
        matchedClasses.add(context.getClassName());
    }

    public void onHierarchyMatch(ClassContext context, ClassContext2 classContext2, ClassHierarchyInfo hierarchyInfo,
            ClassInterceptorBinding binding) {
        matchedClasses.add(context.getClassName());
    }
}
