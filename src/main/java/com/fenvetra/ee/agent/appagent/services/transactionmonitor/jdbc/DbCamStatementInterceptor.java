/*
 * Statement interceptor that, when a transaction context is present, tags that transaction with
 * data taken from the intercepted statement's connection before the inherited end-of-call handling
 * runs, and appends a database tag to the properties built for each exit call. Connection access
 * goes through the inherited getConnection, and any SQLException from it is logged and swallowed
 * so the base processing still completes. Name, description, both error messages and the logger
 * name are fixed once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.SQLException;

public class DbCamStatementInterceptor extends JdbcStatementInterceptor {
    
    private static final String nameText;
    private static final String descriptionText;
    /**
     * Taken from the ordinal of DBCamIntegrationStatementInterceptor in the registry's Id enum, so
     * reordering that enum changes this value.
     */
    public static final int interceptorId;
    private static final Logger logger;
    /**
     * Index 0 holds the error message used by buildProperties and index 1 the one used by
     * onMethodEnd.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        descriptionText = decodeToString(decodeToChars(""));
        nameText = decodeToString(decodeToChars(""));
        decoded[0] = decodeToString(decodeToChars(""));
        decoded[1] = decodeToString(decodeToChars(""));
        strings = decoded;
        interceptorId = FastInterceptorClassRegistry.Id.DBCamIntegrationStatementInterceptor.ordinal();
        logger = Logger.getLogger(decodeToString(decodeToChars("")));
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return nameText;
    }

    @Override
    public String getDescription() {
        return descriptionText;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object paramValues[], Throwable thrown, Object returnValue, int transformationId)
    {
        int mode = TransactionTagger.cacheMode;
        TransactionContext2 transactionContext = TransactionMonitorService.getTransactionMonitor().getTransactionContext();
        // Without a current transaction context there is nothing to tag, so this step is skipped
        // and only the inherited handling runs.
        if(transactionContext != null)
        {
            try
            {
                // The connection is looked up from the statement instance alone, with null passed
                // for both the parameters and the return value.
                TransactionTagger.tagTransaction(getConnection(invokedObject, null, null), transactionContext);
            }
            catch(SQLException e)
            {
                logger.error(strings[1], e);
            }
        }
        // Runs whether or not tagging succeeded, because the SQLException is caught above.
        super.onMethodEnd(state, invokedObject, className, methodName, paramValues, thrown, returnValue, transformationId);
        if(mode != 0)
            AFastMethodInterceptor.debugFlag = !AFastMethodInterceptor.debugFlag;
    }

    @Override
    protected NameValuePair[] buildProperties(Object exitPointInstance, String exitPointClass, String exitPointMethod, Object params[], Throwable thrown, Object returnValue)
    {
        NameValuePair properties[] = super.buildProperties(exitPointInstance, exitPointClass, exitPointMethod, params, thrown, returnValue);
        try
        {
            // On success the array returned by appendDatabaseTag replaces the base properties; if
            // getConnection throws, the catch falls through and the untagged base array is
            // returned instead.
            return TransactionTagger.appendDatabaseTag(properties, getConnection(exitPointInstance, null, null));
        }
        catch(SQLException e)
        {
            logger.error(strings[0], e);
        }
        return properties;
    }

    // Prepares an obfuscated string constant for decoding.
    private static char[] decodeToChars(String s)
    {
        char ac[] = s.toCharArray();
        // Only a one-character input has its character flipped here before the five-value pass;
        // empty or longer inputs pass through unchanged.
        if(ac.length == 1)
            ac[0] ^= 0x69;
        return ac;
    }

    // XORs each character with a repeating five-value key.
    private static String decodeToString(char ac[])
    {
        int i = ac.length;
        for(int j = 0; i > j; j++)
        {
            char c = ac[j];
            int k;
            switch(j % 5)
            {
            case 0:
                k = 91;
                break;

            case 1:
                k = 110;
                break;

            case 2:
                k = 27;
                break;

            case 3:
                k = 86;
                break;

            default:
                k = 105;
                break;
            }
            ac[j] = (char)(c ^ k);
        }

        return (new String(ac)).intern();
    }
}
