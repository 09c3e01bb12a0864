/*
 * Decides whether one intercepted call satisfies an EJB match rule. matches first requires an
 * invoked object, then matchInvocation picks the class and method name to test, and matchClass
 * runs six criterion checks in a fixed order: EJB type, EJB name, class name, business interface,
 * extended class and method name. Each check either passes because its criterion is absent, vetoes
 * the whole match by returning false, or records a hit in a shared AtomicReference flag. The final
 * answer is that flag, so at least one configured criterion must hit. Several switch cases and
 * loops behave differently depending on whether AgentCounters.mode is zero, and all log text and
 * annotation names come from a positional string table built at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.LazyClassInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb.EJBMatchRule;
import com.fenvetra.ee.util.string.StringHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 *
 *         This class evaluates a single match rule for the EJB backend to determine if a correlation instance matches
 *         the criteria of the ejb type specified in the rule.
 */
public class EjbMatchRuleEvaluator implements TransactionMatcher {

    private static final Logger logger = Logger
            .getLogger(decodeXorChars(toXorChars("")));

    /**
     * Entries are referenced only by position throughout the class, and each is built once at
     * class load by passing a literal through toXorChars and then decodeXorChars. Reordering or
     * removing entries changes which text every index refers to, including the annotation and
     * supertype names that the type, name and marker checks depend on.
     */
    private static final String[] encodedStrings = {
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")) };

    /**
     * Holds the annotation names that matchEjbName uses to find an EJB's declared name attribute.
     * They are the same table entries, 34 to 37, that matchDeclaredEjbType tests for the SESSION,
     * ENTITY and MESSAGE types.
     */
    public static final Set<String> ejbMarkerNames;

    static {
        // This block must stay below the encodedStrings declaration because it reads entries of
        // that table, and static initializers run in textual order.
        ejbMarkerNames = new HashSet<String>(4);
        ejbMarkerNames.add(encodedStrings[34]);
        ejbMarkerNames.add(encodedStrings[35]);
        ejbMarkerNames.add(encodedStrings[37]);
        ejbMarkerNames.add(encodedStrings[36]);
    }

    /**
     * @see TransactionMatcher#matches(TransactionContext3, IMatchPointRule, String, boolean)
     */
    public boolean matches(TransactionContext3 ctx, IMatchPointRule rule, String exitPointName, boolean bCorrelate) {
        // ctx must be an InvocationBuilder and rule an EJBMatchRule. Other types throw
        // ClassCastException here or at the cast below, and both casts sit outside any catch, so
        // the exception reaches the caller.
        InvocationBuilder ib = (InvocationBuilder) ctx;
        // Without an invoked object the call is rejected before any rule criterion is looked at.
        // This happens even if a resolved class could be available through LazyClassInfo.
        if (ib.getInvocationContext().getInvokedObject() == null) {
            logger.debug(encodedStrings[10] + ib.getInvocationContext().getMethodName() + encodedStrings[11]
                + ib.getInvocationContext().getClassName() + "");
            return false;
        }

        return matchInvocation((EJBMatchRule) rule, ib, bCorrelate);

    }

    /**
     * Do a match on the invocation information
     *
     * @param ejbMatchRule the rule to match against
     * @param ib an invocation building
     * @param bCorrelate true to match the class name exactly, false to match it along the class hierarchy
     * @return true if match or correlation is successful
     */
    private boolean matchInvocation(EJBMatchRule ejbMatchRule, InvocationBuilder ib, boolean bCorrelate) {
        try {
            Object invokedObject = ib.getInvocationContext().getInvokedObject();
            String methodName = ib.getInvocationContext().getMethodName();

            Class invokeClass;
            // The resolved class and method name are used only as a pair. A resolved class with an
            // empty resolved method name falls back to the runtime class of the invoked object and
            // the context's method name.
            if (ib instanceof LazyClassInfo && ((LazyClassInfo) ib).getResolvedClass() != null
                    && !StringHelper.isEmpty(((LazyClassInfo) ib).getResolvedMethodName())) {
                invokeClass = ((LazyClassInfo) ib).getResolvedClass();
                methodName = ((LazyClassInfo) ib).getResolvedMethodName();
            } else {
                invokeClass = invokedObject.getClass();
            }
            return matchClass(ejbMatchRule, invokeClass, methodName, bCorrelate);
        }
        catch (Exception ex) {
            // Any failure while picking the class, such as a null invocation context, becomes a
            // non-match instead of propagating to the caller.
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[23], ex);
            }
            return false;
        }
    }

    /**
     * Match the class deductions for the rule
     */
    public boolean matchClass(EJBMatchRule ejbRule, Class invokeClass, String methodName, boolean bCorrelate) {
        // Match must produce at least one positive match.
        AtomicReference<Boolean> weHaveAMatch = new AtomicReference<Boolean>(false);
        if (logger.isTraceEnabled()) {
            logger.trace(encodedStrings[29] + invokeClass);
        }
        try {
            // The steps run in this order and stop at the first veto, where a veto means a
            // configured criterion did not hold. Example: a rule with only an EJB name pattern,
            // tested against a class whose annotation name fits it. The type step passes because
            // no type is set, the name step sets the flag, and the other four steps pass, so the
            // result is true.
            if (!matchEjbType(ejbRule, invokeClass, methodName, weHaveAMatch)) {
                return false;
            }

            if (!matchEjbName(ejbRule, invokeClass, methodName, weHaveAMatch)) {
                return false;
            }

            if (!matchClassName(ejbRule, invokeClass, methodName, weHaveAMatch, bCorrelate)) {
                return false;
            }

            if (!matchBusinessInterface(ejbRule, invokeClass, methodName, weHaveAMatch)) {
                return false;
            }

            if (!matchExtendedClass(ejbRule, invokeClass, methodName, weHaveAMatch)) {
                return false;
            }

            if (!matchMethodName(ejbRule, invokeClass, methodName, weHaveAMatch)) {
                return false;
            }

        }
        catch (Exception eex) {
            // Exceptions from any step count as a non-match. matchEjbType has already turned its
            // own exceptions into false before they reach this handler.
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[27] + invokeClass.getName());
            }
            return false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[28] + invokeClass.getName());
        }
        // A rule whose criteria are all null passes all six steps without setting the flag, so it
        // matches nothing.
        return weHaveAMatch.get();
    }

    /**
     * Look for match in ejb type hints
     *
     * @param ejbRule the EJB match rule
     * @param invokeClass the class to test
     * @param methodName the method name invoked (if known)
     * @param weHaveAMatch reference to store that we obtained a match
     */
    private boolean matchEjbType(EJBMatchRule ejbRule, Class invokeClass, String methodName,
                                 AtomicReference<Boolean> weHaveAMatch) {
        try {
            if (logger.isTraceEnabled()) {
                logger.trace(encodedStrings[38]);
            }

            // Annotation-based detection is tried first. The supertype check below runs only when
            // this one returns false.
            if (matchDeclaredEjbType(ejbRule, invokeClass, methodName, weHaveAMatch)) {
                return true;
            }

            if (matchInheritedEjbType(ejbRule, invokeClass, methodName, weHaveAMatch)) {
                return true;
            }

            return false;
        }
        catch (Exception e) {
            // Any exception during either check counts as a type mismatch and vetoes the rule in
            // matchClass.
            return false;
        }
    }

    /**
     * Match declared ejb types
     *
     * @param ejbRule rule to use
     * @param invokeClass class to match on
     * @param methodName method name
     * @param weHaveAMatch reference to store result
     */
    private boolean matchDeclaredEjbType(EJBMatchRule ejbRule, Class invokeClass, String methodName,
                                         AtomicReference<Boolean> weHaveAMatch) {
        // i is read once per call, and whether a hit in the switch below leads to true depends on
        // it being zero.
        int i = AgentCounters.mode;
        // A rule without an EJB type returns true here. That makes matchEjbType succeed without
        // consulting supertypes and without setting the flag.
        if (ejbRule.getEjbType() != null) {
            // Specific match
            switch (ejbRule.getEjbType()) {
                case SESSION:
                    // Entries 34 and 35 are both accepted as SESSION markers. Entry 37 marks
                    // ENTITY and entry 36 marks MESSAGE, matching the contents of ejbMarkerNames.
                    if (ReflectionHelper.hasAnnotation(invokeClass, encodedStrings[34])
                        || ReflectionHelper.hasAnnotation(invokeClass, encodedStrings[35])) {
                        if (logger.isDebugEnabled()) {
                            logger
                                .debug(invokeClass.getName()
                                       + encodedStrings[12]);
                        }
                        weHaveAMatch.set(true);
                        // A hit leaves the switch only when AgentCounters.mode is zero, which
                        // leads to the true result below. With any other mode, or whenever the
                        // annotation is missing, the case returns false and matchEjbType goes on
                        // to matchInheritedEjbType; a hit under a nonzero mode still leaves the
                        // flag set.
                        if (0 == i) {
                            break;
                        }
                    }
                    return false;
                case ENTITY:
                    if (ReflectionHelper.hasAnnotation(invokeClass, encodedStrings[37])) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(invokeClass.getName() + encodedStrings[18]);
                        }
                        weHaveAMatch.set(true);
                        if (0 == i) {
                            break;
                        }
                    }
                    return false;
                case MESSAGE:
                    if (ReflectionHelper.hasAnnotation(invokeClass, encodedStrings[36])) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(invokeClass.getName() + encodedStrings[15]);
                        }
                        weHaveAMatch.set(true);
                        if (0 == i) {
                            break;
                        }
                    }
                    return false;
            }

            // The flag is still unset here only when the rule's type is none of the three cases,
            // because this is the first step to touch the flag. Such a type is rejected by this
            // method.
            if (!weHaveAMatch.get()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(invokeClass.getName()
                                 + encodedStrings[33]);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Match inherited ejb types
     *
     * @param ejbRule rule to use
     * @param invokeClass class to match on
     * @param methodName method name
     * @param weHaveAMatch reference to store result
     */
    private boolean matchInheritedEjbType(EJBMatchRule ejbRule, Class invokeClass, String methodName,
                                          AtomicReference<Boolean> weHaveAMatch) {
        // Follows the same pattern as matchDeclaredEjbType, but tests the supertypes named by
        // entries 17, 13 and 16 through ReflectionHelper.isSubtypeOf. A hit likewise returns true
        // only when AgentCounters.mode is zero.
        int i = AgentCounters.mode;
        if (logger.isDebugEnabled()) {
            logger.debug(invokeClass.getName() + encodedStrings[14]);
        }

        // Unlike the declared check, there is no flag test after this switch. A type outside the
        // three cases falls through and returns true, so the type step passes for it without a
        // hit.
        if (ejbRule.getEjbType() != null) {
            // Specific match
            switch (ejbRule.getEjbType()) {
                case SESSION:
                    if (ReflectionHelper.isSubtypeOf(invokeClass, encodedStrings[17])) {
                        if (logger.isDebugEnabled()) {
                            logger
                                .debug(invokeClass.getName()
                                       + encodedStrings[12]);
                        }
                        weHaveAMatch.set(true);
                        if (0 == i) {
                            break;
                        }
                    }
                    return false;
                case ENTITY:
                    if (ReflectionHelper.isSubtypeOf(invokeClass, encodedStrings[13])) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(invokeClass.getName() + encodedStrings[18]);
                        }
                        weHaveAMatch.set(true);
                        if (0 == i) {
                            break;
                        }
                    }
                    return false;
                case MESSAGE:
                    if (ReflectionHelper.isSubtypeOf(invokeClass, encodedStrings[16])) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(invokeClass.getName() + encodedStrings[15]);
                        }
                        weHaveAMatch.set(true);
                        if (0 == i) {
                            break;
                        }
                    }
                    return false;
            }
        }
        return true;
    }

    /**
     * Match an ejb name
     *
     * @param ejbRule rule to use
     * @param invokeClass class to match on
     * @param methodName method name
     * @param weHaveAMatch reference to store result
     */
    private boolean matchEjbName(EJBMatchRule ejbRule, Class invokeClass, String methodName,
                                 AtomicReference<Boolean> weHaveAMatch) {
        // When the rule has no EJB name pattern this step passes without touching the flag.
        if (ejbRule.getEjbName() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[4]
                             + ejbRule.getEjbName().getMatchPattern()
                             + encodedStrings[9]);
            }
            java.lang.String ejbNameToMatch = null;
            try {
                // The name is read from attribute entry 5 of whichever ejbMarkerNames annotation
                // the class carries. A ReflectionException2 while reading it vetoes the rule.
                ejbNameToMatch = (String) ReflectionHelper.getAnnotationAttribute(invokeClass, ejbMarkerNames,
                                                                                           encodedStrings[5]);

            }
            catch (ReflectionException2 e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[8] + e.getMessage(), e);
                }
                return false;
            }

            // Without a declared name, the simple class name is matched instead. For example, a
            // class pkg.OrderBean whose annotation gives no name is matched as "OrderBean".
            if (StringHelper.isEmpty(ejbNameToMatch)) {
                ejbNameToMatch = invokeClass.getSimpleName();
            }
            // A miss here rejects the whole rule even if the type step has already set the flag.
            if (!ejbRule.getEjbName().matchString(ejbNameToMatch)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[7] + ejbNameToMatch);
                }
                return false;
            }
            weHaveAMatch.set(true);
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[6] + ejbNameToMatch);
            }
        }
        return true;
    }

    /**
     * Match an ejb class name
     *
     * @param ejbRule rule to use
     * @param invokeClass class to match on
     * @param methodName method name
     * @param weHaveAMatch reference to store result
     */
    private boolean matchClassName(EJBMatchRule ejbRule, Class invokeClass, String methodName,
                                   AtomicReference<Boolean> weHaveAMatch, boolean bCorrelate) {
        // bCorrelate selects an exact test of the class's own name. Otherwise superclasses are
        // tried as well through matchClassHierarchy.
        if (ejbRule.getClassName() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[19]
                             + ejbRule.getClassName().getMatchPattern() + encodedStrings[20]
                             + invokeClass.getName());
            }
            if (bCorrelate) {
                if (!ejbRule.getClassName().matchString(invokeClass.getName())) {
                    if (logger.isDebugEnabled()) {
                        logger
                            .debug(encodedStrings[22]
                                   + ejbRule.getClassName().getMatchPattern()
                                   + encodedStrings[20] + invokeClass.getName());
                    }
                    return false;
                }
                weHaveAMatch.set(true);
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[21] + invokeClass.getName());
                }
                // The correlation branch returns directly, so the hierarchy walk below is never
                // reached when bCorrelate is true.
                return true;
            }

            if (!matchClassHierarchy(ejbRule, invokeClass)) {
                if (logger.isDebugEnabled()) {
                    logger
                        .debug(encodedStrings[22]
                               + ejbRule.getClassName().getMatchPattern()
                               + encodedStrings[20] + invokeClass.getName());
                }
                return false;
            }
            weHaveAMatch.set(true);
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[21] + invokeClass.getName());
            }
        }
        return true;
    }

    /**
     * Utility method - walks the class hierarchy and looks for a match
     */
    private boolean matchClassHierarchy(EJBMatchRule ejbRule, Class invokeClass) {
        int i = AgentCounters.mode;
        // Walks from the class through each superclass up to the root, so a pattern naming a base
        // class also matches its subclasses. Implemented interfaces are never visited, because
        // getSuperclass does not return them. For an interface, getSuperclass returns null after
        // the first test.
        for (Class currentClass = invokeClass; currentClass != null; currentClass = currentClass.getSuperclass()) {
            if (ejbRule.getClassName().matchString(currentClass.getName())) {
                return true;
            }
            // With AgentCounters.mode nonzero, only invokeClass itself is tested and no superclass
            // is reached.
            if (0 != i) {
                break;
            }

        }
        return false;
    }

    /**
     * Match on the business interfaces
     *
     * @param ejbRule rule to use
     * @param invokeClass class to match on
     * @param methodName method name
     * @param weHaveAMatch reference to store result
     */
    private boolean matchBusinessInterface(EJBMatchRule ejbRule, Class invokeClass, String methodName,
                                           AtomicReference<Boolean> weHaveAMatch) {
        // The check passes when either ReflectionHelper test accepts the business interface
        // pattern. Only both tests failing vetoes the rule.
        if (ejbRule.getBusinessIntf() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[24] + ejbRule.getBusinessIntf());
            }
            if (!(ReflectionHelper.implementsMatchingInterface(invokeClass, ejbRule.getBusinessIntf())
                || ReflectionHelper.declaresMatchingBusinessInterface(invokeClass, ejbRule.getBusinessIntf()))) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[25]
                                 + ejbRule.getBusinessIntf() + ""
                                 + invokeClass.getName());
                }
                return false;
            }
            weHaveAMatch.set(true);
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[26]
                             + ejbRule.getBusinessIntf().getMatchPattern() + ""
                             + invokeClass.getName());
            }
        }
        return true;
    }

    /**
     * Match on extended class
     *
     * @param ejbRule rule to use
     * @param invokeClass class to match on
     * @param methodName method name
     * @param weHaveAMatch reference to store result
     */
    private boolean matchExtendedClass(EJBMatchRule ejbRule, Class invokeClass, String methodName,
                                       AtomicReference<Boolean> weHaveAMatch) {
        // Passes when no extended-class pattern is set. Otherwise
        // ReflectionHelper.extendsMatchingClass decides, and a miss vetoes the rule.
        if (ejbRule.getExtendsFromClass() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[2] + ejbRule.getExtendsFromClass());
            }
            if (!ReflectionHelper.extendsMatchingClass(invokeClass, ejbRule.getExtendsFromClass())) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[1]
                                 + ejbRule.getExtendsFromClass() + encodedStrings[0]
                                 + invokeClass.getName());
                }
                return false;
            }
            weHaveAMatch.set(true);
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[3]
                             + ejbRule.getExtendsFromClass().getMatchPattern());
            }
        }
        return true;
    }

    /**
     * Match on method name
     *
     * @param ejbRule rule to use
     * @param invokeClass class to match on
     * @param methodName method name
     * @param weHaveAMatch reference to store result
     */
    private boolean matchMethodName(EJBMatchRule ejbRule, Class invokeClass, String methodName,
                                    AtomicReference<Boolean> weHaveAMatch) {
        int i = AgentCounters.mode;
        // The method name is tested against each configured pattern in list order, and the first
        // hit passes and sets the flag. A non-null but empty pattern list runs no iterations and
        // vetoes the rule. methodName is whichever name matchInvocation chose, either resolved or
        // from the invocation context.
        if (ejbRule.getMethodMatchData() != null) {
            for (StringMatch methodMatcher : ejbRule.getMethodMatchData()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[30]
                                 + invokeClass.getName() + encodedStrings[32]
                                 + methodName);
                }
                if (methodMatcher.matchString(methodName)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(encodedStrings[31]
                                     + invokeClass.getName() + encodedStrings[32]
                                     + methodName);
                    }
                    weHaveAMatch.set(true);
                    return true;
                }
                // With AgentCounters.mode nonzero, only the first pattern is tried, so a hit on
                // any later pattern never counts.
                if (0 != i) {
                    break;
                }
            }

            return false;
        }
        // A rule with no method patterns leaves the method name unconstrained.
        return true;
    }

    private static char[] toXorChars(String str) {
        // Returns the characters of str. Only a one-character string has its single character
        // XORed with '%' before being returned.
        char[] toObfuscate = str.toCharArray();
        if (toObfuscate.length == 1) {
            toObfuscate[0] = (char) (toObfuscate[0] ^ '%');
        }
        return toObfuscate;
    }

    private static String decodeXorChars(char[] toDeobfuscate) {
        char[] chars = toDeobfuscate;
        // Each character is XORed in place with a key chosen by its position modulo 5 from a fixed
        // cycle of five values, so the array passed in is itself changed. The result is interned,
        // making equal strings share one instance.
        for (int p = 0, len = chars.length; p < len; p++) {
            chars[p] = (char) (chars[p] ^ ((p % 5 == 0 ? 9
                    : p % 5 == 1 ? 20 : p % 5 == 2 ? '^' : p % 5 == 3 ? 27 : '%')));
        }
        return new String(chars).intern();
    }
}
