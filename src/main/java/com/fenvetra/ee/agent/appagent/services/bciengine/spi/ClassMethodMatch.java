package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches methods, by name or by signature, of the class of the given name.
 */
public class ClassMethodMatch extends MethodMatcher {

    public ClassMethodMatch(String className, StringMatch methodMatch) {
        super(className, methodMatch);
    }

    public ClassMethodMatch(String className, MethodDescriptor method) {
        super(className, method);
    }

    public ClassMethodMatch(String className, List<? extends MethodDescriptor> methods) {
        super(className, new ArrayList<MethodDescriptor>(methods));
    }
}
