/*
 * Turns a call on an entry point into a servlet-style transaction. The call's second argument
 * becomes the request, wrapped in a ServletRequestInfo labelled with the intercepted class name.
 * The call is reported as excluded whenever the helper finds a non-empty matched value in that
 * argument. When a transaction starts, the request name is stored as a transaction attribute.
 * Business-transaction lookups go to a StateRecorder that shares this interceptor's transaction
 * monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionInterceptor;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomReceiverExitInterceptor
        extends ServletTransactionInterceptor {
    private static final Logger LOGGER;
    private static final String name;
    private static final String description;
    private final AgentContext transactionServices = ComponentIdentity.getTransactionMonitor();
    /**
     * Declared after transactionServices because field initializers run in order, so the recorder
     * receives the monitor already assigned above rather than null.
     */
    private final StateRecorder stateRecorder = new StateRecorder(this.transactionServices);
    private static final int interceptorId;
    private static final String RESULT_KEY = CustomReceiverExitInterceptor.decodeChars(CustomReceiverExitInterceptor.toChars(""));

    @Override
    public TransactionContext3 resolveRequestInfo(InterceptionContext ictx, Object entryPointObject, String className, String methodName, Object[] params, boolean isResolved, int declaringClass) {
        TransactionContext3 requestInfo = this.buildRequestInfo(ictx, entryPointObject, className, methodName, params, declaringClass);
        // Callers that already resolved the request pass true and skip the hook, though the hook
        // here does nothing.
        if (!isResolved) {
            this.onRequestInfoResolved(requestInfo, ictx, entryPointObject, className, methodName, params);
        }
        return requestInfo;
    }

    @Override
    protected TransactionContext3 buildRequestInfo(InterceptionContext ictx, Object entryPointObject, String className, String methodName, Object[] params, int declaringClass) {
        // The request object is taken from the interception context, not created with new.
        ServletRequestInfo requestInfo = (ServletRequestInfo)ictx.getInstance(ServletRequestInfo.class);
        // Only the second element of params is used, and the first is ignored.
        Object query = TransactionMonitorHelper.extractSecondArg(LOGGER, params);
        // The class name, not the method name, becomes the label, and ServletRequestInfo ignores
        // the entry point object passed here.
        requestInfo.initialize(query, entryPointObject, className);
        return requestInfo;
    }

    @Override
    protected void onRequestInfoResolved(TransactionContext3 reqInfo, InterceptionContext ictx, Object entryPointObject, String className, String methodName, Object[] params) {
    }

    @Override
    protected boolean isExcludedCall(Object entryPointObject, String className, String methodName, Object[] params) {
        Object query = TransactionMonitorHelper.extractSecondArg(LOGGER, params);
        // The same second argument drives exclusion, so any call whose matched value is non-empty
        // is treated as excluded.
        return !StringUtils.isEmpty(TransactionMonitorHelper.getMatchedValue(LOGGER, query));
    }

    @Override
    protected void onTransactionStarted(InterceptionContext ictx, String transactionName, TransactionContext3 reqInfo) {
        // The cast relies on reqInfo being the ServletRequestInfo produced by buildRequestInfo.
        // getRequestName then computes and caches the host on first use.
        ServletRequestInfo requestInfo = (ServletRequestInfo)reqInfo;
        this.transactionServices.getTransactionData().getAttributes().put(RESULT_KEY, requestInfo.getRequestName());
    }

    @Override
    protected BTLookup getTransactionService() {
        // Routes lookups through the recorder built on the same monitor whose attributes
        // onTransactionStarted writes.
        return this.stateRecorder;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    // First step of decoding an obfuscated string constant.
    private static char[] toChars(String s) {
        // Only one-character inputs get the extra XOR. Inputs of any other length reach
        // decodeChars unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 57;
        }
        return chars;
    }

    // Second step: XORs each character with a key that cycles every five positions.
    private static String decodeChars(char[] c) {
        int n = c.length;
        for (int i = 0; i < n; ++i) {
            int mode = i % 5;
            c[i] = (char)(c[i] ^ (mode == 0 ? 120 : (mode == 1 ? 112 : (mode == 2 ? 116 : (mode == 3 ? 92 : 57)))));
        }
        // Interning makes equal results share one String instance.
        return new String(c).intern();
    }

    static {
        name = CustomReceiverExitInterceptor.decodeChars(CustomReceiverExitInterceptor.toChars(""));
        description = CustomReceiverExitInterceptor.decodeChars(CustomReceiverExitInterceptor.toChars(""));
        LOGGER = Logger.getLogger(CustomReceiverExitInterceptor.decodeChars(CustomReceiverExitInterceptor.toChars("")));
        // The id is the enum constant's ordinal, so reordering that enum changes the value
        // returned by getInterceptorId.
        interceptorId = FastInterceptorClassRegistry.Id.SprayEntryPointInterceptor.ordinal();
    }
}
