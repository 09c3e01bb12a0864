/*
 * Matches a running method invocation against one shared, static list of exit-call rules. setRules
 * replaces the list for all callers. findMatchingRule returns the first rule that fits, using the
 * runtime class of the invoked object when there is one and only the reported class name
 * otherwise. For an instance, the rule's match type selects exact name, implemented interface,
 * superclass or annotation, and the method name must always be equal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ExitCallRuleMatcher {
    private static final Logger logger;
    /**
     * Stays null until setRules is called, and findMatchingRule returns null while it is null.
     */
    private static List<ExitCallRule> rules = null;
    private static final String[] strings = {decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list are seen by
     * findMatchingRule.
     */
    public static void setRules(List<ExitCallRule> rules) {
        ExitCallRuleMatcher.rules = rules;
    }

    /**
     * Rules are tried in list order and the first match wins. When flowCounter is non-zero, only
     * the first rule is examined. The method returns null when nothing matches.
     */
    public static ExitCallRule findMatchingRule(MethodExecutionEnvironment env) {
        int flag = ExitCallRule.flowCounter;
        if(rules == null){
            return null;
        }
        for (ExitCallRule rule : rules) {
            // With an instance, its runtime class is tested, so a subclass can satisfy interface,
            // superclass or annotation rules.
            if (env.getInvokedObject() != null) {
                if (matchesMethod(env.getInvokedObject().getClass(), env.getMethodName(), rule)) {
                    return rule;
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[0] + env.getClassName() + strings[1] + env.getMethodName() + "");
                }
                // With no instance, only exact class-name and method-name equality counts,
                // whatever the rule's match type is.
                if (matchesNames(env.getClassName(), env.getMethodName(), rule)) {
                    return rule;
                }
            }
            if (flag != 0) {
                break;
            }
        }
        return null;
    }

    public static boolean matchesMethod(Class c, String methodName, ExitCallRule rule) {
        if (matchesType(c, rule) && rule.getMethodName().equals(methodName)) {
            return true;
        }
        return false;
    }


    private static boolean matchesType(Class c, ExitCallRule rule) {
        // Case 1 is exact class name, 2 is an implemented interface, 3 is a superclass, and 4 is
        // an annotation, each tested by name. Any other mapped value yields false.
        switch (RuleTypeSwitchMap.ordinalMap[rule.getMatchType().ordinal()]) {
            case 1:
                if (rule.getClassName().equals(c.getName())) {
                    return true;
                }
                break;
            case 2:
                if (ReflectionHelper.implementsInterfaceNamed(c, rule.getClassName())) {
                    return true;
                }
                break;
            case 3:
                if (ReflectionHelper.hasSuperclassNamed(c, rule.getClassName())) {
                    return true;
                }
                break;
            case 4:
                if (ReflectionHelper.hasAnnotationNamed(c, rule.getClassName())) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }


    private static boolean matchesNames(String className, String methodName, ExitCallRule rule) {
        if (rule.getClassName().equals(className) && rule.getMethodName().equals(methodName)) {
            return true;
        }
        return false;
    }

    /**
     * A one-character input is XORed with 0x49 before decode.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x49;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * result.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
