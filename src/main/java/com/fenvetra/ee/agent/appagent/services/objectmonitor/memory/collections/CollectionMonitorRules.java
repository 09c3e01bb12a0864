/*
 * Installs and removes instrumentation rules that route the listed classes to the collection
 * interceptors, keeping all state in static fields. configure must run first: it stores the
 * InstrumentationContext, creates the two PojoInterceptorRegistrar sessions, binds interceptor
 * instances and seeds match keys, and every later call dereferences those fields. enablePrimary
 * and enableSecondary each open a session, add InterceptorBindings built from built-in, user and
 * additional class lists, and commit; the disable methods commit and then remove match keys.
 * Setters publish lists through AtomicReferences read once per call, and
 * AbstractMemoryInterceptor.stopAfterFirst limits every list loop to its first entry.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorState;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryResetInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.ObjectInstanceCountInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds only static members and has two modes, primary and secondary, each with its own registrar
 * session and its own enable and disable pair.
 */
public class CollectionMonitorRules {

	/**
	 * Assigned in the static block at the end of the class, which runs after every field
	 * initializer above, so no field initializer may log.
	 */
	private static final Logger logger;
	
	/**
	 * Set by configure and read by every add and remove method; before configure runs it is null
	 * and those methods throw NullPointerException.
	 */
	private static InstrumentationContext matchRegistry;
	/**
	 * Receives every binding added by enablePrimary, including the SecondaryCollectionInterceptor
	 * bindings from addSecondaryRules, so all of them share one begin and commit.
	 */
	private static PojoInterceptorRegistrar primarySession;
	/**
	 * Receives the type-rule bindings added by enableSecondary.
	 */
	private static PojoInterceptorRegistrar secondarySession;
	
	/**
	 * Bound to PrimaryCollectionInterceptor by addPrimaryRules only on its default path, that is
	 * when no user primary classes are set or stopAfterFirst is true.
	 */
	public static final String primaryRootClassName = 
			xorDecode(toXorChars("")); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * Bound to SecondaryCollectionInterceptor by addSecondaryRules on the same default path.
	 */
	public static final String secondaryRootClassName = 
			xorDecode(toXorChars("")); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * Public and non-final so configure can swap in a non-empty caller array; configure,
	 * addSecondaryRules and removeSecondaryRules all iterate whatever array is current.
	 */
	public static String[] secondaryClassNames = {
			
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
	};
	
	/**
	 * Replaced by configure when a non-empty array is passed; addPrimaryRules binds each entry and
	 * removePrimaryRules removes an EQUALS key for each entry.
	 */
	public static String[] primaryClassNames = {

			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$

			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$

			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
	};
	
	/**
	 * Bound in both modes: addCommonPrimaryRules binds each entry to PrimaryCollectionInterceptor
	 * with the strings[5] matcher, and addCommonSecondaryRules binds each to
	 * TypeCollectionInterceptor with the shared class filter; no match keys are added for them.
	 */
	public static String[] commonClassNames = {
		
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
	};

	public static String[] reservedClassNames = {
			
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$

			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$

			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$

	};

	public static String[] ignoredClassNames = {

			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$

			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$

			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$

			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
			xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
	};

	
	/**
	 * Each reference holds a whole caller array that a setter swaps in; a null or empty value
	 * means the list is skipped. Builders copy the reference into a local once, so a concurrent
	 * set cannot mix two arrays in one loop. AtomicReference.set stores the caller's array itself,
	 * so later changes to that array are seen by the next read.
	 */
	private static AtomicReference<String[]> secondaryAdditionalClasses = new AtomicReference<String[]>();
	private static AtomicReference<String[]> primaryAdditionalClasses = new AtomicReference<String[]>();
	private static AtomicReference<String[]> primaryAdditionalTypes = new AtomicReference<String[]>();
	private static AtomicReference<String[]> secondaryAdditionalTypes = new AtomicReference<String[]>();
	/**
	 * User lists replace the built-in defaults when non-empty and stopAfterFirst is false, whereas
	 * additional lists are appended after the defaults. Remove methods read the lists again, so a
	 * list changed between enable and disable leads to removing the new entries rather than the
	 * ones added.
	 */
	private static AtomicReference<String[]> secondaryUserClasses = new AtomicReference<String[]>();
	private static AtomicReference<String[]> primaryUserClasses = new AtomicReference<String[]>();
	private static AtomicReference<String[]> primaryUserTypes = new AtomicReference<String[]>();
	private static AtomicReference<String[]> secondaryUserTypes = new AtomicReference<String[]>();
	
