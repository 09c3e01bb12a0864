/*
 * Handles plain JDBC statement calls whose first argument is the SQL text. createCallInfo wraps
 * the trimmed SQL in a BindParameter with no bind values. addCallDetails makes the trimmed SQL the
 * exit call's detail string and builds its properties: the command type from
 * SqlStatementClassifier, a fixed shared pair, a connection metric when it is positive, and a
 * connection name when one resolves. The interceptor id, name and description identify this
 * interceptor to the framework.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Instruments JDBC statements and adds the sql string and its properties
 * to the snapshot exit call.
 */

public class JdbcStatementInterceptor extends JdbcStatementExitPoint {
    private static final String description = decode(toXorChars(""));
    private static final String name = decode(toXorChars(""));

    private static final String[] decodedStrings = new String[]{
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars(""))
    };

    private static final Logger logger = Logger.getLogger(decode(toXorChars("")));
    public static final int interceptorId = FastInterceptorClassRegistry.Id.JDBCStatementInterceptor.ordinal();
    private static NameValuePair statementPair = new NameValuePair(decodedStrings[9], decodedStrings[8]);

    /**
     * params[0] must be a non-null String; other values fail on the cast or on trim.
     */
    protected BindParameter createCallInfo(Object statement, Object[] params, int cacheMode) {
        String stmt = ((String) params[0]).trim();
        return new BindParameter(stmt, null, cacheMode);
    }
    /**
     * This method is called through interception for adding details of the sql string in the call details of
     * the snapshot exit call
     */
    @Override
    protected void addCallDetails(ExitCallContext context, Object invokedObj, String className, String methodSignature, Object[] params,
                               Throwable error, Object returnValue, SnapshotExitCall sec) {
        String stmt = ((String) params[0]).trim();
        String commandType = SqlStatementClassifier.classifyStatement(stmt);
        sec.setDetailString(stmt);
        long value = ConnectionMetricProvider.forStatement(invokedObj).valueForStatement(invokedObj);
        String additionalProperty = resolveConnectionName(invokedObj, params, returnValue);
        // Two fixed slots, plus one for a positive metric and one for a resolved connection name.
        // With a value of 0 and a name, the array has 3 slots and the name goes at index 2; with
        // both present, the metric is at 2 and the name at 3.
        int propCount = 2;
        if(null != additionalProperty) {
            propCount = propCount + 1;
        }

        if(value > 0) {
            propCount = propCount + 1;
        }

        NameValuePair[] nvps = new NameValuePair[propCount];
        nvps[0] = new NameValuePair(decodedStrings[6], commandType);
        nvps[1] = JdbcStatementInterceptor.statementPair;
        // pos tracks the next free slot, so the metric always comes before the connection name.
        int pos = 2;
        if(value > 0) {
            nvps[pos] = new NameValuePair(decodedStrings[0], Long.valueOf(value));
            pos = pos + 1;
        }

        if(null != additionalProperty) {
            nvps[pos] = new NameValuePair(decodedStrings[4], additionalProperty);
        }

        sec.setProperties(nvps);
        // The BindParameter and its classification are built only for this trace line. The exit
        // call's time taken is passed where createCallInfo passes cacheMode.
        if (logger.isTraceEnabled()) {
            ExitPointInfo cacheEntry = SqlStatementClassifier.classify(new BindParameter(stmt, null, sec.getTimeTakenInMillis()));
            logger.trace(decodedStrings[7] + className + "" + methodSignature + decodedStrings[3] + cacheEntry.getDisplayName() + decodedStrings[1] + decodedStrings[5] + commandType + decodedStrings[2] + value + "");
        }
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

  /**
   * A one-character string is first XORed with 0x5d. decode then XORs each character in place with
   * 40, 32, 13, 21 or 93 by position modulo 5, and interns the result.
   */
  private static char[] toXorChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length == 1) {
                chars[0] = (char) (chars[0] ^ 0x5d);
            }
            return chars;
        }

        private static String decode(char[] chars) {
                        int length = chars.length;
                        for (int i = 0; i < length; i++) {
                            chars[i] ^= switch (i % 5) {
                                case 0 -> 40;
                                case 1 -> 32;
                                case 2 -> 13;
                                case 3 -> 21;
                                default -> 93;
                            };
                        }
                        return new String(chars).intern();
                    }
    }
