package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Caches the URL of a connection when its metadata is read, so that later exit calls name the database
 * without asking the driver again.
 */
public class MetadataInterceptor extends AbstractBciInterceptor {

    private static final Logger LOG = Logger.getLogger(MetadataInterceptor.class.getName());

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    @Override
    public Object onMethodBegin(Object target, String className, String methodName, Object[] params, int invocationId) {
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object target, String className, String methodName, Object[] params,
                            Throwable thrown, Object returnValue, int invocationId) {
        if (thrown != null || !(returnValue instanceof DatabaseMetaData)) {
            return;
        }
        DatabaseMetaData metaData = (DatabaseMetaData) returnValue;
        try {
            Connection conn = target instanceof Connection ? (Connection) target : metaData.getConnection();
            if (conn != null && DebugFlags.getCachedUrl(conn) == null) {
                DebugFlags.cacheUrl(conn, metaData.getURL());
            }
        } catch (SQLException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Could not read the URL of the connection of " + className, e);
            }
        }
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return "MetadataInterceptor";
    }

    @Override
    public String getDescription() {
        return "Caches the URL of a JDBC connection from its metadata";
    }
}
