package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.List;

/**
 * Matches the methods of a class given by its complete name, selected by method name, by signature or by a
 * method filter.
 */
public class MethodMatcher extends ClassNameMatcher {

    public MethodMatcher(String className) {
        super(className);
    }

    public MethodMatcher(StringMatch classNameMatch) {
        super(classNameMatch);
    }

    public MethodMatcher(String className, StringMatch methodNameMatch) {
        super(className, methodNameMatch);
    }

    public MethodMatcher(String className, StringMatch methodNameMatch, boolean noArgs) {
        super(className, methodNameMatch);
        if (noArgs) {
            addCondition(MethodSignatureMatcherFactory.forMethod(
                    new MethodDescriptor(className, methodNameMatch.getMatchPattern(), new String[0])));
        }
    }

    public MethodMatcher(String className, String[] methodNames) {
        super(className, new StringMatch(StringMatchType.INLIST, String.join(",", methodNames)));
    }

    public MethodMatcher(String className, BaseMatcher methodFilter) {
        super(className, methodFilter);
    }

    public MethodMatcher(String className, MethodDescriptor descriptor) {
        super(className, descriptor);
    }

    public MethodMatcher(String className, List<MethodDescriptor> descriptors) {
        super(className, descriptors);
    }

    public MethodMatcher(StringMatch classNameMatch, StringMatch methodNameMatch) {
        super(classNameMatch, methodNameMatch);
    }

    public MethodMatcher(StringMatch classNameMatch, MethodDescriptor descriptor) {
        super(classNameMatch, descriptor);
    }

    public MethodMatcher(StringMatch classNameMatch, List<MethodDescriptor> descriptors) {
        super(classNameMatch, descriptors);
    }

    public void setFlags(MatchFlags flags) {
        addCondition(flags);
    }

    public boolean matches(ClassContext cc, ClassContext2 cc2, ClassHierarchyInfo hierarchyInfo) {
        if (getMatcher() != null && !getMatcher().evaluate(cc)) {
            return false;
        }
        return getOrigin() == null || getOrigin().evaluate(cc, cc2, hierarchyInfo);
    }
}
