package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

/**
 * Builds a name for the invoked method.
 * Retrieves annotations and generates name from them.
 */
public class MethodNameBuilder {
    private static final Logger log = Logger.getLogger(decryptString(prepareKey("")));

    public static final String prefixText = "";
    public static final String suffixText = "";

    /**
     * Tries to build a descriptive name for the current transactionEntrySnapshot.
     *
     * @param methodExecutionEnvironment The last execution environment to try to build a name for. Almost always, this is the entry point for
     * transaction into the system, the servlet for example (http service method for a servlet).
     * @return A meaningful name from annotations or just the complete method signature.
     */
    public static String buildMethodName(MethodExecutionEnvironment methodExecutionEnvironment) {
        final boolean guardActive = LoopGuard.active;
        try {
            StringBuilder methodNameBuffer = new StringBuilder();
            String className = methodExecutionEnvironment.getInvokedObject().getClass().getName();
            String beanName = BeanNameResolver.lookupBeanName(className);

            // Try to match the called method with a method in the POJO
            String pojoMethodName = null;
            for (Method pojoMethod : methodExecutionEnvironment.getInvokedObject().getClass().getMethods()) {
                try {
                    if (pojoMethod.getName().equals(methodExecutionEnvironment.getMethodName())) {
                        final Object annotationValue = ReflectionHelper.getMethodAnnotationValue(pojoMethod, strings[1], strings[2]);
                        if (annotationValue != null) {
                            final String[] pojoMethodNames = (String[])annotationValue;
                            if (pojoMethodNames != null) {
                                if (pojoMethodNames.length > 0) {
                                    pojoMethodName = pojoMethodNames[0];
                                    if (!guardActive) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (ReflectionException2 e) {
                    // ignore
                }
                if (guardActive) {
                    break;
                }
            }

            if (pojoMethodName != null) {
                // This is the "clean" name then matching a method within the class
                if (beanName != null) {
                    methodNameBuffer.append(beanName);
                    if (!pojoMethodName.startsWith("")) {
                        methodNameBuffer.append("");
                    }
                }
                methodNameBuffer.append(pojoMethodName);
                if (guardActive) {
                    methodNameBuffer.append(beanName);
                    methodNameBuffer.append("");
                    methodNameBuffer.append(methodExecutionEnvironment.getMethodName());
                }
            } else {
                methodNameBuffer.append(beanName);
                methodNameBuffer.append("");
                methodNameBuffer.append(methodExecutionEnvironment.getMethodName());
            }

            if (log.isDebugEnabled()) {
                log.debug(strings[3] + methodNameBuffer.toString());
            }
            if (methodNameBuffer.length() == 0) {
                return null;
            }
            return methodNameBuffer.toString();
        } catch (Exception e) {
            log.warn(strings[0], e);
            return null;
        }
    }

    private static final String[] strings = new String[] {
        decryptString(prepareKey("")),
        decryptString(prepareKey("")),
        decryptString(prepareKey("")),
        decryptString(prepareKey("")),
    };

    private static char[] prepareKey(String s) {
        char[] c = s.toCharArray();
        if ( c.length == 1 ) {
            c[0] = (char)( c[0] ^ 59 );
        }
        return c;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decryptString(char[] c) {
        final int l = c.length;
        for ( int i = 0; i < l; i++ ) {
            switch (i % 5) {
                case 0: c[i] = (char)( c[i] ^ 16 ); break;
                case 1: c[i] = (char)( c[i] ^ 122 ); break;
                case 2: c[i] = (char)( c[i] ^ 94 ); break;
                case 3: c[i] = (char)( c[i] ^ 69 ); break;
                default: c[i] = (char)( c[i] ^ 59 ); break;
            }
        }
        return new String(c).intern();
    }
}
