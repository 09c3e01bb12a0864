/*
 * Turns a POJO match definition (match type, class name, method name, parameter types) into a
 * TransformRule. MATCHES_CLASS becomes a MethodMatcher, HAS_CLASS_ANNOTATION a
 * ClassAnnotationMatch, IMPLEMENTS_INTERFACE a ClassInterfaceMatch and INHERITS_FROM_CLASS a
 * ClassHierarchyMatch. The overloaded create, createRule, createTransformRule,
 * createMatcherWithLogger and fromDefinition entry points all funnel into createMatcher, except
 * the descriptor-list overload, which uses createMatcherFromList. Separate helpers resolve
 * interceptor classes, first through the interceptor registries and then through plain class
 * loading. Log and exception messages come from a static table built at class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMethodRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassAnnotationMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.List;

public class InterceptorFactory {
    public static TransformRule createMatcher(POJOMatchType matchType, String className, String methodName, List<String> parameters, boolean noArgs, String recursiveMatchWithinClass, Logger logger) {
        // BciFlags.flag is read once, so every branch in this call sees the same value.
        int lvl = BciFlags.flag;

        TransformRule matcher;
        switch(matchType)
        {
            case MATCHES_CLASS:
                // With no parameter types, and the flag at zero, the method name is matched by
                // exact string equality and noArgs is passed on. Example: MATCHES_CLASS,
                // parameters null, noArgs true gives MethodMatcher(className, EQUALS methodName,
                // true). With parameters ["int"], the result is MethodMatcher(className,
                // MethodDescriptor(methodName, ["int"])).
                if (parameters == null || parameters.isEmpty()) {
                    matcher = new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS,
                            methodName), noArgs);
                    if (lvl != 0) matcher = new MethodMatcher(className, createMatchList(methodName, parameters, recursiveMatchWithinClass));
                } else {
                     matcher = new MethodMatcher(className, createMatchList(methodName, parameters, recursiveMatchWithinClass));
                }
                // Returns at once when debug logging is off. With debug on, it returns after the
                // log line only while the flag is zero.
                if (!logger.isDebugEnabled()) return matcher;
                logger.debug(strings[4] + className + strings[3] + methodName + "");
                if (lvl == 0) return matcher;
                // otherwise falls through

            case HAS_CLASS_ANNOTATION:
                // Unlike MATCHES_CLASS, this branch and the two below never receive noArgs. A
                // missing parameter list therefore gives only an exact method-name match.
                if (parameters == null || parameters.isEmpty()) {
                    matcher = new ClassAnnotationMatch(className, new StringMatch(StringMatchType.EQUALS, methodName));
                    if (lvl != 0) matcher = new ClassAnnotationMatch(className, createMatchList(methodName, parameters, recursiveMatchWithinClass));
                } else {
                    matcher = new ClassAnnotationMatch(className, createMatchList(methodName, parameters, recursiveMatchWithinClass));
                }
                if (!logger.isDebugEnabled()) return matcher;
                logger.debug(strings[2] + className + strings[3] + methodName + "");
                if (lvl == 0) return matcher;
                // otherwise falls through

            case IMPLEMENTS_INTERFACE:
                if (parameters == null || parameters.isEmpty()) {
                    matcher = new ClassInterfaceMatch(className, new StringMatch(StringMatchType.EQUALS, methodName));
                    if (lvl != 0) matcher = new ClassInterfaceMatch(className, createMatchList(methodName, parameters, recursiveMatchWithinClass));
                } else {
                    matcher = new ClassInterfaceMatch(className, createMatchList(methodName, parameters, recursiveMatchWithinClass));
                }
                if (!logger.isDebugEnabled()) return matcher;
                logger.debug(strings[0] + className + strings[3] + methodName + "");
                if (lvl == 0) return matcher;
                // otherwise falls through

            case INHERITS_FROM_CLASS:
                if (parameters == null || parameters.isEmpty()) {
                    matcher = new ClassHierarchyMatch(className, new StringMatch(StringMatchType.EQUALS, methodName));
                    if (lvl != 0) matcher = new ClassHierarchyMatch(className, createMatchList(methodName, parameters, recursiveMatchWithinClass));
                } else {
                    matcher = new ClassHierarchyMatch(className, createMatchList(methodName, parameters, recursiveMatchWithinClass));
                }
                if (!logger.isDebugEnabled()) return matcher;
                logger.debug(strings[5] + className + strings[3] + methodName + "");
                if (lvl == 0) return matcher;
                // otherwise falls through

            default:
                // Any match type other than the four handled above is rejected, and the exception
                // message includes the offending value.
                throw new IllegalArgumentException(strings[1] + matchType);
        }
    }

    /**
     * Takes ready-made method descriptors, so no flag check, string match or logging takes place.
     */
    public static TransformRule create(POJOMatchType matchType, String className,
                                       List<MethodDescriptor> methodDescriptors) {
        return createMatcherFromList(matchType, className, methodDescriptors);
    }

    /**
     * Behaves like createMatcher with no parameters and noArgs false.
     */
    public static TransformRule create(POJOMatchType matchType, String className, String methodName, Logger logger) {
        return createMatcherWithLogger(matchType, className, methodName, logger);
    }

    public static TransformRule createRule(POJOMatchType matchType, String className, String methodName,
                                           List<String> parameters, boolean noArgs, String recursiveMatchWithinClass,
                                           Logger logger) {
        return createMatcher(matchType, className, methodName, parameters, noArgs, recursiveMatchWithinClass, logger);
    }

    public static TransformRule createTransformRule(POJOMatchType matchType, String className, String methodName,
                                                    List<String> parameters, boolean noArgs,
                                                    String recursiveMatchWithinClass, Logger logger) {
        return createMatcher(matchType, className, methodName, parameters, noArgs, recursiveMatchWithinClass, logger);
    }

    /**
     * interceptorName and settings do not affect the result. The rule depends only on match type,
     * class, method and parameters, with noArgs false.
     */
    public static TransformRule createTransformRule(POJOMatchType matchType, String className, String methodName,
                                                    List<String> parameters, String interceptorName,
                                                    ClassMethodRegistry settings, Logger logger) {
        return createMatcher(matchType, className, methodName, parameters, false, null, logger);
    }

    /**
     * Passing false to Class.forName loads the class without running its static initializers. It
     * uses this factory's own class loader. Callers must check for null, which covers both a
     * missing class and a linkage failure.
     */
    public static Class loadClass(String className) {
        try {
            return Class.forName(className, false, InterceptorFactory.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    public static Class loadInterceptorClass(String className) {
        Class interceptorClass = findInterceptorClass(className);
        // A class known to the interceptor registries takes precedence over one found by ordinary
        // loading.
        return interceptorClass != null ? interceptorClass : loadClass(className);
    }

    public static Class<? extends AMethodInterceptor> findInterceptorClass(String className)
    {
        // The kernel registry is asked first. FastInterceptorClassRegistryBoot is consulted only
        // when the kernel registry has no entry for the name.
        Class fastClass = InterceptorClassRegistry.getInterceptorClass(className);
        if (fastClass == null)
        {
            fastClass = FastInterceptorClassRegistryBoot.getFastClass(className);
        }

        if (fastClass == null)
        {
            return null;
        }

        return fastClass;
    }

    /**
     * recursiveMatchWithinClass plays no part in the result. The descriptor holds only the name
     * and the parameter list, which may be null.
     */
    private static MethodDescriptor createMatchList(String methodName, List<String> parameters, String recursiveMatchWithinClass)
    {
        return new MethodDescriptor(methodName, parameters);
    }

    public static TransformRule createMatcherWithLogger(POJOMatchType matchType, String className, String methodName, Logger logger)
    {
        return createMatcher(matchType, className, methodName, null, false, null, logger);
    }

    /**
     * Maps the four match types to the same rule classes as createMatcher, but each rule takes the
     * whole descriptor list. This lets one rule cover several methods of the class.
     */
    public static TransformRule createMatcherFromList(POJOMatchType matchType, String className, List<MethodDescriptor> methodDescriptors) {

        TransformRule matcher;
        switch(matchType)
        {
            case MATCHES_CLASS:
                matcher = new MethodMatcher(className, methodDescriptors);
                break;

            case HAS_CLASS_ANNOTATION:
                matcher = new ClassAnnotationMatch(className, methodDescriptors);
                break;

            case IMPLEMENTS_INTERFACE:
                matcher = new ClassInterfaceMatch(className, methodDescriptors);
                break;

            case INHERITS_FROM_CLASS:
                matcher = new ClassHierarchyMatch(className, methodDescriptors);
                break;

            default:
                throw new IllegalArgumentException(strings[1] + matchType);
        }

        return matcher;
    }

    public static TransformRule fromDefinition(POJOMethodDefinition entryPoint, Logger logger)
    {
        // noArgs is true exactly when the definition lists no parameter types. For example, an
        // empty type array gives an empty list, so createMatcher takes the exact-name branch with
        // noArgs true.
        return createMatcher(
                entryPoint.getMatchType(),
                entryPoint.getClassName(),
                entryPoint.getMethodName(),
                Arrays.asList(entryPoint.getMethodParameterTypes()),
                entryPoint.getMethodParameterTypes().length == 0,
                null,
                logger
        );
    }

    /**
     * Six messages. Entries 4, 2, 0 and 5 prefix the debug line for MATCHES_CLASS, annotation,
     * interface and hierarchy matches respectively. Entry 3 separates class from method in those
     * lines, and entry 1 prefixes the unsupported-type exception.
     */
    private static final String strings[];
    static {
        char[][] methods = { "".toCharArray(),
                "".toCharArray(),
                "".toCharArray(),
                "".toCharArray(),
                "".toCharArray(),
                ""
                        .toCharArray()
        };
        String[] ret = new String[6];

        /* strings[0] */
        {
            for (int i = 0, len = methods[0].length; i < len; i++)
            {
                // Decoding uses the same five-value key cycle for every entry, selected by the
                // index modulo 5.
                methods[0][i] ^= (char) (i % 5 == 0 ? 0x44:((i%5 == 1 ? 0x6a:(i % 5 == 2 ? 0x58: (i%5 ==3 ?0x26: 0x1b)))));
            }

            ret[0] = new String(methods[0]).intern();
        }

        /* strings[1] */
        {
            for (int i = 0, len = methods[1].length; i < len; i++)
            {
                methods[1][i] ^= (char) (i % 5 == 0 ? 0x44:((i%5 == 1 ? 0x6a:(i % 5 == 2 ? 0x58: (i%5 ==3 ?0x26: 0x1b)))));
            }

            ret[1] = new String(methods[1]).intern();
        }

        /* strings[2] */
        {
            for (int i = 0, len = methods[2].length; i < len; i++)
            {
                methods[2][i] ^= (char) (i % 5 == 0 ? 0x44:((i%5 == 1 ? 0x6a:(i % 5 == 2 ? 0x58: (i%5 ==3 ?0x26: 0x1b)))));
            }

            ret[2] = new String(methods[2]).intern();
        }

        /* strings[3] */
        {
            for (int i = 0, len = methods[3].length; i < len; i++)
            {
                methods[3][i] ^= (char) (i % 5 == 0 ? 0x44:((i%5 == 1 ? 0x6a:(i % 5 == 2 ? 0x58: (i%5 ==3 ?0x26: 0x1b)))));
            }

            ret[3] = new String(methods[3]).intern();
        }

        /* strings[4] */
        {
            for (int i = 0, len = methods[4].length; i < len; i++)
            {
                methods[4][i] ^= (char) (i % 5 == 0 ? 0x44:((i%5 == 1 ? 0x6a:(i % 5 == 2 ? 0x58: (i%5 ==3 ?0x26: 0x1b)))));
            }

            ret[4] = new String(methods[4]).intern();
        }

        /* strings[5] */
        {
            for (int i = 0, len = methods[5].length; i < len; i++)
            {
                methods[5][i] ^= (char) (i % 5 == 0 ? 0x44:((i%5 == 1 ? 0x6a:(i % 5 == 2 ? 0x58: (i%5 ==3 ?0x26: 0x1b)))));
            }

            ret[5] = new String(methods[5]).intern();
        }

        strings = ret;
    }
}
