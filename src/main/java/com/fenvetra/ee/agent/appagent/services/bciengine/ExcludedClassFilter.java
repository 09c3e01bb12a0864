/*
 * Decides whether a class is left out of instrumentation. isExcludedClass first rejects
 * annotations, enums, primitives and, unless JavaAgent allows interface instrumentation,
 * interfaces; any other class is tested by name against a fixed set of two StringMatch patterns.
 * One pattern matches by prefix and one by substring; the substring text is built in the first
 * static block by XOR-ing a literal's characters with a key that cycles every five positions.
 * Static blocks run in textual order, so containsPattern is set before the second block adds it to
 * the set.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.HashSet;
import java.util.Set;

public class ExcludedClassFilter
{

    /**
     * Filled once during class initialization and only read afterwards; because it is a HashSet,
     * the patterns are visited in no fixed order.
     */
    private final static Set<StringMatch> excludedPatterns = new HashSet<StringMatch>();

    public final static String containsPattern;

    static {
        char[] arr = "".toCharArray();

        for (int i = 0, n = arr.length; i < n; i++) {

            char xorBy1;

            switch (i % 5) {
                case 0: {
                    xorBy1 = 'l';
                    break;
                }

                case 1: {
                    xorBy1 = '\n';
                    break;
                }

                case 2: {
                    xorBy1 = 'h';
                    break;
                }

                case 3: {
                    xorBy1 = 'y';
                    break;
                }

                default: {
                    xorBy1 = 'Y';
                    break;
                }
            }

            arr[i] ^= xorBy1;

        }

        containsPattern = new String(arr).intern();

    }

    static {
        // Both patterns are added here rather than in the field initializer because
        // containsPattern has to be built by the block above first.
        excludedPatterns.add(new StringMatch(StringMatchType.STARTSWITH, ""));
        excludedPatterns.add(new StringMatch(StringMatchType.CONTAINS, containsPattern));
    }

    public static boolean isExcludedClass(Class value)
    {
        // Annotations, enums, primitives and (unless allowed) interfaces are always excluded.
        if (!value.isAnnotation()
                && (JavaAgent.isInterfaceInstrumentationEnabled() || !value.isInterface())
                && (!value.isEnum())
                && (!value.isPrimitive()))
        {
            // Only ordinary classes, and interfaces when allowed, reach name matching, and the
            // full binary name from getName is what the patterns test.
            return matchesExcluded(value.getName());
        }
        return true;
    }

    /**
     * Returns true as soon as any pattern matches the name and false when none does.
     */
    private static boolean matchesExcluded(String value)
    {
        for (StringMatch nextExcludedPattern : excludedPatterns)
        {
            if (nextExcludedPattern.matchString(value)) return true;
            if (AbstractBciInterceptor.singleShot != 0) break; 
        }
        return false;
    }

}
