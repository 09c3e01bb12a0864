/*
 * Adds correlation data to outgoing JDBC exit calls. tagTransaction builds a tag from the request
 * id, application id and business transaction id and passes it by reflection to a method on a span
 * builder object. appendDatabaseTag adds the database product name of a connection, looked up once
 * per connection URL and kept in a bounded cache. A shared AtomicInteger counts failures and
 * limits tagging and error logging to 30; setTagIndex picks which of four slots receives the tag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTStringConverter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.StringConversionHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TransactionTagger {
    private static final String[] encodedStrings;
    private static final Logger logger;
    private static final Class[] tagMethodParamTypes;
    private static final String tagMethodName;
    /**
     * Volatile so a value stored by setTagIndex is seen by threads that are tagging; it starts at
     * 1 and must stay within 0..3, because it indexes a four-element array.
     */
    private static volatile int tagIndex;
    private static final int TAG_SLOT_COUNT = 4;
    private static final int MAX_TAG_LENGTH = 64;
    /**
     * Shared by both operations; once it reaches 30, tagTransaction does nothing and further
     * errors go unlogged.
     */
    private static final AtomicInteger errorCount;
    private static final int MAX_ERRORS = 30;
    private static final Map<String, String> databaseNameCache;
    private static final String NO_NAME_MARKER;
    private static final String productNameQuery;
    private static final String databaseAttributeName;
    /**
     * Read by getDatabaseProductName: with 0 a found product name stays cached for its URL.
     */
    public static int cacheMode;

    static void tagTransaction(Object spanBuilder, TransactionContext2 transactionContext) {
        try {
            if (errorCount.get() < 30) {
                BusinessTransaction2 businessTransaction = transactionContext.getBusinessTransaction();
                // With no business transaction, or one that is not registered, nothing is tagged.
                if ((null != businessTransaction) && (businessTransaction.isRegistered())) {
                    StringBuilder tagBuilder = new StringBuilder(transactionContext.getRequestId());
                    tagBuilder.append(':');
                    tagBuilder.append(TransactionMonitorService.getTransactionMonitor()
                            .getAgentIdentity()
                            .getApplicationID());
                    tagBuilder.append(';');
                    tagBuilder.append(StringConversionHelper.convertToString(
                    businessTransaction, 
                            BTStringConverter.ConversionType.ID));

                    // For example request "r1", application 7 and transaction id 12 give
                    // "r1:7;12"; a key longer than 64 chars is cut to its first 63.
                    String tagKey = tagBuilder.toString();
                    if (tagKey.length() > 64) {
                        tagKey = tagKey.substring(0, 63);
                    }
                    // Only the slot at tagIndex is filled; with tagIndex 1 the array is {null,
                    // tag, null, null}.
                    String[] tagValues = new String[4];
                    tagValues[tagIndex] = tagKey;
                    // The arguments follow tagMethodParamTypes: a String array, then a primitive
                    // short passed as the boxed value 0.
                    Object[] invokeArgs = { tagValues, Short.valueOf((short)0) };
                    ReflectionHelper.invokeMethodChecked(spanBuilder, tagMethodName, 
                            tagMethodParamTypes, 
                            invokeArgs);
                    if (logger.isDebugEnabled()) {
                        logger.debug(encodedStrings[2] + tagKey + encodedStrings[0]);
                    }
                }
            }
        } catch (ReflectionException2 rex) {
            // Ignorable reflection errors are dropped silently; others are logged only while the
            // incremented count stays below 30, so this path logs at most 29 errors.
            if ((!rex.isIgnorable()) && 
                    (errorCount.incrementAndGet() < 30)) {
                logger.error(encodedStrings[1], rex);
            }
            return;
        }
    }

    static NameValuePair[] appendDatabaseTag(NameValuePair[] exitCallTags, Object connection) {
        // If the lookup fails, the caller gets the original array back unchanged.
        NameValuePair[] transformedTags = exitCallTags;
        try {
            String databaseName = getDatabaseProductName((Connection)connection);
            // For example three tags become a four-element array with the three copied first and
            // the database name last; the name can be null when the cache holds the no-name
            // marker.
            transformedTags = new NameValuePair[exitCallTags.length + 1];
            System.arraycopy(exitCallTags, 0, transformedTags, 0, exitCallTags.length);
            transformedTags[(transformedTags.length - 1)] = new NameValuePair(databaseAttributeName, 
                    databaseName);
        } catch (SQLException se) {
            if (errorCount.getAndIncrement() < 30) {
                logger.error(encodedStrings[1], se);
            }
        }
        return transformedTags;
    }

    private static String getDatabaseProductName(Connection connection) throws SQLException {
        String connectionUrl = connection.getMetaData().getURL();
        // Keyed by connection URL, so every connection to the same URL shares one lookup.
        String productName = databaseNameCache.get(connectionUrl);
        // The marker records that an earlier lookup for this URL gave no usable result, so null is
        // returned without querying again.
        if (NO_NAME_MARKER.equals(productName)) {
            return null;
        }
        // With cacheMode 0 a found name is cached and returned; otherwise the URL is stored with
        // the marker, so later calls for that URL return null without querying.
        if (productName == null) {
            productName = queryDatabaseProductName(connection);
            if (productName != null) {
                databaseNameCache.put(connectionUrl, productName);
                if (cacheMode == 0) {
                    return productName;
                }
            }
            databaseNameCache.put(connectionUrl, NO_NAME_MARKER);
        }
        return productName;
    }

    private static String queryDatabaseProductName(Connection connection) throws SQLException {
        String productName = null;
        Statement statement = null;
        ResultSet result = null;
        try {
            statement = connection.createStatement();
            // Only column 1 of the first row is read; an empty result leaves the name null.
            result = statement.executeQuery(productNameQuery);
            if ((null != result) && (result.next())) {
                productName = result.getString(1);
            }
        } finally {
            // Closes whatever was opened even when the query throws; an SQLException from close
            // reaches appendDatabaseTag like any lookup failure.
            if (null != statement) {
                statement.close();
            }
            if (null != result) {
                result.close();
            }
        }
        return productName;
    }

    public static void setTagIndex(int tagIndex) {
        // Logs the new index before storing it; the value is not range-checked here.
        logger.info(encodedStrings[3] + tagIndex);
        TransactionTagger.tagIndex = tagIndex;
    }

    static {
        tagMethodName = xorDecode(toXorChars(""));
        encodedStrings = new String[4];
        encodedStrings[0] = xorDecode(toXorChars(""));
        encodedStrings[1] = xorDecode(toXorChars(""));
        encodedStrings[2] = xorDecode(toXorChars(""));
        encodedStrings[3] = xorDecode(toXorChars(""));

        logger = Logger.getLogger(xorDecode(toXorChars("")));

        tagMethodParamTypes = new Class[] { 
        		String[].class, 
        		Short.TYPE };

        // The default slot is 1 of the four.
        tagIndex = 1;

        errorCount = new AtomicInteger(0);

        // Sized with 100 so one entry per distinct URL stays bounded.
        databaseNameCache = new BoundedMap<>(100);

        NO_NAME_MARKER = xorDecode(toXorChars(""));

        productNameQuery = xorDecode(toXorChars(""));
        databaseAttributeName = xorDecode(toXorChars(""));
    }
    
    private static char[] toXorChars(String s) {
        // A one-character string gets an extra XOR with 109 here before xorDecode applies 10 at
        // index 0, a net XOR of 103; longer strings pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 109;
        }
        return chars;
    }

    // Decodes a stored string with a repeating five-value XOR key.
    private static String xorDecode(char[] encoded) {
        // Decodes in place on the caller's array and returns an interned String; for example index
        // 8 gives remainder 3 and key 62.
        int len = encoded.length;
        char[] decoded = encoded;
        for (int i = 0; len > i; ++i) {
            int key;
            int keyIndex = i % 5;
            switch (keyIndex) {
                case 0: 
                    key = 10;
                    break;
                case 1: 
                    key = 3;
                    break;
                case 2: 
                    key = 86;
                    break;
                case 3: 
                    key = 62;
                    break;
                default: 
                    key = 109;
            }
            int idx = i;
            char c = decoded[idx];
            c = (char)(c ^ key);
            decoded[idx] = c;
        }
        return new String(decoded).intern();
    }
}
