package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SessionContext;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JdbcConnectionInfoTest {

    @SuppressWarnings("unchecked")
    private static <T> T jdbc(Class<T> type, Object... answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            for (int i = 0; i < answers.length; i += 2) {
                if (method.getName().equals(answers[i])) {
                    return answers[i + 1];
                }
            }
            if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }

    @Test
    void theDatabaseOfAConnectionIsNamedFromItsUrl() {
        ResultSet rs = jdbc(ResultSet.class, "next", true, "getString", "id-1");
        Statement stmt = jdbc(Statement.class, "executeQuery", rs);
        DatabaseMetaData md = jdbc(DatabaseMetaData.class, "getURL", "jdbc:h2:mem:orders",
                "getDatabaseProductName", "H2", "getDatabaseProductVersion", "2.2");
        Connection connection = jdbc(Connection.class, "getMetaData", md, "createStatement", stmt);

        JdbcConnectionInfo info = new JdbcConnectionInfo((SessionContext) null);
        info.connection = connection;
        info.directConnection = true;

        assertEquals("jdbc:h2:mem:orders", info.getDatabaseId());
        assertEquals("jdbc:h2:mem:orders", DebugFlags.getCachedUrl(connection));
    }
}
