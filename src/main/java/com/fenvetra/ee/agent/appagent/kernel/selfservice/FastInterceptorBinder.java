/*
 * Registers interceptors for two target classes with the bytecode engine, and can later remove
 * them again. The constructor binds the two interceptor instances. register() adds exact-name
 * match keys for both classes to the transaction monitor's instrumentation context. It then builds
 * four bindings, a no-argument rule and an argument rule list per class, and submits them through
 * a registrar in a begin, add, commit sequence. unregister() reuses the stored registrar and
 * bindings in a beginRemoval, remove, commit sequence. All constant strings are produced at class
 * initialization by xorDecode over toXorChars output.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the self-service interceptors with the bytecode engine and
 * removes them again.
 */
class FastInterceptorBinder {

    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars(""))); //$NON-NLS-1$
	
	/** First class whose methods are intercepted. */
	private static final String matchPrimary = xorDecode(toXorChars("")); //$NON-NLS-1$

	/** Second class whose methods are intercepted. */
	private static final String matchSecondary = xorDecode(toXorChars("")); //$NON-NLS-1$

	/**
	 * Entries 7, 4 and 5 feed the no-argument rules, entries 3, 2, 1 and 6 feed the argument
	 * rules, and entry 0 is the suffix appended to the class name in error logs.
	 */
	private static final String[] lookupStrings = new String[] {
			xorDecode(toXorChars("")), //$NON-NLS-1$
			xorDecode(toXorChars("")), //$NON-NLS-1$
			xorDecode(toXorChars("")), //$NON-NLS-1$
			xorDecode(toXorChars("")), //$NON-NLS-1$
			xorDecode(toXorChars("")), //$NON-NLS-1$
			xorDecode(toXorChars("")), //$NON-NLS-1$
			xorDecode(toXorChars("")), //$NON-NLS-1$
			xorDecode(toXorChars("")) //$NON-NLS-1$
	};
		
	/**
	 * The descriptors are declared after lookupStrings because static initializers run top to
	 * bottom. Moved above it, they would index a null array and class initialization would fail.
	 */
	private static final MethodDescriptor firstRule
	= new MethodDescriptor(lookupStrings[7], lookupStrings[4], new String[] { });

	private static final MethodDescriptor secondRule
	= new MethodDescriptor(lookupStrings[7], lookupStrings[5], new String[] { });

	private static final MethodDescriptor argRulesFull
	= new MethodDescriptor(lookupStrings[3], lookupStrings[2], new String[] { lookupStrings[1], lookupStrings[6] });
	
	private static final MethodDescriptor argRulesSingle
	= new MethodDescriptor(lookupStrings[3], lookupStrings[2], new String[] { lookupStrings[1], });
	
	/**
	 * The two argument descriptors share their first two entries and differ only in taking one or
	 * two parameter entries. Both classes' argument matchers share this one list.
	 */
	private static final List<MethodDescriptor> argRuleList 
	= Arrays.asList(argRulesSingle, argRulesFull);
	
    /**
     * Assigned only after all four bindings are built, so unregister() can treat null as nothing
     * to remove.
     */
    private PojoInterceptorRegistrar registration;
    
    private InterceptorBinding methodEntryPlain;
    private InterceptorBinding methodEntryArgs;
    private InterceptorBinding methodExitPlain;
    private InterceptorBinding methodExitArgs;
	
	/**
	 * Binds the interceptor instances.
	 */
	FastInterceptorBinder() {
		// The instances are bound here so that they exist before register() creates bindings
		// naming these interceptor classes.
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SelfServiceSocketListenerInterceptor());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SelfServiceSocketBindInterceptor());
	}
	
    /**
     * Attempts to register the interceptors with the weaver.
     */
	void register()
	{
		// These keys use exact string equality on the target class names and are added to the
		// shared context before any binding is made.
		final MatchKey kickKey1 = new MatchKey(
				new StringMatch(StringMatchType.EQUALS, matchPrimary));

		final MatchKey kickKey2 = new MatchKey(
				new StringMatch(StringMatchType.EQUALS, matchSecondary));
		
		try {
			final InstrumentationContext context = TransactionMonitorService.getTransactionMonitor().getInstrumentationContext();

			// add match keys for both classes.
			context.getMatchKeys().add(kickKey1);
			context.getMatchKeys().add(kickKey2);
			
			final MethodMatcher methodMatch1A  = new MethodMatcher(matchPrimary, firstRule);
			methodEntryPlain = new InterceptorBinding(methodMatch1A, SelfServiceSocketListenerInterceptor.class);
			
			final MethodMatcher methodMatch1B  = new MethodMatcher(matchPrimary, argRuleList);
			methodEntryArgs = new InterceptorBinding(methodMatch1B, SelfServiceSocketBindInterceptor.class);
			
			final MethodMatcher methodMatch2A = new MethodMatcher(matchSecondary, secondRule);
			methodExitPlain = new InterceptorBinding(methodMatch2A, SelfServiceSocketListenerInterceptor.class);
			
			final MethodMatcher methodMatch2B = new MethodMatcher(matchSecondary, argRuleList);
			methodExitArgs = new InterceptorBinding(methodMatch2B, SelfServiceSocketBindInterceptor.class);
			
			// The registrar works on the same context. The bindings must be added between begin()
			// and commit().
			registration = new PojoInterceptorRegistrar(logger, context, true);
			registration.begin();
			registration.addBinding(methodEntryPlain);
			registration.addBinding(methodEntryArgs);
			registration.addBinding(methodExitPlain);
			registration.addBinding(methodExitArgs);
			registration.commit();
		} catch (BciEngineException2 ex) {
			// Any engine failure in the block is logged under the class's simple name plus a
			// suffix, and register() returns normally. Fields assigned before the failure keep
			// their values.
			ex.log(logger, getClass().getSimpleName() + lookupStrings[0]);
		}
	}

	/**
	 * Deregisters the interceptors from the weaver.
	 */
	void unregister() {
		// Null if register() was never called or failed before creating the registrar; in that
		// case removal is skipped.
		if (registration != null) {
			try {
				registration.beginRemoval();
				registration.removeBinding(methodEntryPlain);
				registration.removeBinding(methodEntryArgs);
				registration.removeBinding(methodExitPlain);
				registration.removeBinding(methodExitArgs);
				registration.commit();
			} catch (BciEngineException2 ex) {
			    ex.log(logger, getClass().getSimpleName() + lookupStrings[0]);
			}
		}
	}

	/**
	 * Only a one-character input has its char XORed with 'a'. Empty or longer input is returned as
	 * its plain char array, so only xorDecode's mask applies to it.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();

		if (chars.length == 1) {
			chars[0] ^= (char)'a';
		}
		
		return chars;
	}
	
	/** Decodes an XOR-masked string literal. */
	private static String xorDecode(char chars[]) {
		// Each char is XORed with a key chosen by index mod 5: index 0 uses 'W', 1 and 4 use 'a',
		// 2 uses '?', 3 uses 22. Index 5 restarts the cycle with 'W'. An empty array skips the
		// loop.
		for (int xIdx = 0, xLimit = chars.length; xIdx < xLimit; xIdx = xIdx + 1) {
			int shiftValue = xIdx % 5;
			int xorWord;
			
			switch (shiftValue)
			{
			case 1:
				xorWord = (char) 'a';
				break;
			case 2:
				xorWord = (char) '?';
				break;
			case 3:
				xorWord = (char)22;
				break;
			case 4:
				xorWord = (char) 'a';
				break;
			default:
				xorWord = (char) 'W';
			}
			
			chars[xIdx] = (char) (chars[xIdx] ^ xorWord);
		}
		
		// The decoded text is interned, so equal constants share one String instance.
		return new String(chars).intern();
	}
}
