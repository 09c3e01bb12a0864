/*
 * Registers bytecode-interceptor bindings for servlet and web service calls. The constructor
 * registers two servlet paths with the snapshot context, binds the three interceptor classes by
 * name in InterceptorClassRegistryBoot, and creates the PojoInterceptorRegistrar. initialize then
 * opens a registration, binds method names to ServletTransactionInterceptor,
 * WebServiceNameInterceptor and WebServiceCorrelationInterceptor, adds the entry method and closes
 * the registration. The static initializer fills every string constant and both name sets through
 * toChars and unmask before any instance exists, and ServletTransactionInterceptor.controlState
 * and AFastMethodInterceptor.controlToggle are static state read and written across instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.WebServiceNameInterceptor;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers the method matchers that bind the servlet transaction, correlation
 * and web service name interceptors.
 */
public class ServletInterceptorSetup extends ServletInterceptorBase {
    /**
     * Must run before initialize, because matchRegistry is created only here and initialize
     * dereferences it; no matcher bindings are added at this point.
     */
    public ServletInterceptorSetup(final InstrumentationContext invocationBridge,
                                   final SnapshotContext snapshotContext) {
        super(invocationBridge);
        // controlState is read once on entry; if that value is nonzero the flag is flipped at the
        // end, so two such constructions leave controlToggle as it was.
        int state = ServletTransactionInterceptor.controlState;

        this.invocationBridge = invocationBridge;
        // The registrar shares this class's LOG and the same InstrumentationContext passed to the
        // superclass.
        matchRegistry = new PojoInterceptorRegistrar(LOG, this.invocationBridge);

        snapshotContext.register(servletPathOne, CallType.SERVLET, obfuscatedStrings[3]);
        snapshotContext.register(servletPathTwo, CallType.SERVLET, obfuscatedStrings[2]);

        // Each interceptor is keyed by its fully qualified class name, so a lookup must use
        // Class.getName() rather than the simple name.
        InterceptorClassRegistryBoot.bindClass(ServletTransactionInterceptor.class.getName(),
                ServletTransactionInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebServiceCorrelationInterceptor.class.getName(),
                WebServiceCorrelationInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebServiceNameInterceptor.class.getName(),
                WebServiceNameInterceptor.class);
        if (state != 0) {
            AFastMethodInterceptor.controlToggle = !AFastMethodInterceptor.controlToggle;
        }
    }

    /**
     * Steps must run in order: beginRegistration, all bindings, addInterceptedMethods, then
     * finishRegistration. If any step throws BciEngineException2, the remaining steps,
     * finishRegistration included, are skipped and the exception is only logged, never rethrown.
     */
    public void initialize() {
        int state = ServletTransactionInterceptor.controlState;
        try {
            matchRegistry.beginRegistration();      // begin registration sequence

            registerMethodMatchers();

            registerServletMatchers();

            addInterceptedMethods(servletPathTwo, entryMethodName);

            matchRegistry.finishRegistration();
        } catch (BciEngineException2 bee) {
            bee.log(LOG, this.getClass().getSimpleName() + obfuscatedStrings[0]);
        }
        // Runs whether or not registration failed, and writes the entry value plus one,
        // overwriting any change made in between; for example, with 0 at entry and controlToggle
        // true, controlState becomes 1, so later registrations break early in their loops.
        if (AFastMethodInterceptor.controlToggle) {
            state++;
            ServletTransactionInterceptor.controlState = state;
        }
    }

