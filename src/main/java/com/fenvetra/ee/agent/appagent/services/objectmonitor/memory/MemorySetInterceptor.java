package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService2;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.AbstractMemoryInterceptor;

/**
 * Memory interceptor that reports each call it receives to the custom structure monitor's
 * recordAccess, with the invoking object and indexOfIntro, and then returns null. It makes the
 * same call as the get interceptor but reports a different interceptor id. Its description field
 * is public, unlike its name.
 */
public class MemorySetInterceptor extends AbstractMemoryInterceptor {

	private static final String interceptorName = decode("");
	public static final String interceptorDescription = decode("");
	/**
	 * The id is the ordinal of CustomMemoryStructureSetMethodInterceptor, so reordering that enum
	 * changes it.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id
			.CustomMemoryStructureSetMethodInterceptor.ordinal();	

	@Override
	public String getName() {
		return interceptorName;
	}
	
	@Override
	public String getDescription() {
		return interceptorDescription;
	}
	
	@Override
	protected Object onIntercept(Object invokingObject,
			String threadCurrentClassName, String threadCurrentMethodName,
			Object[] methodArgs, int indexOfIntro) {
		// Nothing in this method filters the call, so the object and index reach recordAccess
		// exactly as received.
		ObjectMonitorService2.getObjectMonitor().getCustomStructureMonitor().recordAccess(invokingObject, indexOfIntro);
		return null;
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	// XORs every character with a rotating five-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		// The key depends on position mod 5. For example, index 2 uses 86, and index 8 uses 127 (8
		// % 5 = 3).
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 44;
					break;
				case 1:
					key = 23;
					break;
				case 2:
					key = 86;
					break;
				case 3:
					key = 127;
					break;
				default:
					key = 102;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
