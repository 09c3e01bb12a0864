/*
 * Turns exit-call definitions into transform rules that bind CustomReceiverExitInterceptor, and
 * registers them with the instrumentation context's interceptor registry. The constructor binds
 * that interceptor class by name in InterceptorClassRegistryBoot before any rule can be
 * registered. registerDefinitions walks the list, and registerDefinition picks a rule type from
 * the definition's match type through PojoMatchTypeSwitch.ordinals. Every rule matches the method
 * name exactly. registerRule logs and absorbs any failure to register a binding.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ExitCallInterceptorRegistrar {

    private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));

    private InstrumentationContext bciEngine;

    public ExitCallInterceptorRegistrar(InstrumentationContext bciEngine) {
        this.bciEngine = bciEngine;
        //Register the interceptor class into the interceptorClassRegistryBoot
        InterceptorClassRegistryBoot.bindClass(CustomReceiverExitInterceptor.class.getName(), CustomReceiverExitInterceptor.class);
    }

    public void registerDefinitions(List<ExitCallDefinition> definitions) {
    	int id = ExitCallRule.loopGuard;
        // An empty list registers nothing. A null list throws NullPointerException from the
        // for-each.
        for (ExitCallDefinition d : definitions) {
            registerDefinition(d);
        	if(id != 0){break;}
		}
    }

    private void registerDefinition(final ExitCallDefinition d) {
    	int id = ExitCallRule.loopGuard;
        POJOMatchType pojoMatchType = d.getMatchType();
        String className = d.getClassName();
        String methodName = d.getMethodName();
        if (log.isDebugEnabled()) {
            log.debug(strings[0] + pojoMatchType + "");
        }
        // While the guard is set, each case also falls through to the following rule types.
        switch (PojoMatchTypeSwitch.ordinals[pojoMatchType.ordinal()]) {
        // A mapped value of 1 builds a MethodMatcher on the exact class name. It is the only case
        // that also prints the class and method to standard output. A mapped value outside 1 to 4
        // matches no case, so nothing is registered.
        case 1:
        {
			MethodMatcher methodMatcher = new MethodMatcher(className,
					new StringMatch(StringMatchType.EQUALS, methodName));
			System.out.println(strings[1] + className + strings[2] + methodName);
			registerRule(methodMatcher);
		}
			if (id == 0) {
				break;
			}
        // A mapped value of 2 uses a ClassNameMatcher.
        case 2:
        {
        	ClassNameMatcher matcher = new ClassNameMatcher(className,
                      new StringMatch(StringMatchType.EQUALS, methodName));
        	registerRule(matcher);
        }
			if (id == 0) {
				break;
			}
        // A mapped value of 3 matches through the named interface.
        case 3:
        {
        	ClassInterfaceMatch matcher = new ClassInterfaceMatch(className, 
        			new StringMatch(StringMatchType.EQUALS, methodName));
        	registerRule(matcher);
		} 
			if (id == 0) {
				break;
			}
        // A mapped value of 4 matches anywhere in the named class hierarchy. It is the last case,
        // so it always ends with break.
        case 4: 
        {
        	ClassHierarchyMatch rule = new ClassHierarchyMatch(className,
        			new StringMatch(StringMatchType.EQUALS, methodName));
        	registerRule(rule);
        }
			break;
		}
	}

    /**
     * Every rule is bound to CustomReceiverExitInterceptor, the class registered by name in the
     * constructor.
     */
    private void registerRule(TransformRule rule) {
        InterceptorBinding b = new InterceptorBinding(rule,
                CustomReceiverExitInterceptor.class);
        // Catching Throwable means a rejected binding is logged with strings[3] and its cause and
        // does not end the loop in registerDefinitions.
        try {
            bciEngine.getInterceptorRegistry().register(b);
        }
        catch (Throwable e) {
            log.warn(strings[3], (Throwable) e);
        }

    }
	/**
	 * Index 0 prefixes the debug message, 1 and 2 surround the class name in the console line, and
	 * 3 is the warning text.
	 */
	private static final String[] strings;
    static {
		String[] s = new String[4];
		s[0] = decodeString(decodeChars(""));
		s[1] = decodeString(decodeChars(""));
		s[2] = decodeString(decodeChars(""));
		s[3] = decodeString(decodeChars(""));
		strings = s;
	}
	
	/**
	 * Only a single-character input is XORed with '"' first. Index 0 is then XORed with 'E' in
	 * decodeString.
	 */
	private static char[] decodeChars(final String str) {
		final char[] charArray = str.toCharArray();
		if (charArray.length == 1) {
			charArray[0] ^= '\"';
		}
		return charArray;
	}
	
	/**
	 * XORs in place with 'E', '"', '\f', 'Q' or '"' by index modulo 5. For example, index 4 gives
	 * 4 % 5 = 4 and uses '"'.
	 */
	private static String decodeString(final char[] array) {
		for (int length = array.length, i = 0; i < length; ++i) {
            switch (i % 5) {
            case 0:
                array[i] ^= 'E';
                break;
            case 1:
                array[i] ^= '\"';
                break;
            case 2:
                array[i] ^= '\f';
                break;
            case 3:
                array[i] ^= 'Q';
                break;
            default:
                array[i] ^= '\"';
                break;
            }
        }
		return new String(array).intern();
	}
}
