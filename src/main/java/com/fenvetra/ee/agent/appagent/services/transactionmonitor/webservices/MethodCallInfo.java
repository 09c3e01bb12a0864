/*
 * Describes an intercepted method call using the class, method name and descriptor obtained from
 * the first argument of the intercepted method. The constructor hands the execution environment to
 * BaseCallInfo and keeps params[0] as the target. It then calls three no-argument methods on the
 * target reflectively, and their results back the three getters. If reflection fails partway,
 * fields already assigned keep their values and the rest stay null. toString joins the target and
 * the three values with fixed text pieces from the strings table.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MethodCallInfo extends BaseCallInfo {
    static Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * The first parameter of the intercepted method; all other fields are read from it.
     */
    Object target = null;
    String className;
    String methodName;
    String methodDescriptor;

    /**
     * Texts are used by position: indexes 4, 5 and 6 name the no-argument methods invoked on the
     * target. Indexes 0 through 3 are fixed text pieces used in toString.
     */
    private static final String[] strings = {xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))};

    protected MethodCallInfo(MethodExecutionEnvironment methodExecutionEnvironment) {
        super(methodExecutionEnvironment);
        // Assumes the parameter array is non-empty. The element is stored as the target even if
        // the reflective calls below fail.
        target = methodExecutionEnvironment.getParamValues()[0];

        try {
            // The class object is turned into a string through WebServiceReflector.getValueString,
            // while the two results after it are cast to String directly.
            Object clazz = ReflectionHelper.invokeNoArg(target, strings[5]);
            className = WebServiceReflector.getValueString(clazz);

            methodName = (String) ReflectionHelper.invokeNoArg(target,strings[4]);

            methodDescriptor = (String) ReflectionHelper.invokeNoArg(target,strings[6]);
        } catch (ReflectionException2 e) {
            if( !e.isIgnorable())
               logger.error(e.getMessage(), e);
        }
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getMethodName() {
        return methodName;
    }

    @Override
    public String getMethodDescriptor() {
        return methodDescriptor;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        boolean toggle = InstrumentationState.toggle;
        // Output order is strings[1], the target, strings[2], then the class name and method name
        // separated by a quote and strings[0]. It continues with strings[3], the descriptor
        // followed by a quote, and a closing brace.
        sb.append(strings[1]).append(target).append(strings[2]);
        sb.append(className).append('\'').append(strings[0]).append(methodName)
                .append('\'');
        sb.append(strings[3]).append(methodDescriptor).append('\'');
        sb.append('}');
        if (AFastMethodInterceptor.active)
            InstrumentationState.toggle = (!toggle);
        return sb.toString();
    }


    /**
     * First step of the string decoding: flips the first character of short strings.
     * @param input the encoded string
     * @return the characters of the string
     */
    private static char[] toXorChars(final String input) {
        char[] chars = input.toCharArray();
        // Only a single-character input has its character XORed with 9 first; other lengths are
        // returned unchanged.
        if (chars.length == 1) {
            chars[0] = (char) (9 ^ chars[0]);
        }
        return chars;
    }

    /**
     * Second step of the string decoding: XORs each character with a rotating key.
     * @param input the characters to decode
     * @return the decoded string
     */
    private static String xorDecode(char[] input) {
        // Each character is XORed with the key at its index modulo 5 (68, 66, 8, 11, 9 in turn),
        // in place, and the result is interned.
        int len = input.length;
        for ( int i = 0; len > i; ++i ) {
            char xn = input[i];
            int xi;
            switch (i % 5) {
                case 0:
                    xi = 68;
                    break;
                case 1:
                    xi = 66;
                    break;
                case 2:
                    xi = 8;
                    break;
                case 3:
                    xi = 11;
                    break;
                default:
                    xi = 9;
                    break;
            }
            input[i] = (char) (xn ^ xi);
        }
        return new String(input).intern();
    }
}