    /**
     * With controlState at 0, each distinct name in methodNames gets two
     * ServletTransactionInterceptor bindings, one per value match, and connectorName and
     * soapActionKey get one WebServiceNameInterceptor binding each; 16 distinct names give 34
     * bindings. With a nonzero state each loop stops after its first binding, giving 4.
     */
    private void registerMethodMatchers() {
        int state = ServletTransactionInterceptor.controlState;

        for (String name : methodNames) {
            // Both the name and the value use exact equality, not pattern matching.
            StringMatch nameMatch = new StringMatch(StringMatchType.EQUALS, name);
            StringMatch valueMatch = new StringMatch(StringMatchType.EQUALS, anyMatchValue);

            MethodMatcher methodMatcher = new MethodMatcher(nameMatch, valueMatch);

            InterceptorBinding binding = new InterceptorBinding(methodMatcher, ServletTransactionInterceptor.class);

            matchRegistry.addBinding(binding);
            // The break comes after addBinding, so the name reached first is still bound; HashSet
            // order decides which name that is.
            if (state != 0) {
                break;
            }
        }

        for (String name : methodNames) {
            StringMatch nameMatch = new StringMatch(StringMatchType.EQUALS, name);
            StringMatch valueMatch = new StringMatch(StringMatchType.EQUALS, obfuscatedStrings[1]);

            MethodMatcher methodMatcher = new MethodMatcher(nameMatch, valueMatch);

            InterceptorBinding binding = new InterceptorBinding(methodMatcher, ServletTransactionInterceptor.class);

            matchRegistry.addBinding(binding);
            if (state != 0) {
                break;
            }
        }

        {
            // connectorName and soapActionKey are bound once each and ignore controlState.
            StringMatch nameMatch = new StringMatch(StringMatchType.EQUALS, connectorName);
            StringMatch valueMatch = new StringMatch(StringMatchType.EQUALS, anyMatchValue);

            MethodMatcher methodMatcher = new MethodMatcher(nameMatch, valueMatch);

            InterceptorBinding binding = new InterceptorBinding(methodMatcher, WebServiceNameInterceptor.class);

            matchRegistry.addBinding(binding);
        }

        {
            StringMatch nameMatch = new StringMatch(StringMatchType.EQUALS, soapActionKey);
            StringMatch valueMatch = new StringMatch(StringMatchType.EQUALS, anyMatchValue);

            MethodMatcher methodMatcher = new MethodMatcher(nameMatch, valueMatch);

            InterceptorBinding binding = new InterceptorBinding(methodMatcher, WebServiceNameInterceptor.class);

            matchRegistry.addBinding(binding);
        }
    }

    /**
     * Binds each name in servletMethodNames, paired with servletMatchValue, to
     * WebServiceCorrelationInterceptor; a nonzero controlState limits this to a single binding.
     */
    private void registerServletMatchers() {
        int state = ServletTransactionInterceptor.controlState;
        // register the correlation interceptor matchers
        for (String name : servletMethodNames) {
            StringMatch nameMatch = new StringMatch(StringMatchType.EQUALS, name);
            StringMatch valueMatch = new StringMatch(StringMatchType.EQUALS, servletMatchValue);

            MethodMatcher methodMatcher = new MethodMatcher(nameMatch, valueMatch);

            InterceptorBinding binding = new InterceptorBinding(methodMatcher,
                    WebServiceCorrelationInterceptor.class);

            matchRegistry.addBinding(binding);
            if (state != 0) {
                break;
            }
        }
    }

    /**
     * Null until the constructor runs and is never reassigned afterwards.
     */
    private PojoInterceptorRegistrar matchRegistry;
    private InstrumentationContext invocationBridge;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    private static final Logger LOG;

    private static final String connectorName;
    private static final String soapActionKey;

    /**
     * Index 0 is the suffix of the failure log message, index 1 the second value match in
     * registerMethodMatchers, and indexes 2 and 3 the snapshot names for servletPathTwo and
     * servletPathOne.
     */
    private static final String[] obfuscatedStrings;
    private static final String servletPathOne;
    private static final String servletPathTwo;
    private static final String entryMethodName;

    public static final String anyMatchValue;
    private static final String servletMatchValue;

    // method names matched by the interceptors
    private static Set<String> methodNames;
    /**
     * Both sets are HashSets, so duplicate names collapse to one binding and iteration order is
     * unspecified.
     */
    private static Set<String> servletMethodNames;

    static {
        String[] strings = new String[4];
        soapActionKey = unmask(toChars(""));
        servletPathOne = unmask(toChars(""));
        servletPathTwo = unmask(toChars(""));
        anyMatchValue = unmask(toChars(""));
        entryMethodName = unmask(toChars(""));
        servletMatchValue = unmask(toChars(""));
        connectorName = unmask(toChars(""));
        strings[0] = unmask(toChars(""));
        strings[1] = unmask(toChars(""));
        strings[2] = unmask(toChars(""));
        strings[3] = unmask(toChars(""));
        obfuscatedStrings = strings;
        LOG = Logger.getLogger(unmask(toChars("")));
        methodNames = new HashSet<String>();
        servletMethodNames = new HashSet<String>();
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        methodNames.add(unmask(toChars("")));
        servletMethodNames.add(unmask(toChars("")));
        servletMethodNames.add(unmask(toChars("")));
        servletMethodNames.add(unmask(toChars("")));
        servletMethodNames.add(unmask(toChars("")));
    }

    // the string constants are stored XOR-masked and unmasked on class load
    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        // Only a one-character constant gets this extra XOR, so it passes through two XORs in
        // total, this one and unmask's key for index 0.
        if (chars.length == 1) {
            chars[0] ^= 0x5d;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by index modulo 5, then interns the result so
     * equal constants share one instance; for example index 7 gives 7 % 5 = 2 and key 64.
     */
    private static String unmask(char[] chars) {
        for (int index = 0; chars.length > index; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
