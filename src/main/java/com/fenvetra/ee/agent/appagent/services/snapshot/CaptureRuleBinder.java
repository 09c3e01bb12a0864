/*
 * Registers the capture interceptor class and, for each entry in a configured property, adds a
 * binding that applies that interceptor to a class and one exactly matched method name in the
 * instrumentation context. Each entry is split into a class part and a method part at a separator,
 * wrapped in a MethodMatcher and an InterceptorBinding, and logged. The logger name and the
 * property keys are built when the class loads, by the two private character-xor helpers.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class CaptureRuleBinder {
    private static final Logger logger = Logger.getLogger(CaptureRuleBinder.xorToString(CaptureRuleBinder.toXorChars("")));
    private static final String[] strings = new String[]{CaptureRuleBinder.xorToString(CaptureRuleBinder.toXorChars("")), CaptureRuleBinder.xorToString(CaptureRuleBinder.toXorChars("")), CaptureRuleBinder.xorToString(CaptureRuleBinder.toXorChars(""))};

    /**
     * The interceptor class is registered with the boot registry on every call, before the
     * property is read, so it happens even when the property is absent and no binding is added.
     */
    public void bind(InstrumentationContext context, Map<String, String> properties) {
        int guard = CaptureInterceptor.guard;
        InterceptorClassRegistryBoot.bindClass(CaptureInterceptor.class.getName(), CaptureInterceptor.class);
        String captureDesc = properties.get(strings[2]);
        if (captureDesc != null) {
            // Entries come from splitting the property value into a list, and each element is cast
            // to String.
            for (Object item : StringUtils.splitToList(captureDesc)) {
                String s = (String) item;
                String className = s.substring(0, s.indexOf(""));
                String methodNameRegex = s.substring(s.indexOf("") + 1);
                // The match type is EQUALS, so the text after the separator is compared against
                // the whole method name rather than used as a pattern.
                MethodMatcher methodMatcher = new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS, methodNameRegex));
                InterceptorBinding ib = new InterceptorBinding(methodMatcher, CaptureInterceptor.class);
                context.getBindings().add(ib);
                logger.info(strings[1] + className + strings[0] + methodNameRegex + "");
                if (guard == 0) continue;
                AFastMethodInterceptor.active = !AFastMethodInterceptor.active;
                break;
            }
        }
    }

    /**
     * For a one-character input, that character is xored with 57 before xorToString runs; longer
     * inputs pass through unchanged. The array is changed in place and returned.
     */
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            char[] cArray = chars;
            cArray[0] = (char)(cArray[0] ^ 57);
        }
        return chars;
    }

    /**
     * Xors each character in place with a key picked by position modulo 5 (69, 67, 78, 11, 57 for
     * positions 0 to 4, then repeating), so position 7 uses 78; the result is interned.
     */
    private static String xorToString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; ++i) {
            int mod = i % 5;
            chars[i] = (char)(chars[i] ^ (mod == 0 ? 69 : (mod == 1 ? 67 : (mod == 2 ? 78 : (mod == 3 ? 11 : 57)))));
        }
        return new String(chars).intern();
    }
}
