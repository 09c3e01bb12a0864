/*
 * Takes the JDBC Connection from the object the intercepted method was invoked on. Each resulting
 * snapshot exit call gets a fixed detail string and a one-entry property array built once at class
 * load. Call tracking, async handling and binding are left to the inherited
 * JdbcConnectionExitPoint behaviour.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

public class JdbcRollbackInterceptor extends
        JdbcConnectionExitPoint {

    private static final String name = "".intern();
    private static final String description = "".intern();

    public static final String detailString = "".intern();

    private static final String propertyKey = "".intern();
    public static final String propertyValue = "".intern();



    /**
     * Built once in the static block and shared by every exit call this interceptor fills in.
     */
    private static final NameValuePair[] properties;

    static {
        properties = new NameValuePair[1];
        properties[0] = new NameValuePair(propertyKey, propertyValue);
    }

    private static final int interceptorId;

    static {
        // The id is the enum constant's ordinal, so reordering Id shifts it.
        interceptorId = Id.JDBCConnectionRollbackInteceptor.ordinal();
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


    @Override
    protected Connection getConnection(Object instance, Object[] parameters,
                                       Object returnValue) throws SQLException {
        // The call's target object is the connection, and a target that is not a Connection fails
        // here with ClassCastException.
        return (Connection) instance;
    }

    @Override
    protected void addCallDetails(ExitCallContext ctx, Object instance, String className,
                                  String methodName, Object[] params, Throwable thrown, Object retValue, SnapshotExitCall call) {
        call.setDetailString(detailString);
        call.setProperties(properties);
    }

}
