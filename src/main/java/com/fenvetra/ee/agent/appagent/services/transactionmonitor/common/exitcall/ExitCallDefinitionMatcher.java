package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ExitCallDefinitionMatcher {
    private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));

    private static List<ExitCallDefinition> definitions;

    public static void setDefinitions(List<ExitCallDefinition> l) {
        definitions = l;
    }

    public static ExitCallDefinition findDefinition(MethodExecutionEnvironment env) {
    	int id = ExitCallRule.loopGuard;
        if (definitions == null) {
            return null;
        }

        for (ExitCallDefinition d : definitions) {
            if (env.getInvokedObject() != null) {
                if (matches(env.getInvokedObject().getClass(), env.getMethodName(), d)) {
                    return d;
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug(strings[1] + env.getClassName() + strings[0] + env.getMethodName() + "");
                }
                if (matchesNames(env.getClassName(), env.getMethodName(), d)) {
                	return d;
				}
			}
			if(id != 0){break;}
		}

        return null;
    }

    public static boolean matches(Class clazz, String methodName, ExitCallDefinition d) {
        if (matchesType(clazz, d)) {
            return d.getMethodName().equals(methodName);
        }

        return false;
    }

    private static boolean matchesType(Class clazz, ExitCallDefinition d) {
        switch (MBeanManager.ordinals[d.getMatchType().ordinal()]) {
        case 1:
            return d.getClassName().equals(clazz.getName());
        case 2:
            return ReflectionHelper.isSubclassOf(clazz, d.getClassName());
        case 3:
            return ReflectionHelper.implementsInterface(clazz, d.getClassName());
        case 4:
            return ReflectionHelper.isInHierarchy(clazz, d.getClassName());
        default: return false;
        }
    }

    private static boolean matchesNames(String className, String methodName, ExitCallDefinition d) {
        if (d.getClassName().equals(className)) {
            return d.getMethodName().equals(methodName);
        }

        return false;
    }
	private static final String[] strings;
    static {
		String[] s = new String[2];
		s[0] = decodeString(decodeChars(""));
		s[1] = decodeString(decodeChars(""));
		strings = s;
	}
	
	private static char[] decodeChars(final String str) {
		final char[] charArray = str.toCharArray();
		if (charArray.length == 1) {
			charArray[0] ^= ')';
		}
		return charArray;
	}
	
	private static String decodeString(final char[] array) {
		for (int length = array.length, i = 0; i < length; ++i) {
            switch (i % 5) {
            case 0:
                array[i] ^= '\u0002';
                break;
            case 1:
                array[i] ^= '\u000f';
                break;
            case 2:
                array[i] ^= '\u0001';
                break;
            case 3:
                array[i] ^= '#';
                break;
            default:
                array[i] ^= ')';
                break;
            }
        }
		return new String(array).intern();
	}
}
