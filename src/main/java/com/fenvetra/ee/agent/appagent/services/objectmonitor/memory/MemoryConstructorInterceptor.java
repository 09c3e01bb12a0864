/*
 * Interceptor that hands the invoking object to the custom structure registry and then to the
 * memory manager, tagged with indexOfIntro, unless CacheMonitorController.enabled is true.
 * intercept returns null and onComplete does nothing. The name and description are decoded once at
 * class load.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService2;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

public class MemoryConstructorInterceptor extends AbstractBciInterceptor {
	private static final String[] messages = {decode(""), decode("")};

	/**
	 * The id is the ordinal of an enum constant, so reordering FastInterceptorClassRegistry.Id
	 * changes the value returned here.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.MemoryMonitorConstructorInterceptor.ordinal();	

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public Object intercept(Object invokingObject,
			String threadCurrentClassName, String threadCurrentMethodName,
			Object[] methodArgs, int indexOfIntro) {

		// While cache monitoring is enabled, the object is neither registered nor tracked.
		if (CacheMonitorController.enabled.get()) {
			return null;
		}

		final Object object = invokingObject;

		// A null invoking object is skipped. Otherwise registration runs before tracking; both use
		// the same indexOfIntro, and tracking uses the MEMORY data type.
		if ((null != object)) {
			ObjectMonitorService2.getObjectMonitor().getCustomStructureMonitor().getRegistry().register(object, indexOfIntro);
			ObjectMonitorService2.getMemoryManager().trackObject(object, indexOfIntro, ApplicationDiagnosticDataType.MEMORY);
		}

		return null;
	}

	@Override
	public void onComplete(Object invokingObject,
			Object invokingClassOfMethod, String threadCurrentClassName,
			String threadCurrentMethodName, Object[] methodArgs,
			Throwable throwableFromMethod, Object valueReturnedFromMethod,
			int indexOfIntro) {
	}

	@Override
	public String getName() {
		return messages[0];
	}

	@Override
	public String getDescription() {
		return messages[1];
	}

	// XORs every character with a rotating five-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		// The key depends on position mod 5. For example, index 0 uses 114 and index 7 uses 34 (7
		// % 5 = 2).
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 114;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 34;
					break;
				case 3:
					key = 101;
					break;
				default:
					key = 26;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
