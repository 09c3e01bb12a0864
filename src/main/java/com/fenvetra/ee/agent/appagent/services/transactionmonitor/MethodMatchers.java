/*
 * Decides whether an intercepted call satisfies a ClassMatchRule2. A call on an instance is
 * matched against the runtime class of the invoked object using the rule's match type. A call with
 * no invoked object is treated as static and matched by exact class name. Both paths then require
 * an equal method name and compare the argument values against the rule's parameter matchers.
 * Debug messages use label strings decoded during class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMatchRule2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MethodMatchers {
    private final static Logger LOG = Logger.getLogger(decodeString(toCharArray("")));

    public static boolean matches(MethodExecutionEnvironment methodEnv, ClassMatchRule2 classMatchRule2) {
        // The instance path uses the object's actual runtime class, so a subclass instance can
        // satisfy an inheritance or interface rule. The static path has only the declared class
        // name.
        if (methodEnv.getInvokedObject() != null) {
            return matchesMethod(methodEnv.getInvokedObject().getClass(), methodEnv.getMethodName(), methodEnv.getParamValues(), classMatchRule2);
        } else { // must be a static method
            LOG.debug(strings[3]+methodEnv.getClassName()+strings[2]+ methodEnv.getMethodName() + "");
            return matchesNames(methodEnv.getClassName(), methodEnv.getMethodName(), methodEnv.getParamValues(), classMatchRule2);
        }
    }

    public static boolean matchesMethod(Class clazz, String methodName, Object[] paramValues, ClassMatchRule2 matchRule) {
        // The type check runs first, and its debug log fires before the method name is compared.
        if (matchesType(clazz, matchRule) &&
            matchRule.getMethodName().equals(methodName)) {
            return matchesParams(paramValues, matchRule);
        }
        return false;
    }

    /**
     * Argument i is compared with matcher i by calling the matcher's equals on the argument value.
     * With zero arguments the result is true. Extra matchers are ignored. A matcher list shorter
     * than the argument array throws IndexOutOfBoundsException, and a null argument array throws
     * NullPointerException.
     */
    private static boolean matchesParams(Object[] paramValues, ClassMatchRule2 matchRule) {
        boolean skipLoops = FlowFlags.skipLoops;
        // when skipLoops is set, only the first parameter is compared
        for (int i = 0; i < paramValues.length; i = skipLoops ? paramValues.length : i+1) {
            if (!matchRule.getParamMatchers().get(i).equals(paramValues[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesType(Class clazz, ClassMatchRule2 classMatchRule2) {
        if (LOG.isDebugEnabled()) LOG.debug(strings[1]+clazz.getName()+strings[0] + classMatchRule2.getMatchType()+ "");
        // A match type not listed here returns false. A null match type would already throw at the
        // debug line above when debug logging is on, and at this switch otherwise.
        switch (classMatchRule2.getMatchType()) {
            case MATCHES_CLASS:
                return (classMatchRule2.getClassName().equals(clazz.getName()));
            case INHERITS_FROM_CLASS:
                return (ReflectionHelper.isSubclassOfNamed(clazz, classMatchRule2.getClassName()));
            case IMPLEMENTS_INTERFACE:
                return (ReflectionHelper.implementsInterfaceNamed(clazz, classMatchRule2.getClassName()));
            case HAS_CLASS_ANNOTATION:
                return (ReflectionHelper.hasAnnotationNamed(clazz, classMatchRule2.getClassName()));
        }
        return false;
    }

    /**
     * Matches by class name without an invocation instance, as for static methods.
     */
    private static boolean matchesNames(String className, String methodName, Object[] paramVals, ClassMatchRule2 classMatchRule2) {
        // Only an exact class-name match is accepted here. There is no inheritance, interface or
        // annotation matching without an instance.
        if (classMatchRule2.getClassName().equals(className) && classMatchRule2.getMethodName().equals(methodName)) {
            return matchesParams(paramVals, classMatchRule2);
        }
        return false;
    }

    private final static String[] strings = new String[] {decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray(""))};

    /**
     * Only a one-character input has its character XORed here. Longer inputs reach decodeString
     * unchanged.
     */
    private static char[] toCharArray(final String str) {
        final char[] chars = str.toCharArray();
        if (chars.length == 1) { // short strings get an extra XOR on the first character
            chars[0] = (char) ((int) chars[0] ^ 0x7f);
        }
        return chars;
    }

    /**
     * Each character is XORed with a key chosen by its index modulo 5. The array is overwritten in
     * place, and the result is interned.
     */
    private static String decodeString(final char[] chars) {
        final int lenValueToDecode = chars.length;
        char[] valueToDecode = chars;
        for (int index = 0; index < lenValueToDecode; index++) {
            final char c = valueToDecode[index];
            int key;
            switch (index % 5) {
                case 0: key = 68; break;
                case 1: key = 36; break;
                case 2: key = 58; break;
                case 3: key = 53; break;
                default: key = 127; break;
            }
            valueToDecode[index] = (char) (c ^ key);
        }
        return new String(valueToDecode).intern();
    }

}
