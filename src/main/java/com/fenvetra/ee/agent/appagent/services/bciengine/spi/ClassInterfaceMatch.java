/*
 * Builds an interceptor rule from a type name or from a StringMatch. Each base constructor sets
 * the scope filter, adds a condition on the slash-separated form of the name, installs the shared
 * AlwaysMatcher and adds a NonSyntheticMethod condition. The other constructors call one of those
 * first and then add a condition on flags, method signatures, method name or an interface set, or
 * set a BaseMatcher filter. Conditions accumulate through addCondition in the order the
 * constructor chain runs.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.List;
import java.util.Set;

public class ClassInterfaceMatch extends InterceptorMatcher {

    private static final ClassFilter defaultCondition = new CallbackInterceptor();
    /**
     * One AlwaysMatcher instance shared as the matcher of every rule built here.
     */
    private static final TransactionMatcher defaultFilter = new AlwaysMatcher();

    /**
     * name must be non-null, since name.replace below would throw NullPointerException otherwise.
     */
    public ClassInterfaceMatch(String name) {
        setClassName(name);
        ContainsMatchFilter filter = new ContainsMatchFilter(new StringMatch(StringMatchType.EQUALS, name));
        setScope(filter);

        // The condition gets the slash form, so a.b.C becomes a/b/C, while the scope filter keeps
        // the dotted name in an EQUALS match.
        PathMatcher cond = new PathMatcher(name.replace(".", "/"));
        addCondition(cond);

        // The match type is default.
        setMatcher(defaultFilter);
        addCondition(new NonSyntheticMethod());
    }

    public ClassInterfaceMatch(String name, StringMatch matchTarget) {
        this(name);
        MatchFlags flags = new MatchFlags(matchTarget);
        addCondition(flags);
    }

    public ClassInterfaceMatch(String name, MethodDescriptor descriptor) {
        this(name);
        addCondition(MethodSignatureMatcherFactory.forMethod(descriptor));
    }

    public ClassInterfaceMatch(String name, List<MethodDescriptor> descriptors) {
        this(name);
        addCondition(MethodSignatureMatcherFactory.forMethods(descriptors));
    }
    
    public ClassInterfaceMatch(String name, BaseMatcher filter) {
        this(name);
        setFilter(filter);
    }

    /**
     * matchTarget and its pattern must be non-null, since the pattern is read and rewritten below.
     */
    public ClassInterfaceMatch(StringMatch matchTarget) {
        ContainsMatchFilter filter = new ContainsMatchFilter(matchTarget);
        setScope(filter);
        // Only the pattern is rewritten and the match type is kept, so EQUALS on a.b.C becomes
        // EQUALS on a/b/C.
        StringMatch forwardSlashMatcher = new StringMatch(matchTarget.getMatchType(), matchTarget.getMatchPattern().replace(".", "/"));
        SupertypeNameCondition cond = new SupertypeNameCondition(forwardSlashMatcher);
        addCondition(cond);

        // The match type is default.
        setMatcher(defaultFilter);
        addCondition(new NonSyntheticMethod());
    }

    public ClassInterfaceMatch(StringMatch matchTarget, StringMatch methodMatcher) {
        this(matchTarget);
        addCondition(StringMatchFactory.forMethodName(methodMatcher));
    }
    
    public ClassInterfaceMatch(StringMatch matchTarget, MethodDescriptor descriptor) {
        this(matchTarget);
        addCondition(MethodSignatureMatcherFactory.forMethod(descriptor));
    }

    public ClassInterfaceMatch(StringMatch matchTarget, List<MethodDescriptor> descriptors) {
        this(matchTarget);
        addCondition(MethodSignatureMatcherFactory.forMethods(descriptors));
    }
    
    public ClassInterfaceMatch(String name, String[] interfaces) {
        this(name);
        // The interface names are collected into a set that the added SetMatcher condition checks
        // against.
        Set interfaceSet = CollectionUtil.asSet((Object [])interfaces);
        SetMatcher setMatcher = new SetMatcher(interfaceSet);
        addCondition(setMatcher);
        
    }
}
