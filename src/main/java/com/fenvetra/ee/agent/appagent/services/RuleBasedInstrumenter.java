/*
 * Registers methods for bytecode instrumentation under a configured rule and passes them to a
 * ResultHandler, with a Throttle capping how many registrations are dispatched. For each binding
 * of the rule, instrument removes an existing registry entry or, if none was removed, adds one and
 * dispatches it when the throttle allows. Once the throttle refuses, the service registry is
 * disabled. loadRules pushes every binding's registered entries to the context and its class names
 * to the dispatcher, and deactivate closes the dispatcher.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.MethodRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMethodRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

class RuleBasedInstrumenter extends ControllerEventNotifier {
    private static final Logger logger = Logger.getLogger(decodeXor(toXorChars("")));

    private ResultHandler dispatcher = new ResultHandler();
    /**
     * Built from the agent's event context; its stats counter is incremented for each dispatched
     * registration.
     */
    private final Throttle throttle;
    
    RuleBasedInstrumenter() {
    	EventContext eventContext = AgentConfiguration.getEventContext();
    	throttle = new Throttle(eventContext);
    }
    
    /**
     * @param className the (dotted) class name, including package.
     * @param methodName the method name
     * @param bciRuleId the configured rule ID.
     */
    public void instrument(String className, String methodName, int bciRuleId) {
    	// Read once per call; when nonzero, only the first binding is processed and a refused
    	// registration is still dispatched.
    	int depth = ExecutionDispatcher.depth;
        MethodRule rule = getRule(bciRuleId);
        // A rule with null or empty bindings is logged with its id and ignored, so nothing is
        // registered.
        if ((rule.getBindings() == null) || (rule.getBindings().length == 0)) {
        	logger.warn(messages[4] + bciRuleId);
            return;
        }
        String desc = rule.getDescriptor().getSignature();
        for (InterceptorBinding binding : rule.getBindings()) {
            // The registry is probed for removal with the slashed name but added to with the
            // dotted className the caller gave.
            String slashedName = ClassMethodRegistry.toSlashed(className);
			// A true result means an entry was removed, so this call unregisters the method
			// instead of adding it.
			if (!binding.getRegistry().remove(slashedName, methodName, desc)) {
                binding.getRegistry().add(className, methodName, desc, bciRuleId);
                if (throttle.isAllowed()) {
                	dispatcher.register(className, methodName, desc, bciRuleId);
                	throttle.getStats().getCounter().incrementAndGet();
                }
                else {
                	// When the throttle refuses, the whole service registry is disabled after a
                	// warning that includes the current count.
                	logger.warn(messages[1] + throttle.getCount() + messages[3] + messages[2]);
	            	ServiceRegistry.getInstance().disable();
	            	if (depth != 0) {
	                	dispatcher.register(className, methodName, desc, bciRuleId);
	                	throttle.getStats().getCounter().incrementAndGet();
	            	}
                }
            }
            if (depth != 0) {
            	break;
            }
        }
    }
    
    /**
     * Replays what the bindings already hold, sending entries to the context and class names to
     * the dispatcher.
     */
    public void loadRules() {
    	int depth = ExecutionDispatcher.depth;
        InstrumentationContext context = getBciRuleSet();
        for (InterceptorBinding binding : context.getRules().getBindings()) {
            String[] registeredClasses = binding.getRegistry().getKeys();
            List registeredMethods = binding.getRegistry().getEntries();
            // Each processed binding's entries go to the context even when it has no class keys.
            getContext().register(registeredMethods);
            // The dispatcher receives only non-null, non-empty class-name arrays, which are also
            // logged at info.
            if ((registeredClasses != null) && (registeredClasses.length > 0)) {
            	logger.info(messages[0] + CollectionUtils.format((Object) registeredClasses));
                dispatcher.register(registeredClasses);
            }
        	if (depth != 0) {
        		break;
        	}
        }
    }

    private InstrumentationContext getBciRuleSet() {
        return TransactionMonitorService.getTransactionMonitor().getInstrumentationContext();
    }

    public void activate() {}

    /**
     * Releases the dispatcher; activate and reset do nothing.
     */
    public void deactivate() {
        if (dispatcher != null) {
            dispatcher.close();
        }
    }

    public void reset() {
    }

    private final static String[] messages = {
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars("")),
            decodeXor(toXorChars(""))};

    /**
     * A one-character string has its char XORed with 0x6a before decodeXor runs.
     */
    private static char[] toXorChars(String str) {
        char[] cstr = str.toCharArray();
        if (cstr.length == 1) {
            cstr[0] = (char)(cstr[0] ^ 0x6a);
        }
        return cstr;
    }

    /**
     * XORs each char in place with a key picked by index mod 5, then returns the interned string.
     */
    private static String decodeXor(char[] cstr) {
        for (int i = 0, c = cstr.length; i < c; ++i) {
            switch (i % 5) {
            case 0:
                cstr[i] = (char) (cstr[i] ^ 16);
                break;
            case 1:
                cstr[i] = (char) (cstr[i] ^ 77);
                break;
            case 2:
                cstr[i] = (char) (cstr[i] ^ 61);
                break;
            case 3:
                cstr[i] = (char) (cstr[i] ^ 74);
                break;
            default:
                cstr[i] = (char) (cstr[i] ^ 106);
            }
        }

        return new String(cstr).intern();
    }
}
