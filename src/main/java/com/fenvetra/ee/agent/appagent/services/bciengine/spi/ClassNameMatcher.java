/*
 * Builds an interceptor rule matched on a full class name or on a StringMatch over class names.
 * The two base constructors set a SuffixMatchFilter scope, add a name condition on the
 * slash-separated form, install the shared AlwaysMatcher and exclude synthetic methods. The other
 * constructors call one of them first, then set a filter or matcher or add conditions for flags,
 * method signatures, method name or an interface set. setPathFilter adds one more condition after
 * construction.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.List;
import java.util.Set;

/**
 * Matches by complete class name of the class being intercepted.
 */
public class ClassNameMatcher extends InterceptorMatcher {

    /**
     * Shared AlwaysMatcher used as the default matcher of every rule built here.
     */
    private static final TransactionMatcher defaultFilter = new AlwaysMatcher();

    public ClassNameMatcher(String name) {
        setClassName(name);
        StringMatch matchTarget = new StringMatch(StringMatchType.EQUALS, name);
        SuffixMatchFilter filter = new SuffixMatchFilter(matchTarget);
        setScope(filter);

        // InternalNameMatch receives a/b/C for a.b.C, while the scope filter holds the dotted name
        // in an EQUALS match.
        InternalNameMatch cond = new InternalNameMatch(name.replace(".", "/"));
        addCondition(cond);

        // The match type is default.
        setMatcher(defaultFilter);

        // By default we don't want to instrument synthetic methods.
        addCondition(new NonSyntheticMethod());
    }

    public ClassNameMatcher(String name, BaseMatcher filter) {
        this(name);
        setFilter(filter);
    }

    /**
     * setMatcher runs after this(name), so the given matcher replaces the default AlwaysMatcher
     * set by the base constructor.
     */
    public ClassNameMatcher(String name, TransactionMatcher matcher, BaseMatcher filter) {
        this(name);
        setFilter(filter);
        setMatcher(matcher);
    }

    public ClassNameMatcher(String name, StringMatch matchTarget) {
        this(name);
        MatchFlags flags = new MatchFlags(matchTarget);
        addCondition(flags);
    }

    /**
     * The given matcher replaces the default only after this(name, matchTarget) has added the flag
     * condition.
     */
    public ClassNameMatcher(String name, TransactionMatcher matcher, StringMatch matchTarget) {
        this(name, matchTarget);
        setMatcher(matcher);
    }

    public ClassNameMatcher(String name, TransactionMatcher matcher, MethodDescriptor descriptor) {
        this(name);
        setMatcher(matcher);
        addCondition(MethodSignatureMatcherFactory.forMethod(descriptor));
    }

    public ClassNameMatcher(String name, MethodDescriptor descriptor) {
        this(name);
        addCondition(MethodSignatureMatcherFactory.forMethod(descriptor));

    }

    public ClassNameMatcher(String name, String[] interfaces) {
        this(name);
        // The interface names are collected into a set for the added SetMatcher condition.
        Set interfaceSet = CollectionUtil.asSet((Object [])interfaces);
        SetMatcher setMatcher = new SetMatcher(interfaceSet);
        addCondition(setMatcher);
    }
    
    public ClassNameMatcher(String name, List<MethodDescriptor> descriptors) {
        this(name);
        addCondition(MethodSignatureMatcherFactory.forMethods(descriptors));
    }
    
    public ClassNameMatcher(StringMatch matchTarget) {
        int counter = MatchCounter.count;
        SuffixMatchFilter filter = new SuffixMatchFilter(matchTarget);
        setScope(filter);
        // Only the pattern is rewritten to slash form and the match type is kept, so EQUALS on
        // a.b.C becomes EQUALS on a/b/C.
        StringMatch forwardSlashMatcher = new StringMatch(matchTarget.getMatchType(), matchTarget.getMatchPattern().replace(".", "/"));
        ClassNameCondition cond = new ClassNameCondition(forwardSlashMatcher);
        addCondition(cond);

        // The match type is default.
        setMatcher(defaultFilter);

        // By default we don't want to instrument synthetic methods.
        addCondition(new NonSyntheticMethod());
        if (AFastMethodInterceptor.debugMode) {
            counter++;
            MatchCounter.count = counter;
        }
    }
    
    /**
     * Restricts the classes this rule applies to to those the path filter accepts.
     */
    public void setPathFilter(TransactionMatcher pathFilter) {
        // The filter joins the conditions the constructor already added rather than replacing any
        // of them.
        addCondition(pathFilter);
    }

    public ClassNameMatcher(StringMatch classNameMatch, StringMatch methodNameMatch) {
        this(classNameMatch);
        addCondition(StringMatchFactory.forMethodName(methodNameMatch));
    }
    
    public ClassNameMatcher(StringMatch matchTarget, MethodDescriptor descriptor) {
        this(matchTarget);
        addCondition(MethodSignatureMatcherFactory.forMethod(descriptor));
    }

    public ClassNameMatcher(StringMatch matchTarget, List<MethodDescriptor> descriptors) {
        this(matchTarget);
        addCondition(MethodSignatureMatcherFactory.forMethods(descriptors));
    }

}
