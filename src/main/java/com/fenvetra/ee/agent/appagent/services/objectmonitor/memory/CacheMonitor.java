/*
 * Finds which classes hold the cache get and set methods named in custom cache configurations, and
 * installs or removes interceptors on those methods. instrumentObject and trackClass resolve
 * configs through resolveMethods. resolveMethods writes the found class name into each method
 * definition, changing it in place. addCacheInterceptors and removeCacheInterceptors later read
 * those stored names to build bindings and match keys, and then retransform the classes. So
 * resolution has to run first: a definition with no class name is skipped. A skip cache shared by
 * all calls makes each class be resolved only once, until clear or refresh empties it.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService2;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CacheMonitor {

    private final static Logger logger;

    private final InstrumentationContext interceptorService;
	private MemoryObjectMonitor objectIdMapper;
	/**
	 * The keys are classes already passed to instrumentObject. Every value is the sentinel, so
	 * only the presence of a key matters.
	 */
	private ConcurrentMap<Class, Object> classSkipCache;

    /**
     * A shared non-null marker, because ConcurrentHashMap does not accept null values.
     */
    private static Object sentinel = new Object();
    
    /**
     * Message labels for logging. In resolveMethods, several entries are also compared with
     * parameter type names and paired with primitive classes.
     */
    private static final String strings[] = {
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
	};

    static {
        logger = Logger.getLogger(decode(unmask("")));
    }

    /**
     * Registers one MemoryGetInterceptor and one MemorySetInterceptor instance for each
     * CacheMonitor created, and takes the id mapper from the shared memory manager.
     */
    public CacheMonitor(InstrumentationContext interceptorService) {
    	this.interceptorService = interceptorService;
    	objectIdMapper = ObjectMonitorService2.getMemoryManager();
        classSkipCache = new ConcurrentHashMap<Class,Object>(1);
    	FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MemoryGetInterceptor());
    	FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MemorySetInterceptor());
    }

    /**
     * Resolves the custom cache methods for the class of the supplied object.
     */
    public void instrumentObject(Object object, int objectActionEventId) {
    	// check the skip cache for this class type. if it's there, we assume this class didn't have any custom cache methods
        if (markClassSeen(object.getClass())) {
    		// Only the first call for a class gets past this point. Later calls for the same class
    		// return here even if the first call found no cache methods.
    		return;
    	}
    	
        // check if we already know the cache methods for this object
    	Long objectId = ObjectMonitorService2.getMemoryManager().getIdForObject(object);
    	// An object that already has an id is resolved only through its related registered config,
    	// and never falls through to the interceptor lookup below.
    	if (null != objectId) {
    		Long internalID = ObjectMonitorService2.getMemoryManager().getRelatedId(objectId);
    		ObjectMonitorConfig config = null == internalID ? null : MonitorRegistry.getEntry(internalID);
    		if (null != config) {
    			registerCacheMethods(config.getCacheConfiguration(), object.getClass());
    		}
    		return;
    	}
    	
		// Every binding that matches the event id and has a CacheConfigProvider handler
		// contributes its config, and each config is resolved against the object's class.
		InterceptorBinding[] bestMatches = interceptorService.getInterceptorRegistry().findMatches(objectActionEventId).getInterceptorBindings();
		
    	// loop over all matches that would instrument the supplied object
    	for (InterceptorBinding interceptorBinding : bestMatches) {
    		InterceptorHandler interceptorHandler = interceptorBinding.getHandler();
    		if (interceptorHandler instanceof CacheConfigProvider) {
    			CacheConfigProvider cacheProvider = (CacheConfigProvider)interceptorHandler;
    			CustomCacheConfiguration cacheConfig = cacheProvider.getCacheConfiguration();
    			registerCacheMethods(cacheConfig, object.getClass());
    		}
    	}
    }

    
    /**
     * Resolves the declaring classes of all getter/setter methods in the supplied cache config on class 'clazz'.
     */
    public void registerCacheMethods(CustomCacheConfiguration cacheConfiguration, Class clazz) {
		// Both arrays must be non-null, since resolveMethods iterates them directly.
		POJOMethodDefinition[] gets = cacheConfiguration.getGetFromCacheMethods();
		POJOMethodDefinition[] sets = cacheConfiguration.getSetToCacheMethods();
		resolveMethods(clazz, gets);
		resolveMethods(clazz, sets);
    }

    /**
     * Looks up the methods of the custom cache config in the target class and its superclasses. The class declaring
     * a found method is stored in its definition; definitions whose method is not found get a null class name.
     */
    private void resolveMethods(Class clazz, POJOMethodDefinition[] methodDefs) {
    	// Each definition is changed in place: its class name is set to where the method was
    	// found, or to null.
    	for (POJOMethodDefinition methodDef : methodDefs) {

			String[] temp = methodDef.getMethodParameterTypes();
			// A null parameter-type list becomes an empty array, so the lookup below looks for a
			// no-argument method.
			Class[] params = new Class[0];
			if (null != temp) {
				params = new Class[temp.length];
				int i = 0;
				for (String param : temp) {
					try {
			    		// first, look for primitives
			    		if (param.equals(strings[12])) {
			    			// Primitive names cannot be loaded as classes, so they are matched
			    			// against fixed labels before any class loading is tried.
			    			params[i++] = int.class;
			    			continue;
			    		}
			    		if (param.equals(strings[4])) {
			    			params[i++] = double.class;
			    			continue;
			    		}
			    		if (param.equals(strings[11])) {
			    			params[i++] = float.class;
			    			continue;
			    		}
			    		if (param.equals(strings[5])) {
			    			params[i++] = boolean.class;
			    			continue;
			    		}
			    		if (param.equals(strings[7])) {
			    			params[i++] = short.class;
			    			continue;
			    		}
			    		if (param.equals(strings[6])) {
			    			params[i++] = long.class;
			    			continue;
			    		}
			    		if (param.equals(strings[10])) {
			    			params[i++] = char.class;
			    			continue;
			    		}
			    		if (param.equals(strings[3])) {
			    			params[i++] = byte.class;
			    			continue;
			    		}
			    		
			    		// handle everything else
			    		ClassLoader loader = clazz.getClassLoader(); 
			    		// Non-primitive types load through the target class's own loader, so
			    		// application types visible to it resolve. A null loader falls back to
			    		// Class.forName.
			    		if (null != loader) {
			    			params[i++] = loader.loadClass(param);
			    		} else {
			    			params[i++] = Class.forName(param);
			    		}
					}
					catch (ClassNotFoundException e) {
						// On a failed load, i is not advanced, so later types shift down one slot
						// and the last slot stays null. For example, [A, missing, B] gives [A, B,
						// null].
						logger.warn(strings[8] + e);
					}
				}
			}

			
			Method method = null;
			Class searchClass = clazz;
        	while (null != searchClass) {
	        	try {
	        		// Class.getMethod already includes inherited public methods, so the recorded
	        		// name is that of the first class in the walk where the lookup succeeds, often
	        		// clazz itself.
	        		method = searchClass.getMethod(methodDef.getMethodName(), params);
	        		methodDef.setClassName(searchClass.getName());
	        		break;
	        	}
	        	catch (NoSuchMethodException e) {
	        		// ignore; check superclasses
	        		searchClass = searchClass.getSuperclass();
	        	}
        	}
        	
        	// if the method was never found
        	if (null == method) {
        		logger.warn(strings[9] + methodDef.getMethodName());
        		// Clearing the name makes addCacheInterceptors and removeCacheInterceptors skip
        		// this definition. It also clears any name left by an earlier resolution.
        		methodDef.setClassName(null);
        	}
		}
    }
    
    /**
     * Marks the supplied class as "seen" in the internal classSkipCache. 
     * This allows future passes to easily determine that this type doesn't contain any methods we care 
     * about and will just return instead of proceeding through all the steps. 
     * 
     * @returns <code>true</code> if class 'clazz' should be skipped, <code>false</code> otherwise
     */
    private boolean markClassSeen (Class clazz) {
        if (null == classSkipCache.get(clazz)) {
            // putIfAbsent returns null only to the thread whose insert wins, so when several
            // threads see a class first at the same time, exactly one gets false and goes on to
            // resolve it.
            return (null != classSkipCache.putIfAbsent(clazz, sentinel));
        }
        return true;
    }

    /**
     * Resolves directly, without consulting or updating the skip cache.
     */
    public void trackClass(CustomCacheConfiguration cacheConfiguration, Class clazz) {
        registerCacheMethods(cacheConfiguration, clazz);
    }

    public void refresh() {
        clear();
    }

    /**
     * Only forgets which classes were seen; class names already stored in method definitions stay
     * as they are.
     */
    public void clear () {
        classSkipCache.clear();
    }

	/**
	 * Adds cache interceptors for the cache methods specified in each of the cache configs associated w\ the supplied objects.
	 */
	public void addCacheInterceptors (Set<Long> objectIds) {
		
		// A list, so a class with several cache methods appears once per method in the retransform
		// array.
		List<String> classNames = new ArrayList<String>();
		Set <InterceptorBinding> interceptorBindings = new HashSet <InterceptorBinding>();
		Set <MatchKey> matchKeys = new HashSet <MatchKey>();
		
		for (Long objectId : objectIds) {

	    		// find related instrumented entry
	    		Long internalID = objectIdMapper.getRelatedId(objectId);
	    		if (null == internalID) {
	    			continue;
	    		}
	    		
	    		ObjectMonitorConfig config = MonitorRegistry.getEntry(internalID);
	    		if (null == config) {
	    			continue;
	    		}
				CustomCacheConfiguration cacheConfig = config.getCacheConfiguration();

				POJOMethodDefinition[] gets = cacheConfig.getGetFromCacheMethods();
				for (POJOMethodDefinition methodDef : gets) {
					String className = methodDef.getClassName();
					if (null == className) {
						continue;
					}
					classNames.add(className);
					// The matcher uses only the class name and an exact method name; the
					// definition's parameter types are not passed to it.
					MethodMatcher methodMatcher = new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS, methodDef.getMethodName()));
					InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, MemoryGetInterceptor.class);
					interceptorBinding.prepare();
					interceptorBindings.add(interceptorBinding);
					// One exact-name match key per class, added once the classes have been
					// retransformed.
					matchKeys.add(new MatchKey(new StringMatch(StringMatchType.EQUALS, className)));
				}
				POJOMethodDefinition[] sets = cacheConfig.getSetToCacheMethods();
				for (POJOMethodDefinition methodDef : sets) {
					String className = methodDef.getClassName();
					if (null == className) {
						continue;
					}
					classNames.add(className);
					MethodMatcher methodMatcher = new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS, methodDef.getMethodName()));
					InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, MemorySetInterceptor.class);
					interceptorBinding.prepare();
					interceptorBindings.add(interceptorBinding);
					matchKeys.add(new MatchKey(new StringMatch(StringMatchType.EQUALS, className)));
				}
		}
		
		// The steps run in order: add the bindings, retransform, then add the match keys. On an
		// exception, the failure is logged with the class list and steps already done are not
		// undone.
		try {
	        // Add interceptors to the ID'd methods
	        interceptorService.getInterceptorRegistry().addInterceptorBindings(interceptorBindings);
	        interceptorService.retransformClasses(classNames.toArray(new String[classNames.size()]));
	        interceptorService.getInterceptorRegistry().addMatchKeys(matchKeys);
            if (logger.isDebugEnabled()){
                logger.debug(strings[13]);
                logger.debug(strings[1] + classNames + "");
            }
		} catch (Exception e) {
		    logger.warn(strings[2] + classNames + "", e);
		}
		
	}

	/**
	 * Removes the cache interceptors specified in each of the cache configurations associated w\ the supplied objects.
	 */
	public void removeCacheInterceptors (Set<Long> objectIds) {
		
		List<String> classNames = new ArrayList<String>();
		Set <InterceptorBinding> interceptorBindings = new HashSet <InterceptorBinding>();
		Set <MatchKey> matchKeys = new HashSet <MatchKey>();
		
		// This builds the same bindings and keys as addCacheInterceptors, so removal matches only
		// if the stored class names have not changed since they were added.
		for (Long objectId : objectIds) {
			
    		// find related instrumented entries
    		Long internalID = objectIdMapper.getRelatedId(objectId);
    		if (null == internalID) {
    			continue;
    		}
    		
    		ObjectMonitorConfig config = MonitorRegistry.getEntry(internalID);
    		if (null == config) {
    			continue;
    		}
			CustomCacheConfiguration cacheConfig = config.getCacheConfiguration();

			POJOMethodDefinition[] gets = cacheConfig.getGetFromCacheMethods();
			for (POJOMethodDefinition methodDef : gets) {
				String className = methodDef.getClassName();
				if (null == className) {
					continue;
				}
				classNames.add(className);
				MethodMatcher methodMatcher = new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS, methodDef.getMethodName()));
				InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, MemoryGetInterceptor.class);
				interceptorBinding.prepare();
				interceptorBindings.add(interceptorBinding);
				matchKeys.add(new MatchKey(new StringMatch(StringMatchType.EQUALS, className)));
			}
			POJOMethodDefinition[] sets = cacheConfig.getSetToCacheMethods();
			for (POJOMethodDefinition methodDef : sets) {
				String className = methodDef.getClassName();
				if (null == className) {
					continue;
				}
				classNames.add(className);
				MethodMatcher methodMatcher = new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS, methodDef.getMethodName()));
				InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, MemorySetInterceptor.class);
				interceptorBinding.prepare();
				interceptorBindings.add(interceptorBinding);
				matchKeys.add(new MatchKey(new StringMatch(StringMatchType.EQUALS, className)));
			}
		}
		
		try {
	        // Remove interceptors from the ID'd methods
	        interceptorService.getInterceptorRegistry().removeMatchKeys(matchKeys);
	        interceptorService.getInterceptorRegistry().removeInterceptorBindings(interceptorBindings);
	        interceptorService.retransformClasses(classNames.toArray(new String[classNames.size()]));
            if (logger.isDebugEnabled()){
                logger.debug(strings[0]);
                logger.debug(strings[1] + classNames + "");
            }
		} catch (Exception e) {
		    logger.warn(strings[2] + classNames + "", e);
		}
		
	}

    // strings are stored XOR-masked and decoded on class initialization
    private static char[] unmask(String s) {
        // A one-character input gets an extra XOR with 0x1d before decode; longer inputs pass
        // through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1d;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles every five positions; index 6 uses 6 % 5 = 1, which is key 118.
            switch (i % 5) {
                case 0: key = 34; break;
                case 1: key = 118; break;
                case 2: key = 2; break;
                case 3: key = 122; break;
                default: key = 29; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
}
