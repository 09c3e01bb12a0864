/*
 * Tags prepared-statement calls for database correlation. buildProperties appends a database tag
 * from TransactionTagger to the properties the superclass builds, and falls back to the untagged
 * properties when reading the statement throws SQLException. finishCall tags the current
 * transaction with the statement taken from the call's return value, then delegates to the
 * superclass. Afterwards, when AFastMethodInterceptor.modeFlag is set, it stores in
 * TransactionTagger.cacheMode the value read at entry plus one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.SQLException;

/**
 * An interceptor for prepared statements used for DbCam integration.
 */
public class DbCamPreparedStatementInterceptor extends AbstractJdbcInterceptor {
    private static final String name = decode(toXorChars(""));

    private static final String description = decode(toXorChars(""));

    /**
     * Derived from the enum ordinal, so the id follows the entry's position in the registry enum.
     */
    public static final int interceptorId = FastInterceptorClassRegistry.Id.DBCamIntegrationPreparedStatementInterceptor.ordinal();

    private static final String[] messages = {
            decode(toXorChars("")),
            decode(toXorChars(""))
    };

  private static final Logger logger = Logger.getLogger(decode(toXorChars("")));

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    protected NameValuePair[] buildProperties(Object invokedObject, String className, String methodSignature,
                                              Object[] params, Throwable error, Object ret) {
        // The superclass properties are built first so the tag is appended to them. If
        // getStatement throws, the error is logged and the base array is returned unchanged.
        NameValuePair nvps[] = super.buildProperties(invokedObject, className, methodSignature, params, error, ret);
        try {
            // tag the statement
            return TransactionTagger.appendDatabaseTag(nvps, getStatement(invokedObject, null, null));

        } catch (SQLException e) {
            logger.error(messages[0], e);
        }
        return nvps;
    }

    @Override
    public String getDescription() {
        return description;
    }

  @Override
  public void finishCall(Object invokedObject, Object ret, String className, String methodName, Object[] params, Throwable error, Object state, int cacheState) {
    // Read before super.finishCall, so any change made to cacheMode during that call is
    // overwritten; a value of 4 at entry becomes 5.
    int _cacheMode = TransactionTagger.cacheMode;
    TransactionContext2 currentContext = TransactionMonitorService.getTransactionMonitor().getCurrentContext();
    // Without a current transaction context nothing is tagged, but super.finishCall still runs.
    // The statement comes from ret, not from invokedObject.
    if (currentContext != null) {
      try {
        TransactionTagger.tagTransaction(getStatement(ret, null, null), currentContext);
      } catch (SQLException e) {
        logger.error(messages[1], e);
      }
    }
    super.finishCall(invokedObject, ret, className, methodName, params, error, state, cacheState);
    if (AFastMethodInterceptor.modeFlag) {
      ++_cacheMode;
      TransactionTagger.cacheMode = _cacheMode;
    }
  }


  /**
   * A one-character string is first XORed with 0x20. decode then XORs each character in place with
   * 70, 42, 119, 123 or 32 by position modulo 5, and interns the result.
   */
  private static char[] toXorChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length == 1) {
                chars[0] = (char) (chars[0] ^ 0x20);
            }
            return chars;
        }

        private static String decode(char[] chars) {
                        int length = chars.length;
                        for (int i = 0; i < length; i++ ) {
                            chars[i] ^= switch (i%5) {
                            case 0 -> 70;
                            case 1 -> 42;
                            case 2 -> 119;
                            case 3 -> 123;
                            default -> 32;
                            };
                        }
                        return new String(chars).intern();
                    }
    }
