package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService2;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.AbstractMemoryInterceptor;

/**
 * Memory interceptor that passes each invoking object to the custom structure monitor's track
 * method. When the intercepted method's name equals targetMethodName, it also calls resetMemory.
 * It returns null in both cases, and all its strings are decoded once at class load.
 */
public class MemoryResetInterceptor extends AbstractMemoryInterceptor {
	
	private static final String interceptorName = decode("");
	private static final String interceptorDescription = decode("");
	/**
	 * The id is the ordinal of CustomClassNameMethodInterceptor in
	 * FastInterceptorClassRegistry.Id.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.CustomClassNameMethodInterceptor.ordinal();	
	private static final String targetMethodName = decode("");

	@Override
	public Object onIntercept(Object invokingObject, String className,
			String methodName, Object[] args, final int interceptorId) {
		// Tracking runs before the name check, so the object is tracked even when no reset
		// follows.
		ObjectMonitorService2.getObjectMonitor().getCustomStructureMonitor().track(invokingObject);
		// equals is called on the constant, so a null methodName just fails the match instead of
		// throwing.
		if(targetMethodName.equals(methodName)) {
			resetMemory();
		}
		return null;
	}
	
	@Override
	public int getInterceptorId() {
		return interceptorId;
	}
	
	@Override
	public String getName() {
		return interceptorName;
	}
	
	@Override
	public String getDescription() {
		return interceptorDescription;
	}

	// XORs every character with a rotating five-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		// The key depends on position mod 5. For example, index 4 takes 77 from the default
		// branch, and index 6 uses 116.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 125;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 68;
					break;
				case 3:
					key = 7;
					break;
				default:
					key = 77;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
