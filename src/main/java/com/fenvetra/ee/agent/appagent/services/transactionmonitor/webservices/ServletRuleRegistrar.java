/*
 * Registers bytecode-instrumentation rules for servlet-based web service handling. The constructor
 * registers two path strings as SERVLET call types and binds three interceptor classes by name.
 * install then adds three matcher-to-interceptor bindings and the intercepted methods for both
 * paths through a PojoInterceptorRegistrar delegate. Everything is added between beginRegistration
 * and completeRegistration. A BCI engine failure is logged rather than thrown, and
 * completeRegistration is then skipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletDispatchInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServletRuleRegistrar extends ServletInterceptorBase {

    private static final Logger logger;

    public static final String servletPath;
    public static final String servletAltPath;

    private static final String dispatchValue;
    private static final String dispatchKey;
    private static final String classValue;
    private static final String classKey;
    private static final String handlerValue;
    private static final String handlerKey;

    /**
     * This registrar, created per instance in the constructor, collects every binding that install
     * adds.
     */
    private final PojoInterceptorRegistrar delegate;

    private static final String[] strings;

    static {
        // Every constant must be set here before any constructor runs, because the constructor
        // passes servletPath, servletAltPath and strings[1] to the snapshot context.
        String[] decoded = new String[2];
        servletAltPath = decode(toChars(""));
        dispatchValue = decode(toChars(""));
        dispatchKey = decode(toChars(""));
        classValue = decode(toChars(""));
        classKey = decode(toChars(""));
        handlerValue = decode(toChars(""));
        servletPath = decode(toChars(""));
        handlerKey = decode(toChars(""));
        decoded[0] = decode(toChars(""));
        decoded[1] = decode(toChars(""));
        strings = decoded;
        logger = Logger.getLogger(decode(toChars("")));
    }

    public ServletRuleRegistrar(InstrumentationContext context, SnapshotContext snapshotContext) {
        super(context);
        this.delegate = new PojoInterceptorRegistrar(logger, context);
        // Both paths are registered with the same call type and third argument, so they are
        // treated identically.
        snapshotContext.registerCallType(servletPath, CallType.SERVLET, strings[1]);
        snapshotContext.registerCallType(servletAltPath, CallType.SERVLET, strings[1]);

        // Each interceptor class is bound under its fully qualified name before install refers to
        // it in a binding.
        InterceptorClassRegistryBoot.bindClass(InstrumentationState.class.getName(), InstrumentationState.class);
        InterceptorClassRegistryBoot.bindClass(CxfWebServiceInterceptor.class.getName(), CxfWebServiceInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ServletDispatchInterceptor.class.getName(), ServletDispatchInterceptor.class);
    }

    public void install() {
    	try {
    		// beginRegistration must come first and completeRegistration last. A
    		// BciEngineException2 from any step jumps to the catch, so the remaining rules and
    		// completeRegistration are skipped.
    		delegate.beginRegistration();
    		
    		// Rules are added in this order: class rule, handler rule, dispatch rule, then the
    		// intercepted methods for both paths.
    		addClassRule();
    		addHandlerRule();
    		addDispatchRule();
    		addInterceptedMethods(ServletRuleRegistrar.servletPath, servletAltPath);
    		
    		delegate.completeRegistration();
    	}
    	catch (BciEngineException2 e) {
    		// The exception logs itself with the class's simple name plus a fixed suffix, and
    		// install returns normally.
    		e.log(ServletRuleRegistrar.logger, getClass().getSimpleName() + strings[0]);
    	}
    }

    private void addHandlerRule() {
	// Exact-equality match on handlerValue under the handlerKey matcher name, bound to
	// CxfWebServiceInterceptor.
	MethodMatcher handlerRule = new MethodMatcher(handlerKey, new StringMatch(StringMatchType.EQUALS, handlerValue));
	InterceptorBinding handlerBinding = new InterceptorBinding(handlerRule, CxfWebServiceInterceptor.class);
	delegate.addInterceptorBinding(handlerBinding);
    }

    private void addClassRule() {
	// Same pattern as the handler rule, but an exact classValue match is bound to
	// InstrumentationState.
	MethodMatcher classRule = new MethodMatcher(classKey, new StringMatch(StringMatchType.EQUALS, classValue));
	InterceptorBinding classBinding = new InterceptorBinding(classRule, InstrumentationState.class);
	delegate.addInterceptorBinding(classBinding);
    }

    private void addDispatchRule() {
	// ServletDispatchInterceptor was also bound in the constructor. The rule below binds it for an
	// exact match on dispatchValue.
	InterceptorClassRegistryBoot.bindClass(ServletDispatchInterceptor.class.getName(),
					       ServletDispatchInterceptor.class);
		MethodMatcher dispatchRule = new MethodMatcher(dispatchKey, new StringMatch(StringMatchType.EQUALS, dispatchValue));
		InterceptorBinding dispatchBinding = new InterceptorBinding(dispatchRule, ServletDispatchInterceptor.class);
		delegate.addInterceptorBinding(dispatchBinding);
	}

    @Override
    protected Logger getLogger() {
	// Supplies the static logger to the base class.
	return logger;
    }

    // first step of decoding an obfuscated string constant
    private static char[] toChars(String s) {
        // Only a one-character string gets this extra XOR before decode; longer strings pass
        // through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x79;
        }
        return chars;
    }

    // second step of decoding an obfuscated string constant
    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its index modulo 5, and the result is
        // interned so equal strings share one instance.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
