/*
 * Registers a BaseInterceptor that accepts every method offered to it and asks for its end hook,
 * yet records nothing in either hook. Its id comes from the registry enum ordinal, and its name
 * and description come from decode at class load. getInterceptorInfo builds a descriptor from this
 * instance through InterceptorFactory2. Whether parameters reach onMethodBegin depends on the
 * shared InterceptorRegistry state at the moment that question is asked.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorFactory2;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;

public class NioSocketWriteLongInterceptor extends BaseInterceptor {
	/**
	 * The name and description are each decoded once, when the class initializes.
	 */
	static final private String interceptorName = decode("".toCharArray());
	static final private String interceptorDescription = decode("".toCharArray());
	/**
	 * Tied to the declaration position of the entry in FastInterceptorClassRegistry.Id, so
	 * reordering that enum changes this value.
	 */
	static final private int interceptorId = FastInterceptorClassRegistry.Id.NIOSocketWriteLongInterceptor.ordinal();

	/**
	 * Captures nothing and returns null for every call.
	 */
	@Override
	public Object onMethodBegin(final Object objectInstance, final String classname, final String methodName, final Object[] params, final int gIdx) {
		return null;
	}

	/**
	 * Intentionally empty. Any data that shouldCallOnMethodEnd lets through is discarded here.
	 */
	@Override
	public void onMethodEnd(final Object objectInstance, final Object capturedDataOnMethodBegin, final String classname, final String methodName,
			final Object[] params, final Throwable t, final Object ret, final int gIdx) {
	}
	
	/**
	 * Reads the registry singleton on every call rather than a stored value. It answers true
	 * exactly while the registry reports itself disabled.
	 */
	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return !InterceptorRegistry.getInstance().isEnabled();
	}	
	
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	/**
	 * Ignores all its arguments and accepts every method, so which classes get this interceptor is
	 * decided entirely before this check.
	 */
	@Override
	public boolean shouldInstrumentMethod(
		final int modifiers, 
		final int classVersion,
		final long classId, 
		final long superClassId, 
		final String c, 
		final String mtd, 
		final String desc) {

		return true;
	}

	public int getInterceptorId() {
		return interceptorId;
	}

	public String getName() {
		return interceptorName;
	}

	public String getDescription() {
		return interceptorDescription;
	}
	
	/**
	 * Creates a new descriptor through InterceptorFactory2 on every call, passing this instance.
	 */
	@Override
	public InterceptorInfo getInterceptorInfo() {
		return InterceptorFactory2.createInfo(this);
	}	
    
    /**
     * Reverses the XOR masking of a string constant.
     */
    private static String decode(final char[] mashedChars) {
        // Same in-place scheme as the other decode methods, with keys 14, 50, 69, 117 and 31 for i
        // mod 5 = 0 to 4. For example, index 5 uses 14 again. The caller's array is overwritten.
        int length;
        final int n = (length = mashedChars.length);
        int i = 0;
        while (n > i) {
            final char[] mangledChars = mashedChars;
            final int pos = i;
            switch (i % 5) {
                case 0: {
                    length = 14;
                    break;
                }
                case 1: {
                    length = 50;
                    break;
                }
                case 2: {
                    length = 69;
                    break;
                }
                case 3: {
                    length = 117;
                    break;
                }
                default: {
                    length = 31;
                    break;
                }
            }
            final int obfs_key = length;
            length = mangledChars[pos];
            mangledChars[pos] = (char)(length ^ obfs_key);
            i = i + 1;
        }
        return new String(mashedChars).intern();
    }
}
