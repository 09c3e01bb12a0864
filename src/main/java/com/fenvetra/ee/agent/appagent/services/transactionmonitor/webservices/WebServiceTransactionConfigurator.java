/*
 * Installs a servlet rule and a web-service client method rule on the bytecode engine. The
 * constructor registers a servlet snapshot key and binds ServletEntryInterceptor and
 * WebServiceInterceptorDefinition by name. When InvokedObjectCallInfo.enabled is set, it also
 * flips the shared AFastMethodInterceptor.toggleFlag. install runs afterwards: it registers both
 * rules and syncs them. If toggleFlag is then true, it stores the inverse of the enabled value it
 * read on entry. The client rule matches on a MethodDescriptor built by createMatchConfig rather
 * than on a plain string match.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceTransactionConfigurator {
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    /**
     * Index 0 goes to the snapshot registration; index 1 is the suffix of the failure log message.
     */
    private static final String[] decodedStrings = new String[] {
        decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };
    public static final String methodNameA = decodeString(toXorChars(""));
    /**
     * Used twice in createMatchConfig: as the descriptor's second constructor argument and as its
     * second added parameter.
     */
    public static final String tcValue = decodeString(toXorChars(""));
    public static final String classNameA = decodeString(toXorChars(""));
    public static final String matchValueB = decodeString(toXorChars(""));
    public static final String servletKey = decodeString(toXorChars(""));
    public static final String matchValueA = decodeString(toXorChars(""));

    private final PojoInterceptorRegistrar engine;

    /**
     * Constructor.
     */
    public WebServiceTransactionConfigurator(InstrumentationContext ctx, SnapshotContext snapshotCtx) {
        // Captured first, so the toggle reflects enabled as it was when the configurator was
        // built.
        boolean flag = InvokedObjectCallInfo.enabled;
        engine = new PojoInterceptorRegistrar(logger, ctx);
        snapshotCtx.register(servletKey, CallType.SERVLET, decodedStrings[0]);
        InterceptorClassRegistryBoot.bindClass(ServletEntryInterceptor.class.getName(), ServletEntryInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebServiceInterceptorDefinition.class.getName(), WebServiceInterceptorDefinition.class);
        // Example: enabled true flips toggleFlag from false to true, or from true to false;
        // enabled false leaves it unchanged.
        if ( flag ) {
            AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
        }
    }

    public void install() {
        // Entry value of enabled; the last step writes its negation, whatever enabled holds by
        // then.
        boolean flag = InvokedObjectCallInfo.enabled;
        try {
            engine.applyPending();

            // Matcher on classNameA with an EQUALS match on matchValueB, bound to
            // ServletEntryInterceptor.
            MethodMatcher servletCreationMatcher =
                    new MethodMatcher(classNameA,
                            new StringMatch(StringMatchType.EQUALS, matchValueB));
            InterceptorBinding servletBinding =
                    new InterceptorBinding(servletCreationMatcher, ServletEntryInterceptor.class);
            engine.registerRule(servletBinding);

            // Unlike the first rule, this matcher uses the descriptor from createMatchConfig
            // instead of a StringMatch.
            MethodMatcher wsClientMatcher =
                    new MethodMatcher(methodNameA, createMatchConfig());
            InterceptorBinding wsClientBinding =
                    new InterceptorBinding(wsClientMatcher, WebServiceInterceptorDefinition.class);
            engine.registerRule(wsClientBinding);

            // Rules are applied only here; an engine exception in an earlier step skips the sync
            // and is logged.
            engine.syncRules();
        } catch (BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + decodedStrings[1]);
        }
        // Runs after success or failure alike, since it sits outside the try block.
        if ( AFastMethodInterceptor.toggleFlag ) {
            InvokedObjectCallInfo.enabled = !flag;
        }
    }

    /**
     * Builds a descriptor from matchValueB and tcValue, then adds matchValueA and tcValue as
     * parameters in that order; each call builds a new descriptor.
     */
    private MethodDescriptor createMatchConfig() {
        MethodDescriptor matchConfig =
                new MethodDescriptor(WebServiceTransactionConfigurator.matchValueB,
                        WebServiceTransactionConfigurator.tcValue);
        matchConfig.addParameter(WebServiceTransactionConfigurator.matchValueA);
        matchConfig.addParameter(WebServiceTransactionConfigurator.tcValue);
        return matchConfig;
    }

    /**
     * Only a one-character input is XORed first, with 114; inputs of other lengths are returned as
     * their plain characters.
     */
    private static char[] toXorChars(final String inData) {
        char[] data = inData.toCharArray();
        if (inData.length() == 1) {
            data[0] = (char)(data[0] ^ 114);
        }
        return data;
    }

    /**
     * Decodes in place, with keys 39, 45, 121, 48, 114 chosen by index modulo 5; index 5 wraps
     * back to 39.
     */
    private static java.lang.String decodeString(final char[] inData) {
        char[] data = inData;
        final int length = data.length;
        for (int i = 0; length > i; i++) {
            switch (i % 5) {
                case 0: data[i] = (char)(data[i] ^ 39); break;
                case 1: data[i] = (char)(data[i] ^ 45); break;
                case 2: data[i] = (char)(data[i] ^ 121); break;
                case 3: data[i] = (char)(data[i] ^ 48); break;
                default: data[i] = (char)(data[i] ^ 114); break;
            }
        }
        return
            new String(data).intern();
    }
}
