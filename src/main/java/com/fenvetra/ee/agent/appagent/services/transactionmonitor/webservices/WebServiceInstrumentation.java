/*
 * Sets up bytecode instrumentation for two target classes inside one begin and commit of a
 * PojoInterceptorRegistrar. For each of four method names it adds a method matcher, an interceptor
 * binding and an exact-match key. The two entry method names bind to EntryHookInterceptor and the
 * two return method names to PendingMBeanRegistration, and every matcher carries the same
 * requiredPrefix match. The constructor only binds both interceptor classes by name in
 * InterceptorClassRegistryBoot; instrument() must be called afterwards to register anything.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceInstrumentation {
    private static final Logger logger =
            Logger.getLogger(decodeXorChars(toXorChars("")));

    /**
     * These names are public so other classes can refer to the same hooked methods and target
     * classes.
     */
    public static final String firstEntryMethod = decodeXorChars(toXorChars(""));
    public static final String firstReturnMethod = decodeXorChars(toXorChars(""));
    public static final String secondEntryMethod = decodeXorChars(toXorChars(""));
    public static final String secondReturnMethod = decodeXorChars(toXorChars(""));

    public static final String firstTargetClass = decodeXorChars(toXorChars(""));
    public static final String secondTargetClass = decodeXorChars(toXorChars(""));
    private static final String errorSuffix = decodeXorChars(toXorChars(""));
    public static final String requiredPrefix = decodeXorChars(toXorChars(""));

    /**
     * Created in the constructor with this class's logger and the shared context; it collects
     * bindings between begin and commit.
     */
    private final PojoInterceptorRegistrar instrumentationSession;
    private final InstrumentationContext instrumentationContext;

    public WebServiceInstrumentation(InstrumentationContext instrumentationContext,
            SnapshotContext snapshotContext) {
        super();
        boolean state = InstrumentationFlag.state;

        this.instrumentationContext = instrumentationContext;
        this.instrumentationSession = new PojoInterceptorRegistrar(logger, instrumentationContext);

        // Each interceptor class is bound under its own fully qualified name, the same class
        // objects later used in the InterceptorBinding instances.
        InterceptorClassRegistryBoot.bindClass(EntryHookInterceptor.class.getName(),
            EntryHookInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(PendingMBeanRegistration.class.getName(),
            PendingMBeanRegistration.class);

        if (AFastMethodInterceptor.flag) {
            InstrumentationFlag.state = !state;
        }
    }

    public void instrument() {
        try {
            // begin must come before any addInterceptor call, and commit is reached only if every
            // registration step succeeds.
            instrumentationSession.begin();

            registerEntryHooks();
            registerReturnHooks();

            // Both target classes are added as exact-match keys after the method-name keys.
            instrumentationContext.getMatchKeys()
                    .add(new MatchKey(new StringMatch(StringMatchType.EQUALS, firstTargetClass)));
            instrumentationContext.getMatchKeys()
                    .add(new MatchKey(new StringMatch(StringMatchType.EQUALS, secondTargetClass)));

            instrumentationSession.commit();
        }
        catch (BciEngineException2 bciEngineException2) {
            // The exception logs itself, tagged with this class's simple name plus the suffix; no
            // commit happens on this path.
            bciEngineException2.log(logger, getClass().getSimpleName() + errorSuffix);
        }
    }

    private void registerReturnHooks() {
        registerHook(firstReturnMethod);
        registerHook(secondReturnMethod);
    }

    /**
     * Adds one return hook: a matcher for the method name with the required prefix, bound to
     * PendingMBeanRegistration, plus an exact-match key for the method name. It is shared by both
     * return methods.
     */
    private void registerHook(String methodName) {
        MethodMatcher methodMatcher = new MethodMatcher(methodName,
            new StringMatch(StringMatchType.EQUALS, requiredPrefix));

        InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher,
            PendingMBeanRegistration.class);

        instrumentationContext.getMatchKeys().add(new MatchKey(
            new StringMatch(StringMatchType.EQUALS, methodName)));

        instrumentationSession.addInterceptor(interceptorBinding);
    }

    /**
     * Uses the same matcher, key and binding steps as registerHook, but binds
     * EntryHookInterceptor, once for each entry method.
     */
    private void registerEntryHooks() {
        MethodMatcher firstMethodMatcher = new MethodMatcher(firstEntryMethod,
            new StringMatch(StringMatchType.EQUALS, requiredPrefix));

        InterceptorBinding firstInterceptorBinding = new InterceptorBinding(firstMethodMatcher,
            EntryHookInterceptor.class);

        instrumentationContext.getMatchKeys().add(new MatchKey(
            new StringMatch(StringMatchType.EQUALS, firstEntryMethod)));

        instrumentationSession.addInterceptor(firstInterceptorBinding);

        MethodMatcher secondMethodMatcher = new MethodMatcher(secondEntryMethod,
            new StringMatch(StringMatchType.EQUALS, requiredPrefix));

        InterceptorBinding secondInterceptorBinding = new InterceptorBinding(secondMethodMatcher,
            EntryHookInterceptor.class);

        instrumentationContext.getMatchKeys().add(new MatchKey(
            new StringMatch(StringMatchType.EQUALS, secondEntryMethod)));

        instrumentationSession.addInterceptor(secondInterceptorBinding);
    }

    // XOR-decodes an obfuscated string literal
    private static char[] toXorChars(String literal) {
        char[] chars = literal.toCharArray();
        // A one-char literal gets an extra XOR with a fixed char; longer literals are returned
        // unchanged.
        if (chars.length == 1) chars[0] = (char) (chars[0] ^ 0x5d);
        return chars;
    }

    private static String decodeXorChars(char[] chars) {
        char[] xorKey = new char[] {86, 108, 64, 70, 93};
        // Each char is XORed with the key entry at i modulo the key length, in place, and the
        // result is interned.
        for (int i = 0, l = chars.length, j = xorKey.length; i < l; i++)
            chars[i] = (char) (chars[i] ^ xorKey[i % j]);
        return new String(chars).intern();
    }
}