	/**
	 * Volatile so a setDisabled call from another thread is seen by the next enablePrimary; it has
	 * no effect on enableSecondary or on any disable method.
	 */
	private static volatile boolean disabled = false;
	
	
	/**
	 * Binds the collection interceptors and registers the secondary class names
	 * with the match registry.
	 * 
	 * @param matchRegistry
	 * @param secondaryClasses replaces the default secondary class names when not empty
	 * @param primaryClasses replaces the default primary class names when not empty
	 */
	public static void configure(
			InstrumentationContext matchRegistry, 
			String[] secondaryClasses,
			String[] primaryClasses) {

		// Read once at entry, so a change to the flag during this call has no effect here; when
		// true the loop below adds only the first secondary name.
		final boolean stopAfterFirst = AbstractMemoryInterceptor.stopAfterFirst;

		CollectionMonitorRules.matchRegistry = matchRegistry;
		// Both sessions are built anew on every configure call and share the logger and registry;
		// earlier session objects are dropped without a commit from here.
		primarySession = new PojoInterceptorRegistrar(logger, matchRegistry, true);
		secondarySession = new PojoInterceptorRegistrar(logger, matchRegistry, true);

		// Binds instances of seven interceptor classes; the bindings built later in this class
		// name three of them by class, TypeCollection, SecondaryCollection and PrimaryCollection.
		// Repeated configure calls bind new instances again.
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TypeCollectionInterceptor());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SecondaryCollectionInterceptor());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PrimaryCollectionInterceptor());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ReferenceCollectionInterceptor());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ArrayCollectionInterceptor());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MemoryResetInterceptor());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ObjectInstanceCountInterceptor());
		
        // A null or empty argument keeps the current array, so passing nothing preserves the
        // defaults or an earlier replacement.
        if (null != secondaryClasses && secondaryClasses.length > 0) {
    		secondaryClassNames = secondaryClasses;
        }

        if (null != primaryClasses && primaryClasses.length > 0) {
        	primaryClassNames = primaryClasses;
        }

        // Adds an EQUALS match key per secondary name at configure time, before any enable call;
        // addSecondaryRules adds the same keys again when it takes its default path.
        for (String secondaryClassName: secondaryClassNames) {
        	CollectionMonitorRules.matchRegistry.getMatchKeys()
        		.addMatchKey(new MatchKey(new StringMatch(
    				StringMatchType.EQUALS,
    				secondaryClassName)));

        	if (stopAfterFirst) {
        		break;
        	}
        }

	}
	
	/**
	 * Takes effect on the next enablePrimary call only; rules already committed are left as they
	 * are.
	 */
	public static void setDisabled(boolean disabled) {
		CollectionMonitorRules.disabled = disabled;
	}

	/**
	 * Read by addSecondaryRules after the built-in secondary names, and again by
	 * removeSecondaryRules.
	 */
	public static void setSecondaryAdditionalClasses(String[] additionalSecondaryClasses) {
		secondaryAdditionalClasses.set(additionalSecondaryClasses);
	}
	
	/**
	 * Read by addPrimaryTypeRules after its default field-write rule, and by
	 * removePrimaryTypeRules.
	 */
	public static void setPrimaryAdditionalTypes(String[] additionalPrimaryTypes) {
		primaryAdditionalTypes .set(additionalPrimaryTypes);
	}
	
	public static void setPrimaryAdditionalClasses(String[] additionalPrimaryClasses) {
		primaryAdditionalClasses.set(additionalPrimaryClasses);
	}

	public static void setSecondaryAdditionalTypes(String[] additionalSecondaryTypes) {
		secondaryAdditionalTypes.set(additionalSecondaryTypes);
	}

	/**
	 * A non-empty list makes addSecondaryRules bind only these classes and return, unless
	 * stopAfterFirst is true.
	 */
	public static void setSecondaryUserClasses(String[] userSecondaryClasses) {
		secondaryUserClasses.set(userSecondaryClasses);
	}
	
	public static void setPrimaryUserClasses(String[] userPrimaryClasses) {
		primaryUserClasses.set(userPrimaryClasses);
	}
	
	/**
	 * A non-empty list replaces the default field-write rule in addPrimaryTypeRules, unless
	 * stopAfterFirst is true.
	 */
	public static void setPrimaryUserTypes(String[] userPrimaryTypes) {
		primaryUserTypes.set(userPrimaryTypes);
	}

	public static void setSecondaryUserTypes(String[] userSecondaryTypes) {
		secondaryUserTypes.set(userSecondaryTypes);
	}

	/**
	 * When disabled, logs and returns without touching the session; otherwise adds secondary,
	 * primary and common bindings into primarySession in that order and commits them once.
	 */
	public static void enablePrimary() {
		
		if (disabled) {
			logger.info(strings[1] + CollectionMonitor.interval + strings[0]);
			return;
		}

		logger.info(strings[3]);

		try {
			
			// begin must precede every addBinding and commit must follow the last; if any step
			// throws BciEngineException2, commit is skipped and the exception is logged and not
			// rethrown.
			primarySession.begin();
			
			// Runs first and writes into primarySession too, so its bindings are committed by the
			// same commit as the primary ones.
			addSecondaryRules();			
			addPrimaryRules();
			addCommonPrimaryRules();
			
			primarySession.commit();
			
		} catch (BciEngineException2 ex) {
			ex.log(logger, CollectionMonitorRules.class.getSimpleName() + strings[2]);
		}
			
	}

	private static void addCommonPrimaryRules() {
		
		final boolean stopAfterFirst = AbstractMemoryInterceptor.stopAfterFirst;

			for (String className: commonClassNames) {
				
				// Binds each common class to PrimaryCollectionInterceptor with an EQUALS match on
				// strings[5]; no match key is added for these classes.
				InterceptorBinding interceptorBinding = new InterceptorBinding(
						new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS, strings[5])), PrimaryCollectionInterceptor.class);
				// Primary bindings are always flipped, whereas the secondary builders flip only
				// when the caller's flag asks for it.
				interceptorBinding.flip();
				primarySession.addBinding(interceptorBinding);

				if (stopAfterFirst) {
					break;
				}
			}
		
	}

	/**
	 * Chooses between the user list and the defaults. Example: with primaryUserClasses {A, B} and
	 * stopAfterFirst false, A and B each get an EQUALS key and a binding, then the method returns,
	 * skipping the prefix key, root, built-in and additional classes. With stopAfterFirst true
	 * only A is handled, control falls through to the default path, and that path also takes just
	 * its first entries.
	 */
	private static void addPrimaryRules() {
		
		final boolean stopAfterFirst = AbstractMemoryInterceptor.stopAfterFirst;

		String[] primaryClasses = primaryUserClasses.get();
		
		if (null != primaryClasses && primaryClasses.length > 0) {

			for (String className: primaryClasses) {
				
				CollectionMonitorRules.matchRegistry.getMatchKeys()
	        		.addMatchKey(new MatchKey(new StringMatch(
	    				StringMatchType.EQUALS,
	    				className)));

				InterceptorBinding interceptorBinding = new InterceptorBinding(
						new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS, strings[5])), PrimaryCollectionInterceptor.class);
				interceptorBinding.flip();
				primarySession.addBinding(interceptorBinding);

				if (stopAfterFirst) {
					break;
				}
			}
			
			// Only the user-list case with stopAfterFirst false returns here.
			if (! stopAfterFirst) {
				return;
			}
		}

		// Adds a STARTSWITH key on strings[4]; every enable path adds this same key and every
		// remove method removes it.
		CollectionMonitorRules.matchRegistry.getMatchKeys()
    		.addMatchKey(new MatchKey(new StringMatch(
				StringMatchType.STARTSWITH,
				strings[4])));

		// The root class gets a binding but no match key of its own.
		InterceptorBinding rootInterceptorBinding = new InterceptorBinding(
				new MethodMatcher(primaryRootClassName, new StringMatch(StringMatchType.EQUALS, strings[5])), PrimaryCollectionInterceptor.class);
		rootInterceptorBinding.flip();
		primarySession.addBinding(rootInterceptorBinding);

		for (String className: primaryClassNames) {

			InterceptorBinding interceptorBinding = new InterceptorBinding(
					new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS, strings[5])), PrimaryCollectionInterceptor.class);
			interceptorBinding.flip();
			primarySession.addBinding(interceptorBinding);
			
			if (stopAfterFirst) {
				break;
			}
		}


		// Additional classes are appended after the built-ins, each with an EQUALS key and a
		// binding; a null or empty array adds nothing.
		String[] primaryAdditionalClazzes = primaryAdditionalClasses.get();

		if (null != primaryAdditionalClazzes && primaryAdditionalClazzes.length > 0) {

			for (String primaryAdditionalClass: primaryAdditionalClazzes) {
				
				CollectionMonitorRules.matchRegistry.getMatchKeys()
	        		.addMatchKey(new MatchKey(new StringMatch(
	    				StringMatchType.EQUALS,
	    				primaryAdditionalClass)));

				InterceptorBinding interceptorBinding = new InterceptorBinding(
						new MethodMatcher(primaryAdditionalClass, new StringMatch(StringMatchType.EQUALS, strings[5])), PrimaryCollectionInterceptor.class);
				interceptorBinding.flip();
				primarySession.addBinding(interceptorBinding);
				
				if (stopAfterFirst) {
					break;
				}
			}
		}
	}

	/**
	 * Same user-versus-default choice as addPrimaryRules, but binding
	 * SecondaryCollectionInterceptor; all bindings go into primarySession, not secondarySession,
	 * so they depend on enablePrimary's begin and commit.
	 */
	private static void addSecondaryRules() {

		final boolean stopAfterFirst = AbstractMemoryInterceptor.stopAfterFirst;

		String[] secondaryClasses = secondaryUserClasses.get();
		
		if (null != secondaryClasses && secondaryClasses.length > 0) {

			for (String className: secondaryClasses) {
				
				CollectionMonitorRules.matchRegistry.getMatchKeys()
	        		.addMatchKey(new MatchKey(new StringMatch(
	    				StringMatchType.EQUALS,
	    				className)));

	        	InterceptorBinding interceptorBinding = new InterceptorBinding(
						new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS, strings[5])), SecondaryCollectionInterceptor.class);
	        	interceptorBinding.flip();
	        	primarySession.addBinding(interceptorBinding);

	        	if (stopAfterFirst) {
	        		break;
	        	}
			}
			
			if (! stopAfterFirst) {
				return;
			}
		}
		
    	CollectionMonitorRules.matchRegistry.getMatchKeys()
    		.addMatchKey(new MatchKey(new StringMatch(
				StringMatchType.STARTSWITH,
				strings[4])));

    	InterceptorBinding rootInterceptorBinding = new InterceptorBinding(
				new MethodMatcher(secondaryRootClassName, new StringMatch(StringMatchType.EQUALS, strings[5])), SecondaryCollectionInterceptor.class);
    	rootInterceptorBinding.flip();
		primarySession.addBinding(rootInterceptorBinding);
		
        // Each name already keyed by configure gets its EQUALS key added again here before it is
        // bound.
        for (String secondaryClassName: secondaryClassNames) {

        	CollectionMonitorRules.matchRegistry.getMatchKeys()
        		.addMatchKey(new MatchKey(new StringMatch(
    				StringMatchType.EQUALS,
    				secondaryClassName)));

        	InterceptorBinding interceptorBinding = new InterceptorBinding(
    				new MethodMatcher(secondaryClassName, new StringMatch(StringMatchType.EQUALS, strings[5])), SecondaryCollectionInterceptor.class);
        	interceptorBinding.flip();
			primarySession.addBinding(interceptorBinding);

        	if (stopAfterFirst) {
        		break;
        	}
        }

        String[] additionalSecondaryClazzes = secondaryAdditionalClasses.get();

        if (null != additionalSecondaryClazzes && additionalSecondaryClazzes.length > 0) {

        	for (String additionalSecondaryClazz: additionalSecondaryClazzes) {
				
				CollectionMonitorRules.matchRegistry.getMatchKeys()
	        		.addMatchKey(new MatchKey(new StringMatch(
	    				StringMatchType.EQUALS,
	    				additionalSecondaryClazz)));

	        	InterceptorBinding interceptorBinding = new InterceptorBinding(
						new MethodMatcher(additionalSecondaryClazz, new StringMatch(StringMatchType.EQUALS, strings[5])), SecondaryCollectionInterceptor.class);
	        	interceptorBinding.flip();
	        	primarySession.addBinding(interceptorBinding);

	        	if (stopAfterFirst) {
					break;
				}
			}
        }
	}

	/**
	 * Begins and commits primarySession with nothing added, then removes the match keys of both
	 * rule sets; the removals run only if begin and commit did not throw.
	 */
	public static void disablePrimary() {

		logger.info(strings[11]);

		try {

			primarySession.begin();

			primarySession.commit();
			
			removeSecondaryRules();
			removePrimaryRules();
			
			flush();
			
		} catch (BciEngineException2 ex) {
			ex.log(logger, CollectionMonitorRules.class.getSimpleName() + strings[10]);
		}

	}

	/**
	 * Each removal builds a new MatchKey with the same match type and text as the one added,
	 * rather than keeping the added instance.
	 */
	public static void removeSecondaryRules() {

		final boolean stopAfterFirst = AbstractMemoryInterceptor.stopAfterFirst;

		// This prefix key is added by every enable path and removed by every remove method,
		// including those of the other mode.
		matchRegistry.getMatchKeys().removeMatchKey(new MatchKey(new StringMatch(StringMatchType.STARTSWITH, strings[4])));		

	    for (String className: secondaryClassNames) {
			
			matchRegistry.getMatchKeys().removeMatchKey(
					new MatchKey(new StringMatch(StringMatchType.EQUALS, className)));		

			if (stopAfterFirst) {
				break;
			}
	    }

        String[] additionalSecondaryClazzes = secondaryAdditionalClasses.get();

        if (null != additionalSecondaryClazzes && additionalSecondaryClazzes.length > 0) {

    		for (String additionalSecondaryClazz: additionalSecondaryClazzes) {

    			matchRegistry.getMatchKeys().removeMatchKey(
    					new MatchKey(new StringMatch(StringMatchType.EQUALS, additionalSecondaryClazz)));		

    			if (stopAfterFirst) {
    				break;
    			}
    		}	
        }
        
        String[] secondaryClasses = secondaryUserClasses.get();
        
        if (null != secondaryClasses && secondaryClasses.length > 0) {
        	for (String userSecondaryClass: secondaryClasses) {
        		matchRegistry.getMatchKeys().removeMatchKey(
    					new MatchKey(new StringMatch(StringMatchType.EQUALS, userSecondaryClass)));		
    			
    			if (stopAfterFirst) {
    				break;
    			}
        	}
        }
	}

	public static void removePrimaryRules() {

		final boolean stopAfterFirst = AbstractMemoryInterceptor.stopAfterFirst;
		
		// Same shared prefix key as removeSecondaryRules, so disablePrimary removes it twice in a
		// row.
		matchRegistry.getMatchKeys().removeMatchKey(new MatchKey(new StringMatch(StringMatchType.STARTSWITH, strings[4])));		
		
		for (String className: primaryClassNames) {
			
			matchRegistry.getMatchKeys().removeMatchKey(
					new MatchKey(new StringMatch(StringMatchType.EQUALS, className)));		
			
			if (stopAfterFirst) {
				break;
			}
		}
		
        // Additional and user lists are read afresh here, as in removeSecondaryRules.
        String[] additionalPrimaryClazzes = primaryAdditionalClasses.get();

        if (null != additionalPrimaryClazzes && additionalPrimaryClazzes.length > 0) {

    		for (String additionalPrimaryClazz: additionalPrimaryClazzes) {

    			matchRegistry.getMatchKeys().removeMatchKey(
    					new MatchKey(new StringMatch(StringMatchType.EQUALS, additionalPrimaryClazz)));		

    			if (stopAfterFirst) {
    				break;
    			}
    		}	
        }
        
        
        String[] primaryClasses = primaryUserClasses.get();
        
        if (null != primaryClasses && primaryClasses.length > 0) {
        	
        	for (String userPrimaryClass: primaryClasses) {

        		matchRegistry.getMatchKeys().removeMatchKey(
    					new MatchKey(new StringMatch(StringMatchType.EQUALS, userPrimaryClass)));		

    			if (stopAfterFirst) {
    				break;
    			}
        	}
        }
	}

	public static void flush() {

	}
	
	/**
	 * Clears the capture-disable flag and adds the prefix key before the session opens, so both
	 * stay in place even if the session throws. One ClassFilterRules is then passed to all three
	 * builders as their class matcher, and flip is forwarded to each binding.
	 */
	public static void enableSecondary(boolean flip) {

		logger.info(strings[7]);
		
		FastInterceptorClassRegistryBoot.setDisableCollectionCaptureInstrumentation(false);
		
    	CollectionMonitorRules.matchRegistry.getMatchKeys()
    		.addMatchKey(new MatchKey(new StringMatch(
				StringMatchType.STARTSWITH,
				strings[4])));

        try {
            secondarySession.begin();

            // This single filter instance is shared by every binding built in this call.
            ClassFilterRules classRules = new ClassFilterRules(true, true);
            addPrimaryTypeRules(classRules, flip);

            addSecondaryTypeRules(classRules, flip);
            addCommonSecondaryRules(classRules, flip);
            
            // Reached only if no builder threw; otherwise the exception is logged and the session
            // is left uncommitted.
            secondarySession.commit();

        } catch (BciEngineException2 e) {
        		  e.log(logger, CollectionMonitorRules.class.getSimpleName() + strings[6]);
        }
	}

	/**
	 * Binds each common class to TypeCollectionInterceptor using the shared filter; unlike
	 * addCommonPrimaryRules it has no strings[5] matcher and flips only when asked.
	 */
	private static void addCommonSecondaryRules(BaseMatcher classMatcher, boolean flip) {

		final boolean stopAfterFirst = AbstractMemoryInterceptor.stopAfterFirst;

        for (String className: commonClassNames) {

        	InterceptorBinding interceptorBinding = new InterceptorBinding(
    				new MethodMatcher(className, classMatcher), TypeCollectionInterceptor.class);
			if (flip) {
				interceptorBinding.flip();
			}
			secondarySession.addBinding(interceptorBinding);

        	if (stopAfterFirst) {
        		break;
        	}
        }

	}

	private static void resetSecondary() {

	}

	/**
	 * Same user-versus-default choice as addPrimaryRules, but the default path adds one
	 * field-write rule on strings[14] instead of looping over built-in names, followed by the
	 * additional primary types.
	 */
	private static void addPrimaryTypeRules(BaseMatcher classMatcher, boolean flip) {

 		final boolean stopAfterFirst = AbstractMemoryInterceptor.stopAfterFirst;

 		String[] primaryTypes = primaryUserTypes.get();
		
		
		if (null != primaryTypes && primaryTypes.length > 0) {

			for (String currentPrimaryType: primaryTypes) {

				CollectionMonitorRules.matchRegistry.getMatchKeys()
	        		.addMatchKey(new MatchKey(new StringMatch(
	    				StringMatchType.EQUALS,
	    				currentPrimaryType)));
				
		        InterceptorBinding interceptorBinding = new InterceptorBinding(
						new MethodMatcher(currentPrimaryType, classMatcher), TypeCollectionInterceptor.class);
				if (flip) {
					interceptorBinding.flip();
				}
				secondarySession.addBinding(interceptorBinding);
		        
	        	if (stopAfterFirst) {
					break;
				}
			}
			
			if (! stopAfterFirst) {
				return;
			}
		}
		
    	CollectionMonitorRules.matchRegistry.getMatchKeys()
    		.addMatchKey(new MatchKey(new StringMatch(
				StringMatchType.STARTSWITH,
				strings[4])));

    	// Rule matched by class name, with name matcher, field-write filter and interceptor state
    	TransformRule transformRule = new ClassNameMatcher(strings[14], classMatcher);
		EqualsNameMatcher nameRule = new EqualsNameMatcher(
				new StringMatch(StringMatchType.EQUALS, strings[14]));
		// Matcher, filter and scope are set before the rule is wrapped in a binding, and each call
		// creates new FieldWriteInterceptor and InterceptorState instances.
		transformRule.setMatcher(nameRule);
		transformRule.setFilter(new FieldWriteInterceptor());
		transformRule.setScope(new InterceptorState());

		InterceptorBinding interceptorBinding = new InterceptorBinding(transformRule, TypeCollectionInterceptor.class);
		if (flip) {
			interceptorBinding.flip();
		}
		secondarySession.addBinding(interceptorBinding);

        // Appended after the default rule, each with an EQUALS key and a binding that uses the
        // shared filter.
        String[] additionalPrimaryTypes = primaryAdditionalTypes.get();

        if (null != additionalPrimaryTypes && additionalPrimaryTypes.length > 0) {

        	for (String additionalPrimaryType: additionalPrimaryTypes) {

        		CollectionMonitorRules.matchRegistry.getMatchKeys()
    	        	.addMatchKey(new MatchKey(new StringMatch(
    					StringMatchType.EQUALS,
    					additionalPrimaryType)));
        		
				InterceptorBinding interceptorBinding1 = new InterceptorBinding(
						new MethodMatcher(additionalPrimaryType, classMatcher), 
						TypeCollectionInterceptor.class);
				if (flip) {
					interceptorBinding1.flip();
				}
				secondarySession.addBinding(interceptorBinding1 );
		        
	        	if (stopAfterFirst) {
					break;
				}
			}
        }
       
	}
	
	
	/**
	 * Mirrors addPrimaryTypeRules with the secondary user and additional lists and strings[8];
	 * exclusionMatcher is the same ClassFilterRules instance the other builders receive as
	 * classMatcher.
	 */
	private static void addSecondaryTypeRules(BaseMatcher exclusionMatcher, boolean flip) {

		final boolean stopAfterFirst = AbstractMemoryInterceptor.stopAfterFirst;

		String[] secondaryTypes = secondaryUserTypes.get();
		
		if (null != secondaryTypes && secondaryTypes.length > 0) {

			for (String currentSecondaryType: secondaryTypes) {

				CollectionMonitorRules.matchRegistry.getMatchKeys()
	        		.addMatchKey(new MatchKey(new StringMatch(
	    				StringMatchType.EQUALS,
	    				currentSecondaryType)));

		        InterceptorBinding interceptorBinding = new InterceptorBinding(
						new MethodMatcher(currentSecondaryType, exclusionMatcher), TypeCollectionInterceptor.class);
				if (flip) {
					interceptorBinding.flip();
				}
				secondarySession.addBinding(interceptorBinding);

	        	if (stopAfterFirst) {
					break;
				}
			}
			
			if (! stopAfterFirst) {
				return;
			}
		}
		
    	CollectionMonitorRules.matchRegistry.getMatchKeys()
    		.addMatchKey(new MatchKey(new StringMatch(
				StringMatchType.STARTSWITH,
				strings[4])));

    	// Rule matched by class name, with name matcher, field-write filter and interceptor state
    	TransformRule transformRule = new ClassNameMatcher(strings[8], exclusionMatcher);
		EqualsNameMatcher nameRule = new EqualsNameMatcher(
				new StringMatch(StringMatchType.EQUALS, strings[8]));
		transformRule.setMatcher(nameRule);
		transformRule.setFilter(new FieldWriteInterceptor());
		transformRule.setScope(new InterceptorState());

		// Flipped only when enableSecondary was asked to flip, like every other binding in this
		// mode.
		InterceptorBinding interceptorBinding = new InterceptorBinding(transformRule, TypeCollectionInterceptor.class);
		if (flip) {
			interceptorBinding.flip();
		}
		secondarySession.addBinding(interceptorBinding);

        String[] additionalSecondaryTypes = secondaryAdditionalTypes.get();

        if (null != additionalSecondaryTypes && additionalSecondaryTypes.length > 0) {

        	for (String additionalSecondaryType: additionalSecondaryTypes) {
				
				CollectionMonitorRules.matchRegistry.getMatchKeys()
	        		.addMatchKey(new MatchKey(new StringMatch(
	    				StringMatchType.EQUALS,
	    				additionalSecondaryType)));

	        	InterceptorBinding interceptorBinding1 = new InterceptorBinding(
						new MethodMatcher(additionalSecondaryType, exclusionMatcher), 
						TypeCollectionInterceptor.class);
				if (flip) {
					interceptorBinding1.flip();
				}
				secondarySession.addBinding(interceptorBinding1 );
		        
	        	if (stopAfterFirst) {
					break;
				}
			}
        }
	}
	
	
	/**
	 * Commits secondarySession with nothing added, then removes the type keys; it does not set the
	 * capture-disable flag, which disableCollectionCapture sets separately.
	 */
	public static void disableSecondary() {

		logger.info(strings[12]);

		try {

			secondarySession.begin();
			
			secondarySession.commit();

			removePrimaryTypeRules();
			removeSecondaryTypeRules();

			resetSecondary();

		} catch (BciEngineException2 ex) {
			ex.log(logger, CollectionMonitorRules.class.getSimpleName() + strings[13]);
		}

	}
	

	/**
	 * Only sets the flag; no rules or match keys change, and the next enableSecondary clears the
	 * flag again.
	 */
	public static void disableCollectionCapture() {
		logger.info(strings[9]);
		FastInterceptorClassRegistryBoot.setDisableCollectionCaptureInstrumentation(true);
	}

	/**
	 * Removes the prefix key and the EQUALS keys for additional and user primary types, reading
	 * both lists afresh; bindings are not touched here.
	 */
	private static void removePrimaryTypeRules() {

		final boolean stopAfterFirst = AbstractMemoryInterceptor.stopAfterFirst;

		matchRegistry.getMatchKeys().removeMatchKey(new MatchKey(new StringMatch(StringMatchType.STARTSWITH, strings[4])));		

		String[] additionalPrimaryTypes = primaryAdditionalTypes.get();
	

		if (null != additionalPrimaryTypes && additionalPrimaryTypes.length > 0) {

	  		for (String additionalPrimaryType: additionalPrimaryTypes) {
				
				CollectionMonitorRules.matchRegistry.getMatchKeys()
	        		.removeMatchKey(new MatchKey(new StringMatch(
	    				StringMatchType.EQUALS,
	    				additionalPrimaryType)));

		    	if (stopAfterFirst) {
					break;
				}
	  		}
		}


		String[] userPrimaryTypes = primaryUserTypes.get();
		
      if (null != userPrimaryTypes && userPrimaryTypes.length > 0) {

    		for (String currentPrimaryType: userPrimaryTypes) {

    			CollectionMonitorRules.matchRegistry.getMatchKeys()
    	    		.removeMatchKey(new MatchKey(new StringMatch(
    					StringMatchType.EQUALS,
    					currentPrimaryType)));

    	        if (stopAfterFirst) {
    				break;
    			}
    		}
        }
	}

	/**
	 * Same removal steps as removePrimaryTypeRules, over the secondary additional and user type
	 * lists.
	 */
	private static void removeSecondaryTypeRules() {

		final boolean stopAfterFirst = AbstractMemoryInterceptor.stopAfterFirst;

		matchRegistry.getMatchKeys().removeMatchKey(new MatchKey(new StringMatch(StringMatchType.STARTSWITH, strings[4])));		

		String[] additionalSecondaryTypes = secondaryAdditionalTypes.get();
	

		if (null != additionalSecondaryTypes && additionalSecondaryTypes.length > 0) {

	  		for (String additionalSecondaryType: additionalSecondaryTypes) {
				
				CollectionMonitorRules.matchRegistry.getMatchKeys()
	        		.removeMatchKey(new MatchKey(new StringMatch(
	    				StringMatchType.EQUALS,
	    				additionalSecondaryType)));

		    	if (stopAfterFirst) {
					break;
				}
	  		}
		}


		String[] userSecondaryTypes = secondaryUserTypes.get();
		
      if (null != userSecondaryTypes && userSecondaryTypes.length > 0) {

    		for (String currentSecondaryType: userSecondaryTypes) {

    			CollectionMonitorRules.matchRegistry.getMatchKeys()
    	    		.removeMatchKey(new MatchKey(new StringMatch(
    					StringMatchType.EQUALS,
    					currentSecondaryType)));

    	        if (stopAfterFirst) {
    				break;
    			}
    		}
        }
	}


    /**
     * toCharArray returns a new array, so xorDecode can change chars in place without touching the
     * literal. Only a one-char input is pre-masked with 0x55; together with xorDecode's index-0
     * mask 0x71 that char ends up XORed with 0x24. Longer inputs pass through unchanged.
     */
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x55;
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a repeating five-key XOR
    private static String xorDecode(char[] encodedCompressedLogString) {
        // The mask depends only on position modulo 5: index 0 uses 0x71, index 6 gives 6 % 5 = 1
        // and so 0x34, index 9 falls to the default 0x55.
        for (int i = 0, len = encodedCompressedLogString.length; len > i; i++) {
            char c = encodedCompressedLogString[i];
            switch (i % 5) {
                case 0: 
                	c ^= 0x71; 
                	break;
                case 1: 
                	c ^= 0x34; 
                	break;
                case 2: 
                	c ^= 0x09; 
                	break;
                case 3: 
                	c ^= 0x56; 
                	break;
                default: 
                	c ^= 0x55; 
                	break;
            }


            // Writes back into the caller's array, so the array holds the result and is not
            // reusable as input.
            encodedCompressedLogString[i] = c;
        }
        // intern returns the pooled instance, so equal results share one String object.
        return (new String(encodedCompressedLogString)).intern();
    }
	
	/**
	 * Though declared after the methods, as a static field it is initialized in textual order,
	 * after the class-name arrays and before the static block. Methods use indexes 0 to 14,
	 * matching its fifteen entries, so inserting or reordering entries shifts every strings[n]
	 * use.
	 */
	private static final String[] strings = {
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
		xorDecode(toXorChars("")), //$NON-NLS-1$ //$NON-NLS-2$
	};

	static {
		 // Runs last in class initialization, after every field initializer, which is why logger
		 // cannot be used by those initializers.
		 logger = Logger.getLogger(xorDecode(toXorChars(""))); //$NON-NLS-1$ //$NON-NLS-2$
	}


}
