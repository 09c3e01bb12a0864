/*
 * Takes the JDBC Connection from the intercepted call's return value and binds it with
 * directConnection set to false. isCallTracked returns false and isAsyncCall returns true. Each
 * snapshot exit call gets a fixed detail string and a one-entry property array built once at class
 * load, and the getters return static constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

public class JdbcGetConnectionInterceptor extends JdbcConnectionExitPoint {

    private static final String name = "".intern();
    private static final String description = "".intern();;

    public static final String keyName = "".intern();
    public static final String detailString = "".intern();

    private static final String propertyKey = "".intern();
    public static final String propertyValue = "".intern();

    /**
     * One array is built in the static block below, and that same instance is handed to every
     * setProperties call this interceptor makes.
     */
    private static final NameValuePair[] properties;

    static {
        properties = new NameValuePair[1];
        properties[0] = new NameValuePair(propertyKey, propertyValue);
    }

    private static final int interceptorId;
    static {
        // The id is the enum constant's ordinal, so it changes if constants ahead of it in Id are
        // reordered.
        interceptorId = Id.JDBCGetConnectionInteceptor.ordinal();
    }
    
    @Override
    protected boolean isCallTracked(ExitCallContext entry) {
        return false;
    }

    @Override
    protected boolean isAsyncCall(ExitCallContext entry) {
        return true;
    }

    @Override
    protected void bindConnection(Connection connection, JdbcConnectionInfo jdbcConnectionInfo) {
        jdbcConnectionInfo.connection = connection;
        // The connection passed in is the one getConnection extracted from the return value, and
        // it is recorded as not direct.
        jdbcConnectionInfo.directConnection = false;
    }

    @Override
    protected Connection getConnection(Object instance, Object[] parameters,
                                       Object returnValue) throws SQLException {
        // The connection comes from the intercepted method's result, not from the object it was
        // invoked on.
        return (Connection) returnValue;
    }

    @Override
    protected void addCallDetails(ExitCallContext ctx, Object instance, String className,
                                  String methodName, Object[] params, Throwable thrown, Object retValue, SnapshotExitCall call) {
        call.setDetailString(detailString);
        call.setProperties(properties);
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
}
