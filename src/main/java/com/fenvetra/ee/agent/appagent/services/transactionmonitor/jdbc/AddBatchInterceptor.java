/*
 * Records statement batching for snapshots. When a JDBC addBatch call begins on a thread whose
 * current transaction is snapshotting, or while SnapshotService3.txnSnapshotProvisionActive is
 * set, the call is handed to DebugFlags: the SQL text goes to addBatchSql for the one-argument
 * form, and the statement goes to addBatchParameters for any other argument count. All work
 * happens in onMethodBegin, which returns null on every path. The should* methods tell the engine
 * to pass parameters but not to call onMethodEnd.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

public class AddBatchInterceptor extends AbstractBciInterceptor {
    private static final String name;
    private static final String description;
    private static final int interceptorId;

    static {
        // Each character is XORed with one of five key values chosen by its index modulo 5. arr is
        // written in place while arr1 supplies the source characters, and chars is the same array
        // as arr.
        String encDesc = "";
        char[] arr = encDesc.toCharArray();
        char[] chars = arr;
        char[] arr1 = encDesc.toCharArray();
        for (int i = 0;i<arr1.length;i++) {

            arr[i] = (char) (arr1[i] ^ (i % 5 == 0 ? 59 :
                    i % 5 == 1 ? 98 :
                            i % 5 == 2 ? 5 :
                                    i % 5 == 3 ? 108 : 98));
        }
        description = (new String(chars)).intern();
        // chars is re-pointed to arr2, so the interned name comes from this second array rather
        // than the description's.
        String encName = "";
        char[] arr2 = encName.toCharArray();
        chars = arr2;
        char[] arr3 = encName.toCharArray();
        for (int i = 0;i<arr3.length;i++) {

            arr2[i] = (char) (arr3[i] ^ (i % 5 == 0 ? 59 :
                    i % 5 == 1 ? 98 :
                            i % 5 == 2 ? 5 :
                                    i % 5 == 3 ? 108 : 98));
        }
        name = (new String(chars)).intern();
        // The id is the ordinal of the JDBCAddBatchInterceptor enum entry, so reordering that enum
        // changes what getInterceptorId returns.
        interceptorId = FastInterceptorClassRegistry.Id.JDBCAddBatchInterceptor.ordinal();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Object onMethodBegin(Object invokingObject, String className, String methodName, Object[] methodParams,
                                int pathNodeId) {
        // Without a current transaction on this thread there is nothing to attach batch data to,
        // so the call is ignored.
        TransactionContext2 transactionContext = TransactionMonitorService.getTransactionMonitor().getCurrentTransactionContext();
        if(transactionContext == null){
            return null;
        }
        // Batch data is collected only while this transaction takes a snapshot or snapshot
        // provisioning is active globally.
        if(!transactionContext.isSnapshotting() && !SnapshotService3.txnSnapshotProvisionActive) {
            return null;
        }


        boolean b1 = JdbcConnectionExitPoint.debugFlag;
        // A one-element argument array is cast to String and recorded as batch SQL, so a
        // non-String argument throws ClassCastException. Unless JdbcConnectionExitPoint.debugFlag
        // is set, parameters are not also recorded for this form.
        if(methodParams.length == 1) {
            DebugFlags.addBatchSql(invokingObject, (String) methodParams[0]);
            if(!b1)
                return null;
        }
        // Reached for any other argument count, such as a no-argument addBatch, and passes the
        // invoking statement itself to DebugFlags.
        DebugFlags.addBatchParameters(invokingObject);
        return null;
    }

    @Override
    public void onMethodEnd(Object invokingObject, Object returnValue, String className, String methodName,
                            Object[] methodParams, Throwable exception, Object transactionContextObj, int pathNodeId) {

    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * onMethodEnd is empty because this returns false, so the engine needs nothing from the call
     * after it starts.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
       return false;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
       return false;
    }
}
