/*
 * Registers two interceptors with the instrumentation context: EntryInterceptor on one method of
 * the class named by primaryClassName, and ExitInterceptor on one method of the class named by
 * secondaryClassName. Each method is matched by exact name. For each interceptor, the class is
 * bound under its own name in InterceptorClassRegistryBoot, then a method binding and an exact
 * class-name match key are added to the context's interceptor registry. All names are static
 * constants set once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InterceptorRegistrar {
    static Logger logger;
    private static final String secondaryClassName;
    private static final String primaryClassName;
    private static final String[] STRINGS;

    /**
     * Registers primary then secondary, then logs STRINGS[0] once; snapshotContext is not read
     * here.
     */
    public void registerInterceptors(InstrumentationContext context, SnapshotContext snapshotContext) {
        int n = EntryInterceptor.flowState;
        this.registerPrimaryInterceptor(context);
        this.registerSecondaryInterceptor(context);
        logger.info(STRINGS[0]);
        if (n != 0) {
            AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
        }
    }

    private void registerPrimaryInterceptor(InstrumentationContext context) {
        // Bound under its own class name, the same class that the binding below refers to.
        InterceptorClassRegistryBoot.bindClass(EntryInterceptor.class.getName(), EntryInterceptor.class);
        // Matches the method whose name equals STRINGS[2], in the class named by primaryClassName.
        MethodMatcher primaryMethodMatcher = new MethodMatcher(primaryClassName, new StringMatch(StringMatchType.EQUALS, STRINGS[2]));
        InterceptorBinding primaryInterceptorBinding = new InterceptorBinding(primaryMethodMatcher, EntryInterceptor.class);
        context.getInterceptorRegistry().addBinding(primaryInterceptorBinding);
        // The match key names the same class as the matcher, with exact equality.
        context.getInterceptorRegistry().addMatchKey(new MatchKey(new StringMatch(StringMatchType.EQUALS, primaryClassName)));
    }

    private void registerSecondaryInterceptor(InstrumentationContext context) {
        // Same steps as the primary path, with ExitInterceptor and the method named by STRINGS[1].
        InterceptorClassRegistryBoot.bindClass(ExitInterceptor.class.getName(), ExitInterceptor.class);
        MethodMatcher secondaryMethodMatcher = new MethodMatcher(secondaryClassName, new StringMatch(StringMatchType.EQUALS, STRINGS[1]));
        InterceptorBinding secondaryInterceptorBinding = new InterceptorBinding(secondaryMethodMatcher, ExitInterceptor.class);
        context.getInterceptorRegistry().addBinding(secondaryInterceptorBinding);
        // Exact match key for secondaryClassName, paired with the binding just added.
        context.getInterceptorRegistry().addMatchKey(new MatchKey(new StringMatch(StringMatchType.EQUALS, secondaryClassName)));
    }

    // First step of decoding the obfuscated string constants.
    private static char[] prepare(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            // Only a one-character input gets this extra XOR before decode.
            cs[0] ^= 0x22;
        }
        return cs;
    }

    // Second step: XOR each character with a rotating five-value key.
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            // The key is chosen by position modulo 5 and repeats every five characters.
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 34;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    static {
        // decode reads no static fields, so these assignments need no particular order; STRINGS is
        // published only after all three slots are filled.
        String[] stringArray = new String[3];
        primaryClassName = decode(prepare(""));
        secondaryClassName = decode(prepare(""));
        stringArray[0] = decode(prepare(""));
        stringArray[1] = decode(prepare(""));
        stringArray[2] = decode(prepare(""));
        STRINGS = stringArray;
        // The logger is created last, so no log call inside this initializer could use it.
        logger = Logger.getLogger(decode(prepare("")));
    }
}
