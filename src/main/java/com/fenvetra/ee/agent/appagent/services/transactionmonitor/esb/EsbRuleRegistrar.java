/*
 * Registers six method-to-interceptor bindings for the ESB interceptors. The constructor binds
 * each interceptor class under its own class name in InterceptorClassRegistryBoot and creates a
 * PojoInterceptorRegistrar with the superclass's logger and context. register() then builds each
 * binding from a MethodMatcher, made of one strings entry and an exact-match StringMatch, and adds
 * it to that registrar. All match text and the logger name are produced once by the static
 * initializer through xorChars, then xorString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractRuleSync;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Registers interceptors for Synapse.
 */
public class EsbRuleRegistrar extends AbstractRuleSync {
    private static final Logger logger;
    private static final String mainMatchPattern;
    private static final String secondaryMatchPattern;

    /**
     * Created once in the constructor and receives every binding that register() adds.
     */
    private final PojoInterceptorRegistrar ruleRegistry;
    /**
     * Holds eight entries, indices 0 to 7, filled by the static initializer; register() reads each
     * of them at least once.
     */
    private static final String[] strings;

    public EsbRuleRegistrar(InstrumentationContext context) {
        super(logger, context);
	    boolean b = SynapseCorrelationInterceptor.enabled;
        // The five classes bound here are exactly the five interceptor classes register() uses,
        // each keyed by its own getName() value.
        InterceptorClassRegistryBoot.bindClass(HttpInterceptor.class.getName(), HttpInterceptor.class);
	    InterceptorClassRegistryBoot.bindClass(ContextCloneInterceptor.class.getName(), ContextCloneInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(HttpDecoratorInterceptor.class.getName(), HttpDecoratorInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(SynapseHttpNioDecoratorInterceptor.class.getName(), SynapseHttpNioDecoratorInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(SynapseServerWorkerInterceptor.class.getName(), SynapseServerWorkerInterceptor.class);
        this.ruleRegistry = new PojoInterceptorRegistrar(logger, context);
        if (AFastMethodInterceptor.toggleState) {
	        SynapseCorrelationInterceptor.enabled = !b;
        }
    }


    public void register() {
	    boolean b = SynapseCorrelationInterceptor.enabled;
        // Each binding is added as soon as it is built, so the registrar receives them in the
        // order written; methodMatcher and binding are reused for each one.
        MethodMatcher methodMatcher = new MethodMatcher(strings[5],
                new StringMatch(StringMatchType.EQUALS, mainMatchPattern));
        InterceptorBinding binding = new InterceptorBinding(methodMatcher, // Matcher
                HttpInterceptor.class // Interceptor
        );
        this.ruleRegistry.addInterceptorBinding(binding);

        methodMatcher = new MethodMatcher(strings[5],
                new StringMatch(StringMatchType.EQUALS, secondaryMatchPattern));
        binding = new InterceptorBinding(methodMatcher, // Matcher
                SynapseServerWorkerInterceptor.class // Interceptor
        );
        this.ruleRegistry.addInterceptorBinding(binding);
        // Together with the previous binding, this attaches SynapseServerWorkerInterceptor at two
        // matchers, strings[5] and strings[0], both matching secondaryMatchPattern.
        methodMatcher = new MethodMatcher(strings[0],
                new StringMatch(StringMatchType.EQUALS, secondaryMatchPattern));
        binding = new InterceptorBinding(methodMatcher, // Matcher
                SynapseServerWorkerInterceptor.class // Interceptor
        );
        this.ruleRegistry.addInterceptorBinding(binding);
	    // The last three bindings take both matcher values from strings (6 with 1, 3 with 2, 4
	    // with 7) instead of the two named patterns.
	    methodMatcher = new MethodMatcher(strings[6],
		    new StringMatch(StringMatchType.EQUALS, strings[1]));
	    binding = new InterceptorBinding(methodMatcher, // Matcher
		    ContextCloneInterceptor.class // Interceptor
	    );
	    this.ruleRegistry.addInterceptorBinding(binding);

	    methodMatcher = new MethodMatcher(strings[3],
                new StringMatch(StringMatchType.EQUALS, strings[2]));
        binding = new InterceptorBinding(methodMatcher, // Matcher
                HttpDecoratorInterceptor.class // Interceptor
        );
        this.ruleRegistry.addInterceptorBinding(binding);
        methodMatcher = new MethodMatcher(strings[4],
	        new StringMatch(StringMatchType.EQUALS, strings[7]));
        binding = new InterceptorBinding(methodMatcher, // Matcher
                SynapseHttpNioDecoratorInterceptor.class // Interceptor
        );
        this.ruleRegistry.addInterceptorBinding(binding);

	    if (b) {
		    AFastMethodInterceptor.toggleState = !AFastMethodInterceptor.toggleState;
	    }
    }

	static {
		String[] decoded = new String[8];
		mainMatchPattern = xorString(xorChars(""));
		secondaryMatchPattern = xorString(xorChars(""));
		decoded[0] = xorString(xorChars(""));
		decoded[1] = xorString(xorChars(""));
		decoded[2] = xorString(xorChars(""));
		decoded[3] = xorString(xorChars(""));
		decoded[4] = xorString(xorChars(""));
		decoded[5] = xorString(xorChars(""));
		decoded[6] = xorString(xorChars(""));
		decoded[7] = xorString(xorChars(""));
		strings = decoded;
		logger = Logger.getLogger(xorString(xorChars("")));
	}

	/**
	 * Only a one-character input is changed here, by XOR with 62, before xorString applies its own
	 * key; for example, char code 100 becomes 100 ^ 62 = 90 here, then 90 ^ 66 = 24 at index 0.
	 */
	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 62);
		}
		return chars
				;
	}

	// XOR-decodes an obfuscated string constant with a repeating five-value key.
	private static String xorString(char[] chars) {
		// The key depends only on i % 5, so index 7 uses 122 and index 10 uses 66; running the
		// routine twice returns the original characters.
		for (int i = 0, len = chars.length; i < len; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 66;
					break;
				case 1:
					key = 117;
					break;
				case 2:
					key = 122;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 62;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The array is changed in place and the result interned, so equal results share one String
		// instance.
		return new String(chars).intern();
	}
}
