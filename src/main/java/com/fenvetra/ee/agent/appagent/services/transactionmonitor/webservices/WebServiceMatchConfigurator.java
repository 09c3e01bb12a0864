/*
 * Installs two method rules that bind matching methods to WebServiceRequestInterceptor and
 * Oc4jHttpCorrelationInterceptor. The constructor binds both interceptor classes by name. It may
 * also invert ServletRegistry.flag, depending on the shared AFastMethodInterceptor.toggleFlag,
 * whose value depends on which other configurators were built first. install then registers both
 * rules and syncs them. An engine failure is logged rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceMatchConfigurator {
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    /**
     * Suffix appended to the class name in the install failure log message.
     */
    private static final String decodedMessage = decodeString(toXorChars(""));
    private static final String entryMethodName = decodeString(toXorChars(""));
    private static final String servletMatchValue = decodeString(toXorChars(""));
    private static final String entryMatchValue = decodeString(toXorChars(""));
    /**
     * Public method name used by the second rule, matched with EQUALS against servletMatchValue.
     */
    public static final String servletMatchName = decodeString(toXorChars(""));

    private final PojoInterceptorRegistrar engine;

    /**
     * Constructor.
     */
    public WebServiceMatchConfigurator(InstrumentationContext ctx) {
        // Read before toggleFlag is checked; when toggleFlag is set, the stored flag becomes the
        // inverse of this value, so false becomes true.
        boolean flag = ServletRegistry.flag;
        engine = new PojoInterceptorRegistrar(logger, ctx);
        // Both classes are bound here, before install registers the rules that refer to them.
        InterceptorClassRegistryBoot.bindClass(WebServiceRequestInterceptor.class.getName(), WebServiceRequestInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Oc4jHttpCorrelationInterceptor.class.getName(), Oc4jHttpCorrelationInterceptor.class);
        if ( AFastMethodInterceptor.toggleFlag ) {
        	ServletRegistry.flag = !flag;
        }
    }

    public void install() {
        try {
            engine.applyPending();

            MethodMatcher servletMatchMatcher =
                    new MethodMatcher(entryMethodName,
                            new StringMatch(StringMatchType.EQUALS, entryMatchValue));
            InterceptorBinding binding =
                    new InterceptorBinding(servletMatchMatcher, WebServiceRequestInterceptor.class);
            engine.registerRule(binding);

            MethodMatcher servletInterfaceMatch =
            		new MethodMatcher(servletMatchName, new StringMatch(StringMatchType.EQUALS, servletMatchValue));
                        
            InterceptorBinding servletInterfaceRule =
            		new InterceptorBinding(servletInterfaceMatch, Oc4jHttpCorrelationInterceptor.class);
            engine.registerRule(servletInterfaceRule);
            
            // Both rules take effect only here; a failure in any earlier step skips the sync and
            // is logged.
            engine.syncRules();
        } catch (BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + decodedMessage);
        }
    }
    /**
     * Only a one-character input is XORed first, with 121; inputs of other lengths are returned as
     * their plain characters.
     */
    private static char[] toXorChars(final String inData) {
        char[] data = inData.toCharArray();
        if (inData.length() == 1) {
            data[0] = (char)(data[0] ^ 121);
        }
        return data;
    }

    /**
     * Decodes in place, with keys 12, 105, 74, 15, 121 chosen by index modulo 5; index 5 wraps
     * back to key 12.
     */
    private static java.lang.String decodeString(final char[] inData) {
        char[] data = inData;            
        final int length = data.length;
        for (int i = 0; length > i; i++) {
            switch (i % 5) {
                case 0: data[i] = (char)(data[i] ^ 12); break;
                case 1: data[i] = (char)(data[i] ^ 105); break;
                case 2: data[i] = (char)(data[i] ^ 74); break;
                case 3: data[i] = (char)(data[i] ^ 15); break;
                default: data[i] = (char)(data[i] ^ 121); break;
            }
        }
        return
            new String(data).intern();
    }
}
