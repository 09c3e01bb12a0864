package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A match rule of the instrumentation configuration: the classes whose name matches, or the classes and
 * methods of a rule built for a match type, with the debug flags that trace its evaluation.
 */
public class MatchRule extends MethodMatchRule {

    private final StringMatch classMatch;
    private volatile Object debugFlags;

    public MatchRule(StringMatch classMatch) {
        super(new ClassNameMatcher(classMatch));
        this.classMatch = classMatch;
    }

    public MatchRule(TransformRule rule) {
        super(rule);
        this.classMatch = null;
    }

    public StringMatch getClassMatch() {
        return classMatch;
    }

    public void setDebugFlags(Object debugFlags) {
        this.debugFlags = debugFlags;
    }
}
