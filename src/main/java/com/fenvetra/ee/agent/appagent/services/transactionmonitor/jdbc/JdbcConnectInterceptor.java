/*
 * Exit-point interceptor for calls that produce a connection: the connection is taken from the
 * intercepted call's return value rather than from the invoked object. Each snapshot call gets the
 * same fixed detail string and one-entry property array. Every call is reported as untracked and
 * asynchronous, whatever the exit context holds. Its strings, property array and registry id are
 * fixed once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

public class JdbcConnectInterceptor extends JdbcConnectionExitPoint {
    
    private static final String nameText;
    private static final String descriptionText;
    public static final String detailString;
    public static final String propertyValue;
    private static final NameValuePair properties[];
    private static final int interceptorId;
    private static final String propertyKey;
    
    static {
        propertyKey = decode("");
        propertyValue = decode("");
        detailString = decode("");
        nameText = decode("");
        descriptionText = decode("");
        // Built after propertyKey and propertyValue are assigned above; moving this line earlier
        // would put nulls into the pair.
        properties = (new NameValuePair[] { new NameValuePair(propertyKey, propertyValue) });
        // The ordinal of JDBCConnectInterceptor in the registry's Id enum, so it shifts if that
        // enum is reordered.
        interceptorId = FastInterceptorClassRegistry.Id.JDBCConnectInterceptor.ordinal();
    }

    @Override
    protected boolean isCallTracked(ExitCallContext exitContext)
    {
        return false;
    }

    @Override
    protected boolean isAsyncCall(ExitCallContext exitContext)
    {
        return true;
    }

    @Override
    protected Connection getConnection(Object exitPointInstance, Object params[], Object returnValue)
        throws SQLException
    {
        // A null return value, as when the call threw, yields a null connection; a return value
        // that is not a Connection throws ClassCastException.
        return (Connection)returnValue;
    }

    @Override
    protected void addCallDetails(ExitCallContext exitContext, Object object, String className, String methodName, Object params[], Throwable thrown, Object returnValue, SnapshotExitCall snapshotCall)
    {
        snapshotCall.setDetailString(detailString);
        // The same static array is passed to every snapshot call rather than a new array per call.
        snapshotCall.setProperties(properties);
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public String getName()
    {
        return nameText;
    }

    @Override
    public String getDescription()
    {
        return descriptionText;
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String s)
    {
        char ac[] = s.toCharArray();
        for(int i = 0; i < ac.length; i++)
        {
            char c = ac[i];
            int j;
            switch(i % 5)
            {
            case 0:
                j = 39;
                break;

            case 1:
                j = 96;
                break;

            case 2:
                j = 26;
                break;

            case 3:
                j = 62;
                break;

            default:
                j = 64;
                break;
            }
            ac[i] = (char)(c ^ j);
        }

        return (new String(ac)).intern();
    }
}
