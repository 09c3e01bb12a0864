/*
 * Watches bean resolution calls to find Spring beans worth tracking. onMethodBegin reads the bean
 * name from the first argument through a reflective no-arg call, and takes the bean path from the
 * second argument when snapshot instrumentation is on. It records an exit point for included
 * non-framework beans and hands each new included, non-excluded bean to the registrar. Handled
 * names are kept with their paths in a shared concurrent map that lookupBeanName reads. Included
 * prefixes are loaded from a monitor property at class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractFastInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpringBeanResolveInterceptor extends AbstractFastInterceptor {
	
	private static final int interceptorId = FastInterceptorClassRegistry.Id.BeanResolveInterceptor.ordinal();
	
	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		// This is required because onMethodBegin reads params[0] and params[1].
		return true;
	}

	private static final String[] messages = new String[] {
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
	};
	
	private static final String name = 
		decode(toChars(""));
	public static final String 
		beanNameProperty = 
			decode(toChars(""));
	private static final String description = 
		decode(toChars(""));
	public static final String 
		scopeName = 
			decode(toChars(""));
	public static final String 
		beanTypePrefix = 
			decode(toChars(""));
	public static final String 
		contextPrefix =
			decode(toChars(""));
	public static final String 
		beanPathPrefix = 
			decode(toChars(""));
	
	/**
	 * Bean name prefixes that are never registered.
	 */
	public static final String[] 
		excludedPrefixes = new String[] { 
			decode(toChars("")),
			messages[1],
			messages[0],
		};
	
	public static final BeanResolver 
		beanResolver = new BeanResolver();
	
	private static Map<String, String> beanNameCache;
	private static String[] includedPrefixes = null;
	/**
	 * The logger uses name, which is already set at this point, and it must exist before the
	 * static block below logs.
	 */
	private static final Logger logger = Logger
			.getLogger(name);

	private BeanRegistrar beanRegistrar;

	/**
	 * When true, each prefix check tests only the first prefix in its array.
	 */
	public static boolean singleMatchMode = false;

	static {
		// An empty result means every bean counts as included.
		includedPrefixes = TransactionMonitorService.getTransactionMonitor().getStringArrayProperty(contextPrefix);
		if (includedPrefixes.length > 0) {
			logger.info(decode(toChars("")) + Arrays.toString(includedPrefixes));
		}
		beanNameCache = new ConcurrentHashMap<String, String>();
	}
	
	/**
	 * Returns the cached path for a registered bean, else the argument itself: an uncached "x"
	 * gives back "x".
	 */
	public static String lookupBeanName(String identifier){
		String cacheBeanName = beanNameCache.get(identifier);
		return cacheBeanName != null ? cacheBeanName : identifier;
	}
	public SpringBeanResolveInterceptor() {
		SpringBeanDemarcator beanEntryPointDemarcator = (SpringBeanDemarcator) TransactionMonitorService
				.getEntryPointDemarcator(TransactionEntryPointType.SPRING_BEAN);
		// Without a SPRING_BEAN demarcator, beanRegistrar stays null.
		if (beanEntryPointDemarcator != null) {
			this.beanRegistrar = beanEntryPointDemarcator.getBeanRegistrar();
		}
	}

	@Override
	public Object onMethodBegin(Object objectBeingInvoked, String className,
			String methodName, Object[] params, int interceptorGlobalStoreId) {
		try {
			Object object = params[0];
			String beanName = null;
			try {
				if (object != null) {
					Object beanNameObj = ReflectionHelper.invokeNoArgMethod(
							object, beanNameProperty);
					// A missing name ends the call with no registration. The warning is skipped
					// for class names under an excluded prefix.
					if (beanNameObj != null) {
						beanName = (String) beanNameObj;
					}
					else {
						String beanClassName = object.getClass().getName();
						if(!isExcludedClass(beanClassName)) {
							logger.warn(messages[6] + beanClassName);
						}
						return null;
					}
				}
			} catch (Throwable ex) {
				logger.warn(messages[7], ex);
				return null;
			}
			
			// The path defaults to the bean name.
			String beanPath = beanName;

			if (com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRuntime.isInstrumentationEnabled()) {
				beanPath = (String) params[1];
			}

			// Add the custom exit point if the bean is included in the context
			if (isIncludedBean(beanName) && !isFrameworkBean(beanName)) {
				// This runs before the exclusion check, so a bean under an excluded non-framework
				// prefix still gets an exit point.
				TransactionMonitorService.getTransactionMonitor().getExitPointRegistry()
				.addExitPoint(beanName, CallType.SPRING_BEAN, beanPathPrefix + beanPath);
			}

			// Do not instrument bean types that are excluded 
			if (isExcludedClass(beanName) || !isIncludedBean(beanName)) {
				if (logger.isTraceEnabled()) {
					logger.trace(messages[5] + beanName + "");
				}
				return null;
			}
			
			// Register the bean
			if (!beanNameCache.containsKey(beanName)) {
				registerBean(beanName, beanPath);
				if (logger.isDebugEnabled()) {
					logger.debug(messages[4] + beanName +
							messages[8] +
							beanPath + "");
				}
				beanNameCache.put(beanName, beanPath);
			}
		} catch (Exception ex) {
			if (logger.isDebugEnabled()) {
				logger.debug(messages[9] + ex.getMessage() +
						"", ex);
			}
			
		}
		// No state is ever passed on, and onMethodEnd does nothing.
		return null;	
	}

	/**
	 * @param beanName
	 *            fully qualified bean name.
	 */
	private boolean isFrameworkBean(String beanName) {
		return (beanName.startsWith(messages[1]) || beanName.startsWith(messages[0]));
	}
	
	private boolean isExcludedClass(String beanName) {
		// For example, a name matching only excludedPrefixes[2] is excluded when singleMatchMode
		// is false, but not when it is true, since the loop then stops after index 0.
		boolean stopOnFirstTruePrefix = singleMatchMode;
		for (int i = 0; i < excludedPrefixes.length; i++) {
			if (beanName.startsWith(excludedPrefixes[i])) {
				return true;	
			}
			if (stopOnFirstTruePrefix) {
				break;
			}
		}
		return false;
	}

	@Override
	public void onMethodEnd(Object state, Object objectBeingInvoked, String className, String methodName,
			Object[] params, Throwable exception, Object returnValue, int interceptorGlobalStoreId) {
	}

	private void registerBean(String className, String signature) {
		beanRegistrar.register(className);
		
		if (logger.isDebugEnabled()) {
			logger.debug(messages[3] + className +
					messages[2] +
					signature + "");
		}
	}
	
	private boolean isIncludedBean(String beanName) {
		boolean stopOnFirstTruePrefix = singleMatchMode;
		// With no configured prefixes every bean is included.
		if(includedPrefixes.length == 0){
			return true;
		}
		for(int i = 0; i < includedPrefixes.length; i++){
			if(beanName.startsWith(includedPrefixes[i])){
				return true;
			}
			if (stopOnFirstTruePrefix) {
				break;
			}
		}
		return false;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	// Prepares a masked string constant for decoding
	private static char[] toChars(String value) {
		// Single-character values get an extra XOR with 0x36 first; other values are unchanged.
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x36;
		}
		return chars;
	}

	// Restores a masked string constant
	private static String decode(char[] chars) {
		// The key is picked by index modulo 5, so index 3 uses 26. The result is interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 95;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 121;
					break;
				case 3:
					key = 26;
					break;
				default:
					key = 54;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
