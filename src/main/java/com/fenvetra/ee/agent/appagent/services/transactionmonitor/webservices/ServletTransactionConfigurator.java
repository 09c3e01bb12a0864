/*
 * Installs two bytecode-interception rules that route a matched service method and a matched class
 * to the JBoss WS interceptors. The constructor registers a servlet snapshot key and binds
 * JBossWsInterceptor by name. When JBossWsInterceptor.enabled3 is set, it also flips the static
 * AFastMethodInterceptor.toggleFlag, which the other configurators share. install runs after the
 * constructor: it applies pending work, registers a method rule and a class rule, and syncs them.
 * Afterwards it may overwrite enabled3, depending on toggleFlag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServletTransactionConfigurator {
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    /**
     * Index 0 is the suffix of the install failure log message; index 1 is passed to the snapshot
     * registration.
     */
    private static final String[] decodedStrings = new String[] {
        decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };
    public static final String serviceMethodName = decodeString(toXorChars(""));
    public static final String serviceClassName = decodeString(toXorChars(""));
    public static final String matchValue = decodeString(toXorChars(""));
    public static final String servletKey = decodeString(toXorChars(""));

    /**
     * Registrar created in the constructor and used only by install to register and sync rules.
     */
    private final PojoInterceptorRegistrar engine;

    /**
     * Constructor.
     */
    public ServletTransactionConfigurator(InstrumentationContext ctx, SnapshotContext snapshotCtx) {
        // Read before any other step, so the toggle below depends on the flag's value at
        // construction time.
        boolean flag = JBossWsInterceptor.enabled3; 
        engine = new PojoInterceptorRegistrar(logger, ctx);
        snapshotCtx.register(servletKey, CallType.SERVLET, decodedStrings[1]);  
        InterceptorClassRegistryBoot.bindClass(JBossWsInterceptor.class.getName(), JBossWsInterceptor.class);
        // Example: with enabled3 true and toggleFlag false, toggleFlag becomes true; with enabled3
        // false, toggleFlag is left as it is.
        if ( flag ) {
        	AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;   	
        }
    }

    public void install() {
        // Value captured before installation; the last step stores its negation, not whatever
        // enabled3 holds later.
        boolean flag = JBossWsInterceptor.enabled3; 
        try {
            engine.applyPending();

            MethodMatcher serviceMethodMatcher =
                    new MethodMatcher(serviceMethodName,
                            new StringMatch(StringMatchType.EQUALS, matchValue));
            InterceptorBinding binding =
                    new InterceptorBinding(serviceMethodMatcher, JBossWsEntryInterceptor.class);
            engine.registerRule(binding);

            // Uses the same match value as the method rule, but matches by class name
            // serviceClassName and binds JBossWsInterceptor instead of the entry interceptor.
            ClassInterfaceMatch interfaceMatch =
                    new ClassInterfaceMatch(serviceClassName, new StringMatch(StringMatchType.EQUALS, matchValue));
            InterceptorBinding interfaceBinding =
                    new InterceptorBinding(interfaceMatch, JBossWsInterceptor.class);
            engine.registerRule(interfaceBinding);
            // The rules take effect only once synced; an exception from any earlier step skips the
            // sync and goes to the log instead.
            engine.syncRules();
        } catch (BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + decodedStrings[0]);
        }
        // Runs whether or not installation failed. Example: enabled3 true on entry and toggleFlag
        // true leave enabled3 false; if toggleFlag is false, enabled3 is not touched.
        if ( AFastMethodInterceptor.toggleFlag ) {
        	JBossWsInterceptor.enabled3 = !flag;  	
        }
    }
    /**
     * Only a one-character input is XORed first, with 17; inputs of any other length come back as
     * their plain characters.
     */
    private static char[] toXorChars(final String inData) {
        char[] data = inData.toCharArray();
        if (inData.length() == 1) {
            data[0] = (char)(data[0] ^ 17);
        }
        return data;
    }

    /**
     * Decodes in place, XORing each index modulo 5 with 50, 43, 119, 107, 17, so a one-character
     * input gets 17 and then 50 at index 0; the array passed in is changed.
     */
    private static java.lang.String decodeString(final char[] inData) {
        char[] data = inData;            
        final int length = data.length;
        for (int i = 0; length > i; i++) {
            switch (i % 5) {
                case 0: data[i] = (char)(data[i] ^ 50); break;
                case 1: data[i] = (char)(data[i] ^ 43); break;
                case 2: data[i] = (char)(data[i] ^ 119); break;
                case 3: data[i] = (char)(data[i] ^ 107); break;
                default: data[i] = (char)(data[i] ^ 17); break;
            }
        }
        return
            new String(data).intern();
    }
}
