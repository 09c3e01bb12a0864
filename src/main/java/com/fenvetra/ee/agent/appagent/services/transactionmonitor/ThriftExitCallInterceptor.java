package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ThriftExitCallInterceptor extends ExitCallInterceptor
{
    @Override
    protected ExitCallContext startExitCall(final InterceptionContext bciInterceptorContext, final ExitCallInterceptor exitCallInterceptor, final Object invokedObject, final String className, final String methodName, final Object[] params, final int assignedTxTypeId) {
        return TransactionMonitorService.getInstance().getSettings().isExcluded(strings[0]) ? null : new BackendIdentityResolver(exitCallInterceptor);
    }
    
    private static final Logger log;
    private static final String name;
    private static final String description;
    private static final TransactionConfigManager configManager;
    private static final int        interceptorId;
    
    @Override
    protected boolean requiresSnapshot() {
        return true;
    }
    
    @Override
    protected boolean isCallTracked(final ExitCallContext exitCallContext) {
        return true;
    }
    
    @Override
    public int getInterceptorId() {
        return ThriftExitCallInterceptor.interceptorId;
    }
    
    @Override
    protected ExitCallHandler createExitCallHandler(final Object invokedObject, final String className, final String methodName, final Object[] params, final Throwable thrown, final Object callState, final TransactionContext txContext, final ExitCallContext exitCallReference) {
        return ThriftExitCallInterceptor.configManager;
    }
    
    @Override
    protected boolean shouldCaptureAtLevel(final int level) {
        return false;
    }
    
    @Override
    protected boolean shouldCaptureOnEnd(final int level) {
        return false;
    }
    
    @Override
    protected void captureState(final Object invokedObject, final String className, final String methodName, final Object[] params, final Throwable thrown, final Object callState, final TransactionContext2 tc, final int level) {
    }
    
    @Override
    protected void addCallDetails(final ExitCallContext exitCallContext, final Object invokedObject, final String className, final String methodName, final Object[] params, final Throwable thrown, final Object callState, final SnapshotExitCall snapshotExitCall) {
        TransactionMonitorService.getInstance().getSnapshotContext().registerCallName(className, CallType.THRIFT, ThriftExitCallInterceptor.strings[1] + className.replace('$', '.'));
        snapshotExitCall.setProperties(ThriftExitCallInterceptor.configManager.getProperties());
    }
    
    @Override
    public String getName() {
        return ThriftExitCallInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return ThriftExitCallInterceptor.description;
    }
    
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.THRIFT;
    }
    
    private static final String[] strings;
    
    static {
        description = xorDecrypt(toXorChars(""));
        name = xorDecrypt(toXorChars(""));
        strings = new String[] { xorDecrypt(toXorChars("")), xorDecrypt(toXorChars("")) };
    }
    
    // First step of restoring an obfuscated string
    private static char[] toXorChars(final String s2) {
        final char[] charArray = s2.toCharArray();
        if (charArray.length == 1) {
            final char[] array = charArray;
            final int n = 0;
            array[n] ^= '*';
        }
        return charArray;
    }
    
    // Second step: XOR with the rotating key
    private static String xorDecrypt(final char[] array) {
        char[] array2;
        final int length = (array2 = array).length;
        int i = 0;
        while (i < length) {
            final char[] array3 = array2;
            final int n = i;
            array3[n] ^= "WVx2*".charAt(i % 5);
            ++i;
        }
        return new String(array).intern();
    }
    
    static {
        log = Logger.getLogger(xorDecrypt(toXorChars("")));
        configManager = TransactionConfigManager.getInstance();
        interceptorId = FastInterceptorClassRegistry.Id.ThriftExitPointInterceptor.ordinal();
    }
}
