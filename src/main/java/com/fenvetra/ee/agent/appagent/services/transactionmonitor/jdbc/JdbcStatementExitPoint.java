/*
 * Exit trap base for calls made on JDBC statements: the intercepted instance is treated as a
 * java.sql.Statement, and its owning connection is what the parent binds to the call context.
 * Subclasses get an empty property list by default, and a display name for the statement's
 * connection looked up through DebugFlags, with lookup errors logged and turned into null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class JdbcStatementExitPoint extends JdbcConnectionExitPoint {

    private static final NameValuePair [] EMPTY_PAIRS = new NameValuePair[0];

    private static final Logger logger = Logger.getLogger(strings(chars("")));

    /**
     * Read once when each instance is built, so later changes to the logger level do not affect an
     * existing instance.
     */
    private boolean traceEnabled = logger.isTraceEnabled();

    @Override
    protected Connection getConnection(Object exitPointInstance, Object[] params, Object returnValue) throws SQLException {
        // A non-Statement instance makes this cast throw ClassCastException; the parent's
        // createExitCallHandler catches any Throwable and returns null.
        Statement statement = (Statement)exitPointInstance;
        return statement.getConnection();
    }

    protected NameValuePair [] buildProperties(Object exitPointInstance, String exitPointClass, String exitPointMethod, Object[] params, Throwable thrown, Object returnValue) {
        // One shared zero-length array, so callers get no properties and nothing is allocated per
        // call.
        return EMPTY_PAIRS;
    }

    protected String resolveConnectionName(Object exitPointInstance, Object[] params, Object returnValue) {
        try {
            Connection conn = getConnection(exitPointInstance, params, returnValue);
            String connName = DebugFlags.getConnectionName(conn);
            return connName;
        } catch (SQLException e) {
            logger.error(errorMessage, e);
            return null;
        }
    }

  private static final String errorMessage = strings(chars(""));

  private static char [] chars(String str) {
    char [] ret = str.toCharArray();
    int l = ret.length;
    if (l == 1) {
        ret[0] = (char) (ret[0] ^ 0x77);
        return ret;
    }
    return ret;
  }

  private static String strings(char [] cha) {
      int chlen = cha.length;
      for (int i = 0; (i < chlen); i++) {
        cha[i] ^= ((1 * i) % 5 == 0 ? '\u0011' : 
          (i % 5 == 1 ? 'i' : 
            (i % 5 == 2 ? 'l' : 
              (i % 5 == 3 ? 'l' : 
                'w'))));
      }
      return new String(cha).intern();
    }
}
