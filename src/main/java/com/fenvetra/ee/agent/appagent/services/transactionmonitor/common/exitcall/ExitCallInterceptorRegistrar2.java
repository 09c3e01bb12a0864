/*
 * Registers bytecode-instrumentation bindings for configured exit-call rules. The constructor
 * binds the backend and cross-app interceptor classes by name in the boot registry and keeps the
 * instrumentation context. register then walks the rules, and registerRule turns each rule's POJO
 * match type into a TransformRule built from the rule's class name and an exact-equality match on
 * its method name. addBinding wraps that matcher in InterceptorBinding objects and registers them
 * with the context's binding registry. Registration failures are logged as warnings and never
 * propagated. Log texts and the logger name are produced by decode when the class initialises.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ExitCallInterceptorRegistrar2 {

    private static final Logger logger;
    private InstrumentationContext instrumentationContext;
    /**
     * Decoded once at class load. Index 2 prefixes the debug line in registerRule, indexes 0 and 1
     * frame the method-matcher console line, and indexes 3 and 4 are the warnings for cross-app
     * and backend registration failures.
     */
    private static final String[] strings = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    /**
     * Both interceptor classes are bound under their fully qualified names so they can be looked
     * up by name later. The context is kept for every later addBinding call.
     */
    public ExitCallInterceptorRegistrar2(InstrumentationContext instrumentationContext) {
        this.instrumentationContext = instrumentationContext;
        InterceptorClassRegistryBoot.bindClass(BackendExitCallInterceptor.class.getName(), BackendExitCallInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(CrossAppExitCallInterceptor.class.getName(), CrossAppExitCallInterceptor.class);
    }

    /**
     * While ExitCallRule.flowCounter is zero, every rule is registered in list order. When the
     * counter is non-zero, the loop stops after the first rule. A null list throws from the
     * enhanced for loop.
     */
    public void register(List<ExitCallRule> exitCallRules) {
        int flag = ExitCallRule.flowCounter;
        for (ExitCallRule rule : exitCallRules) {
            registerRule(rule);
            if(flag != 0) break;
        }
    }

    private void registerRule(ExitCallRule rule) {
        int flag = ExitCallRule.flowCounter;
        POJOMatchType type = rule.getMatchType();
        String className = rule.getClassName();
        String methodName = rule.getMethodName();
        if(logger.isDebugEnabled()){
            logger.debug(strings[2] + type+"");
        }

        TransformRule matcher;
        // each case falls through to the next one while the flow counter is non-zero
        switch (PojoMatchTypeSwitchMap.ordinalMap[type.ordinal()]) {
            case 1:
                matcher = new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS, methodName));
                // Written to standard output, not to the logger, so it appears whatever the log
                // level is.
                System.out.println(strings[1] + className + strings[0] + methodName);
                addBinding(matcher, rule.isCrossApp());
                if (flag == 0) return;
            case 2:
                matcher = new ClassNameMatcher(className, new StringMatch(StringMatchType.EQUALS, methodName));
                addBinding(matcher, rule.isCrossApp());
                if (flag == 0) return;
            case 3:
                matcher = new ClassInterfaceMatch(className, new StringMatch(StringMatchType.EQUALS, methodName));
                addBinding(matcher, rule.isCrossApp());
                if (flag == 0) return;
            case 4:
                matcher = new ClassHierarchyMatch(className, new StringMatch(StringMatchType.EQUALS, methodName));
                addBinding(matcher, rule.isCrossApp());
                // The last matcher kind ends the switch here, so control never falls into default.
                break;
            default:
                break;
        }
    }

    /**
     * A cross-app rule gets a CrossAppExitCallInterceptor binding, and while flowCounter is zero
     * it returns without a backend binding. A rule that is not cross-app gets only a
     * BackendExitCallInterceptor binding.
     */
    private void addBinding(TransformRule matcher, boolean crossApp) {
        if (crossApp) {
            InterceptorBinding binding = new InterceptorBinding(matcher, CrossAppExitCallInterceptor.class);
            try {
                instrumentationContext.getBindingRegistry().register(binding);
            } catch (Throwable t) {
                logger.warn(strings[3], t);
            }
            if(ExitCallRule.flowCounter == 0) return;
        }

        InterceptorBinding binding = new InterceptorBinding(matcher, BackendExitCallInterceptor.class);
        try {
            instrumentationContext.getBindingRegistry().register(binding);
        } catch (Throwable t) {
            logger.warn(strings[4], t);
        }
    }

    /**
     * A one-character input is XORed with 0x40 before decode applies its own key. Longer inputs
     * pass through unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x40;
        }
        return chars;
    }

    /**
     * Each character is XORed in place with a key chosen by its index modulo 5, and XOR undoes
     * itself with the same key. The result is interned, so equal decoded texts share one String
     * instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
