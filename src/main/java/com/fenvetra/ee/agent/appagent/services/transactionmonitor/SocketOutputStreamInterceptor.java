/*
 * Looks at a method whose return value may be an OutputStream and registers that stream's runtime
 * class with the transaction monitor's collector. onMethodBegin captures nothing.
 * shouldCallOnMethodEnd and shouldPassReturnValueToOnMethodEnd both return true so that
 * onMethodEnd receives the return value. The collector is reached through the
 * TransactionMonitorAgentService singleton, so that service must already be constructed when an
 * intercepted call returns, or getInstance yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

import java.io.OutputStream;

/**
 * Reports the class of each output stream returned by a socket to the collector.
 */
public class SocketOutputStreamInterceptor extends AbstractBciInterceptor {
	
	/**
	 * Both texts are decoded once, at class initialization.
	 */
	static final private String interceptorDescription = decode("".toCharArray());
	static final private String interceptorName = decode("".toCharArray());
	/**
	 * Follows the declaration position of the entry in FastInterceptorClassRegistry.Id.
	 */
	static final private int interceptorId = FastInterceptorClassRegistry.Id.SocketGetOutputStreamInterceptor.ordinal();

	@Override
	public Object onMethodBegin(final Object objectInstance, final String classname, final String methodName, final Object[] params, final int gIdx) {
		return null;
	}

	@Override
	public void onMethodEnd(final Object objectInstance, final Object capturedDataOnMethodBegin, final String classname, final String methodName,
			final Object[] params, final Throwable t, final Object ret, final int gIdx) {
		// Null and any value that is not an OutputStream end the hook before the service is
		// touched. The Throwable argument is not examined.
		if (ret == null || !(ret instanceof OutputStream)) {
			return;
		}
        TransactionMonitorAgentService service = TransactionMonitorAgentService.getInstance();
        // Registers the concrete runtime class. A subclass of OutputStream is reported as that
        // subclass, not as OutputStream.
        service.getCollector().registerStreamClass(((OutputStream) ret).getClass());
	}

	public int getInterceptorId() {
		return interceptorId;
	}

	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	/**
	 * onMethodEnd has nothing to inspect unless the return value is handed to it.
	 */
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}

	public String getName() {
		return interceptorName;
	}

	public String getDescription() {
		return interceptorDescription;
	}
    
    /**
     * Reverses the XOR masking of a string constant.
     */
    private static String decode(final char[] mashedChars) {
        // Keys by i mod 5 are 97, 92, 36, 117 and 7. The caller's array is modified in place, and
        // the interned result is returned.
        int length;
        final int n = (length = mashedChars.length);
        int i = 0;
        while (n > i) {
            final char[] mangledChars = mashedChars;
            final int pos = i;
            switch (i % 5) {
                case 0: {
                    length = 97;
                    break;
                }
                case 1: {
                    length = 92;
                    break;
                }
                case 2: {
                    length = 36;
                    break;
                }
                case 3: {
                    length = 117;
                    break;
                }
                default: {
                    length = 7;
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
