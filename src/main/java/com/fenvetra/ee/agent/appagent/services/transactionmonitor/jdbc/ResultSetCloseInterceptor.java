/*
 * Interceptor that does nothing on method entry and, on method exit, reports the outcome of the
 * call to JdbcExitCallTracker under the invocation key. Its name, description and id are fixed in
 * the static block; the id is the ordinal of its entry in FastInterceptorClassRegistry.Id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class ResultSetCloseInterceptor extends AbstractBciInterceptor {
    private static final String interceptorName;
    private static final String interceptorDescription;
    public static final int interceptorId;

    public ResultSetCloseInterceptor() {
    }

    @Override
    public Object onMethodBegin(Object invokedObj, String className, String methodName, Object[] params, int flags) {
        // Keeps no state on entry; the work happens in onMethodEnd, which runs because
        // shouldCallOnMethodEnd returns true.
        return null;
    }

    @Override
    public void onMethodEnd(Object invokedObj, Object invocationKey, String className, String methodName, Object[] params, Throwable exception, Object returnVal, int flags) {
        // With an exception the error is reported and the call is marked completed with true, and
        // the method normally returns there; when debugFlag is set it falls through and
        // setCompleted runs again with false. Without an exception only setCompleted(false) runs.
        if (null != exception) {
            JdbcExitCallTracker.reportError(invocationKey, className, methodName, exception);
            JdbcExitCallTracker.setCompleted(invocationKey, true);
            if (!JdbcConnectionExitPoint.debugFlag) {
                return;
            }
        }
        JdbcExitCallTracker.setCompleted(invocationKey, false);
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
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

    static {
        // Name and description are decoded by XORing each char with a key that repeats every five
        // positions, then interned.
        char[] nameChars;
        int nameLength = (nameChars = "".toCharArray()).length;
        for (int i = 0; nameLength > i; i++) {
            nameChars[i] = ((char)(nameChars[i] ^ 
                    (i % 5 == 0 ? 111 : 
                    i % 5 == 1 ? 27 : 
                    i % 5 == 2 ? 37 : i % 5 == 3 ? 
                    84 : 23)));
        }
        interceptorName = new String(nameChars).intern();
        char[] descriptionChars;
        int descriptionLength = (descriptionChars = "".toCharArray()).length;
        for (int k = 0; descriptionLength > k; k++) {
            descriptionChars[k] = ((char)(descriptionChars[k] ^ 
                    (k % 5 == 0 ? 111 : 
                    k % 5 == 1 ? 27 : 
                    k % 5 == 2 ? 37 : k % 5 == 3 ? 
                    84 : 23)));
        }
        interceptorDescription = new String(descriptionChars).intern();
        // The id follows the enum's declaration order, so reordering
        // FastInterceptorClassRegistry.Id changes this value.
        interceptorId = FastInterceptorClassRegistry.Id.JDBCResultSetCloseInterceptor.ordinal();
    }
}
