/*
 * Hooks one target class so that its start and end methods are bound to RegistrationInterceptor.
 * The constructor first binds an interceptor instance in the fast interceptor registry.
 * registerInterceptor then adds an exact-match key for the class to the transaction monitor's
 * instrumentation registry and commits a transform rule for the class's two method names through a
 * PojoInterceptorRegistrar.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorState;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SetMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SingleClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentIdentity;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

class InterceptorRegistrar {
    private static final Logger LOGGER;
    private static final String targetClassName;
    private static final String startMethodName;
    private static final String endMethodName;
    private final static String strings = decodeString(encodeChars(""));
    static {
        startMethodName = decodeString(encodeChars(""));
        endMethodName = decodeString(encodeChars(""));
        targetClassName = decodeString(encodeChars(""));
        LOGGER = Logger.getLogger(decodeString(encodeChars("")));
    }

    InterceptorRegistrar() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new RegistrationInterceptor());
    }

    void registerInterceptor() {
        // targetClassName is used as is here and in SingleClassMatcher, while the ClassNameMatcher
        // below gets its dotted form.
        MatchKey key = new MatchKey(new StringMatch(StringMatchType.EQUALS, targetClassName));
        try {
            InstrumentationContext context = ComponentIdentity.getTransactionMonitor()
                    .getInstrumentationContext();
            context.getRegistry().addMatchKey(key);
            // This is a HashSet, so if startMethodName and endMethodName are equal, the rule
            // matches a single method name.
            Set<String> matchingMethods = new HashSet<>();
            matchingMethods.add(InterceptorRegistrar.startMethodName);
            matchingMethods.add(InterceptorRegistrar.endMethodName);

            // replace turns a slash-separated name such as a/b/C into a.b.C; a name without
            // slashes is unchanged.
            TransformRule rule = new TransformRule(new SingleClassMatcher(targetClassName), new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS, targetClassName.replace('/', '.'))), new InterceptorState(),
                    new SetMatcher(matchingMethods));

            InterceptorBinding binding = new InterceptorBinding(rule, RegistrationInterceptor.class);

            PojoInterceptorRegistrar intReg = new PojoInterceptorRegistrar(LOGGER, context, true);
            // The binding is added between begin and commit on this registrar, after the match key
            // was already placed in the registry above.
            intReg.begin();
            intReg.addBinding(binding);
            intReg.commit();
        } catch (BciEngineException2 e) {
            // Engine failures are logged with this class's simple name plus a fixed suffix and are
            // not rethrown, so callers get no signal that registration failed.
            e.logTo(LOGGER, getClass().getSimpleName() + strings);
        }
    }

    /**
     * Only a single-character input gets the extra XOR with 0x3B before decodeString.
     */
    private static char[] encodeChars(String x) {
        char[] chars = x.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x3B);
        }
        return chars;
    }

    /**
     * Uses the same in-place, position-keyed XOR as the other helpers but with its own five-value
     * key; the input array is changed.
     */
    private static String decodeString(char[] chars) {
        int count = chars.length;
        for (int i = 0; i < count; i++) {
            chars[i] = (char) (chars[i] ^ (new int[]{14, 123, 30, 1, 59})[(i % 5)]);
        }
        return new String(chars).intern();
    }
}
