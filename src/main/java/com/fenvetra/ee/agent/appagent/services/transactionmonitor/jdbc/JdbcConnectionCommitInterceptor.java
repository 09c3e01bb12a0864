/*
 * Builds a fixed set of constants once, in the static initializer, and supplies them to the shared
 * exit-point logic in JdbcConnectionExitPoint through overrides. getConnection treats the
 * intercepted receiver itself as the JDBC connection. addCallDetails gives every recorded exit
 * call the same detail string and the same one-entry property array. The id, name and description
 * getters return precomputed values, so the per-call cost is two setter calls. The static block
 * runs during class initialization, before any instance method can run, so every field is set
 * before the overrides read it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * All state is static, so instances hold nothing of their own and any number of them behave
 * identically.
 */
public class JdbcConnectionCommitInterceptor extends JdbcConnectionExitPoint
{
    private static final String name;
    private static final String description;
    private static final String auxiliaryText;
    public static final String detailText;
    public static final String propertyValue;
    /**
     * The same array instance is handed to every SnapshotExitCall by addCallDetails, not a fresh
     * array per call.
     */
    private static final NameValuePair[] properties;
    /**
     * Holds an enum ordinal, so the value follows the position of the entry in
     * FastInterceptorClassRegistry.Id.
     */
    private static final int interceptorId;
    private static final String propertyKey;
    
    static {
        // Each constant is XOR-decoded with a five-value rolling key.
        char[] chars = "".toCharArray();
        // The key depends only on the index, through i % 5: index 0 uses 96 and index 7 uses 117,
        // because 7 % 5 = 2.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() returns the pooled instance, so equal strings produced elsewhere are the same
        // object.
        propertyKey = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        detailText = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        propertyValue = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        name = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        description = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        auxiliaryText = new String(chars).intern();
        // Must stay after propertyKey and propertyValue are assigned, because the qualified field
        // reads are not checked for definite assignment and would see null if this line ran
        // earlier.
        properties = new NameValuePair[] { new NameValuePair(JdbcConnectionCommitInterceptor.propertyKey, JdbcConnectionCommitInterceptor.propertyValue) };
        // Computed once here and returned by getInterceptorId without a registry lookup per call.
        interceptorId = FastInterceptorClassRegistry.Id.JDBCConnectionCommitInteceptor.ordinal();
    }
    
    @Override
    protected Connection getConnection(final Object target, final Object[] params, final Object returnVal) throws SQLException {
        return (Connection)target;
    }
    
    @Override
    protected void addCallDetails(final ExitCallContext exitCallContext, final Object target, final String className, final String methodName, final Object[] params, final Throwable throwable, final Object returnVal, final SnapshotExitCall call) {
        call.setDetailString(JdbcConnectionCommitInterceptor.detailText);
        call.setProperties(JdbcConnectionCommitInterceptor.properties);
    }
    
    @Override
    public int getInterceptorId() {
        return JdbcConnectionCommitInterceptor.interceptorId;
    }
    
    /**
     * Returns the interned constant from the static block; nothing is computed per call.
     */
    @Override
    public String getName() {
        return JdbcConnectionCommitInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return JdbcConnectionCommitInterceptor.description;
    }
}
