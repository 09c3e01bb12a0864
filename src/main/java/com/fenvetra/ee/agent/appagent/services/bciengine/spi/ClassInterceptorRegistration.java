package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.Arrays;

/**
 * Registers an advice: the methods of the source classes are merged into the classes that the matcher and the
 * scope select, into their methods named by the target names. It is bound to no interceptor.
 */
public class ClassInterceptorRegistration extends InterceptorBinding {

    private final String[] sourceNames;
    private final String[] targetNames;

    public ClassInterceptorRegistration(TransactionMatcher matcher, ClassFilter scope, MatchCondition state,
                                        String[] sourceNames, String[] targetNames) {
        super(new TransformRule(matcher, scope, state, new MatchFlags(new StringMatch(StringMatchType.INLIST,
                String.join(",", targetNames)))));
        this.sourceNames = sourceNames;
        this.targetNames = targetNames;
    }

    public String[] getSourceNames() {
        return sourceNames;
    }

    public String[] getTargetNames() {
        return targetNames;
    }

    @Override
    public String toString() {
        return super.toString() + " <- " + Arrays.toString(sourceNames);
    }
}
