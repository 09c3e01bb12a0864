package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Abstract superclass of exit traps which operate in terms of JDBC connections.
 */
public abstract class JdbcConnectionExitPoint extends ExitCallInterceptor {

    private static Logger logger = Logger.getLogger(strings(chars("")));

    protected static SnapshotContext snapshotService = TransactionMonitorService.getTransactionMonitor().getSnapshotService();

    public static boolean debugFlag;

    private static final String [] strings =
            { 
                strings(chars("")),
                strings(chars(""))
            };

    /**
     * Implement the ExitCallInterceptor method to create an ExitCallHandler
     * corresponding to the target JDBC connection.
     */
    @Override
    protected ExitCallHandler createExitCallHandler(Object exitPointInstance, String exitPointClass, String exitPointMethod, Object[] params, Throwable thrown, Object returnValue, TransactionContext transactionContext, ExitCallContext exitCallContext) {
        try {
            // If supported, then obtain the connection and bind it to the
            // ExitCallContext.
            Connection conn = getConnection(exitPointInstance, params, returnValue);
            if (conn == null) {
                return null;
            }
            bindConnection(conn, (JdbcConnectionInfo)exitCallContext);
            return JdbcExitCallHandler.getInstance();
        } catch (Throwable t) {
            logger.error(strings[0], t);
            return null;
        }
    }

    /**
     * Implement the ExitCallInterceptor method to create an ExitCallContext
     * corresponding to this call.
     */
    @Override
    protected ExitCallContext startExitCall(InterceptionContext interceptionCtxt, ExitCallInterceptor exitTrap, Object exitPointInstance, String exitPointClass, String exitPointMethod, Object[] params, int visitorNum) {
        return new com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcConnectionInfo(exitTrap);
    }

    /**
     * Exit point type is JDBC.
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JDBC;
    }

    /**
     * No exit point information is captured.
     */
    @Override
    protected boolean shouldCaptureAtLevel(int currentEatenCountIn) {
        return false;
    }

    /**
     * No exit point information is captured.
     */
    @Override
    protected boolean shouldCaptureOnEnd(int currentEatenCountIn) {
        return false;
    }

    @Override
    protected boolean isCallTracked(ExitCallContext exitCallContext) {
        return true;
    }

    /**
     * Requires snapshot.
     */
    @Override
    protected boolean requiresSnapshot() {
        return true;
    }

    /**
     * Not supported.
     */
    @Override
    protected void captureState(Object exitPointInstance, String exitPointClass, String exitPointMethod, Object[] params, Throwable thrown, Object returnValue, TransactionContext2 transactionContext, int currentEatenCount) {
        throw new UnsupportedOperationException(strings[1]);
    }

    /**
     * Implement this method to extract a JDBC connection corresponding to the
     * intercepted call.
     * 
     * @return The JDBC connection to track for this call, or null if none.
     * @throws SQLException
     */
    protected abstract Connection getConnection(Object exitPointInstance, Object[] params, Object returnValue) throws SQLException;

    /**
     * Bind the JDBC connection to the JdbcConnectionInfo object and set its
     * 'directMode' property to true.
     * 
     * @param connection
     *            the JDBC connection to bind
     * @param info
     *            the JdbcConnectionInfo object to which the connection will be
     *            bound.
     */
    protected void bindConnection(Connection connection, JdbcConnectionInfo info) {
        info.connection = connection;
        info.directConnection = true;
    }

  private static char [] chars(String str) {
    char [] ret = str.toCharArray();
    int l = ret.length;
    if (l == 1) {
        ret[0] = (char) (ret[0] ^ 0x11);
        return ret;
    }
    return ret;
  }

  private static String strings(char [] cha) {
      int chlen = cha.length;
      for (int i = 0; (i < chlen); i++) {
        cha[i] ^= ((1 * i) % 5 == 0 ? ',' : 
          (i % 5 == 1 ? 'H' : 
            (i % 5 == 2 ? '!' : 
              (i % 5 == 3 ? '\t' : 
                '\u0011'))));
      }
      return new String(cha).intern();
    }

}
