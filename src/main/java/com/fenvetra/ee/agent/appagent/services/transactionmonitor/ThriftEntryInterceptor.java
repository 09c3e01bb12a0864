/*
 * Starts and completes transaction entries for Thrift calls, gated by the static ThreadFlag
 * callState. reset sets the flag, and shouldStartEntry allows an entry only while it is set.
 * beginEntry registers a THRIFT backend before the base class begins the entry. onMethodEnd lets
 * the base class finish, completes the entry if the flag is still set, and always clears the flag.
 * isCurrentInterceptor matches only when the captured data is a ResponseBufferInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ThriftEntryInterceptor extends EntryPointInterceptorBase
{
    private static final String interceptorName;
    private static final Logger logger;
    
    static {
        // Runs before the later static block that sets interceptorId. That is fine, because the
        // constants are only read by methods.
        interceptorName = decode(prepareChars(""));
        final String[] values = new String[3];
        values[0] = decode(prepareChars(""));
        values[1] = decode(prepareChars(""));
        values[2] = decode(prepareChars(""));
        // Index 0 prefixes the backend display name, index 1 is the debug message and index 2 is
        // the description.
        strings = values;
        logger = Logger.getLogger(decode(prepareChars("")));
    }
    
    private static final int interceptorId;
    private static final String[] strings;
    
    static {
        // Depends on the declaration position of the entry in FastInterceptorClassRegistry.Id.
        interceptorId = FastInterceptorClassRegistry.Id.ThriftEntryPointInterceptor.ordinal();
    }
    
    @Override
    public int getInterceptorId() {
        return ThriftEntryInterceptor.interceptorId;
    }
    
    /**
     * Static, so every instance of this interceptor reads and clears the same ThreadFlag object.
     */
    private static final ThreadFlag callState;
    
    static {
        callState = new ThreadFlag(null);
    }
    
    /**
     * The target, class, method and parameters are ignored; only the flag decides.
     */
    @Override
    protected boolean shouldStartEntry(final Object objectInstance, final String classname, final String methodName, final Object[] params) {
        return ThriftEntryInterceptor.callState.isSet();
    }
    
    /**
     * Fixed at true. Gating of individual calls happens in shouldStartEntry instead.
     */
    @Override
    protected boolean isEnabled() {
        return true;
    }
    
    @Override
    protected void beginEntry(final InterceptionContext interceptionContext, final String exitCallPrefix, final TransactionContext3 txContext) {
        // Registers the backend before the base entry begins. For a prefix "p", the registered
        // display name is strings[0] followed by "p".
        TransactionMonitorService.getTransactionMonitor().getBackendRegistry().register(exitCallPrefix, CallType.THRIFT, ThriftEntryInterceptor.strings[0] + exitCallPrefix);
        super.beginEntry(interceptionContext, exitCallPrefix, txContext);
    }
    
    @Override
    public void onMethodEnd(final Object objectInstance, final Object capturedDataOnMethodBegin, final String classname, final String methodName, final Object[] params, final Throwable t, final Object ret, final int gIdx) {
        try {
            // Kept inside try so the flag is still checked and cleared when the base class throws.
            super.onMethodEnd(objectInstance, capturedDataOnMethodBegin, classname, methodName, params, t, ret, gIdx);
        }
        finally {
            // Completes only while the flag is set and clears it afterwards, so a second
            // onMethodEnd without a new reset completes nothing.
            if (ThriftEntryInterceptor.callState.isSet()) {
                TransactionMonitorService.getTransactionMonitor().completeEntry();
                if (ThriftEntryInterceptor.logger.isDebugEnabled()) {
                    ThriftEntryInterceptor.logger.debug(ThriftEntryInterceptor.strings[1]);
                }
            }
            ThriftEntryInterceptor.callState.clear();
        }
    }
    
    @Override
    public String getName() {
        return ThriftEntryInterceptor.interceptorName;
    }
    
    @Override
    public String getDescription() {
        return ThriftEntryInterceptor.strings[2];
    }
    
    /**
     * Sets the flag, arming shouldStartEntry until the next onMethodEnd clears it.
     */
    public static void reset() {
        ThriftEntryInterceptor.callState.set();
    }
    
    @Override
    public boolean isCurrentInterceptor(final ThreadContext threadContext, final int gIdx) {
        final Object capturedDataOnMethodBegin = threadContext.getCapturedData();
        // A null capture fails the instanceof test, so it never matches.
        return capturedDataOnMethodBegin != null && capturedDataOnMethodBegin instanceof ResponseBufferInterceptor;
    }
    
    /**
     * A one-character input is XORed with 5 here and then with 105 at index 0 in decode, a net XOR
     * of 108. Longer inputs pass through unchanged.
     */
    private static char[] prepareChars(final String source) {
        final char[] mashedChars = source.toCharArray();
        if (mashedChars.length == 1) {
            mashedChars[0] ^= (char)5;
        }
        return mashedChars;
    }
    
    /**
     * Reverses the XOR masking of a string constant.
     */
    private static String decode(final char[] mashedChars) {
        // Keys by i mod 5 are 105, 70, 63, 94 and 5. For example, index 3 uses 94. The input array
        // is overwritten, and the interned result is returned.
        int length;
        final int n = (length = mashedChars.length);
        int i = 0;
        while (n > i) {
            final char[] mangledChars = mashedChars;
            final int pos = i;
            switch (i % 5) {
                case 0: {
                    length = 105;
                    break;
                }
                case 1: {
                    length = 70;
                    break;
                }
                case 2: {
                    length = 63;
                    break;
                }
                case 3: {
                    length = 94;
                    break;
                }
                default: {
                    length = 5;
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
