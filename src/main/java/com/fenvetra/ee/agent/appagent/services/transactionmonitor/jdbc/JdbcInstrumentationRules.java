/*
 * Holds the method-name and tag strings used by JDBC instrumentation and builds MethodDescriptor
 * rules from them. Every constant is public and set once during class initialization. Each static
 * builder returns a new descriptor or a freshly filled list, so callers can change what they get
 * without touching the shared constants. The descriptors pair a class or method string with
 * parameter strings such as optionTag, isolationTag, batchTag and transactionTag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;

import java.util.ArrayList;
import java.util.List;

public abstract class JdbcInstrumentationRules {
    
    public static final String connectMethod;
    public static final String statementMethod;
    public static final String preparedStatementClass;
    public static final String callableStatementClass;
    public static final String executeMethod;
    public static final String executeQueryMethod;
    public static final String executeBatchMethod;
    public static final String connectClass;
    public static final String statementClass;
    public static final String resultSetClass;
    public static final String commitMethod;
    public static final String rollbackMethod;
    public static final String connectionTag;
    /**
     * Set by its own initializer, which runs before the static block because the field is declared
     * first; every other constant is assigned inside that block.
     */
    public static final String emptyTag = decodeToString(decodeToChars(""));
    public static final String statementTag;
    public static final String closeMethod;
    public static final String optionTag;
    public static final String closeStatementMethod;
    public static final String batchTag;
    public static final String transactionTag;
    public static final String prepareMethod;
    public static final String setAutoCommitMethod;
    public static final String isolationTag;
    public static final String setCatalogMethod;
    public static final String savepointMethod;
    /**
     * Fourteen entries, filled at the end of the static block; getStrings returns this array
     * itself.
     */
    public static final String[] strings;
    
    static {
        connectClass = decodeToString(decodeToChars(""));
        statementMethod = decodeToString(decodeToChars(""));
        closeMethod = decodeToString(decodeToChars(""));
        rollbackMethod = decodeToString(decodeToChars(""));
        resultSetClass = decodeToString(decodeToChars(""));
        optionTag = decodeToString(decodeToChars(""));
        closeStatementMethod = decodeToString(decodeToChars(""));
        preparedStatementClass = decodeToString(decodeToChars(""));
        statementTag = decodeToString(decodeToChars(""));
        transactionTag = decodeToString(decodeToChars(""));
        connectionTag = decodeToString(decodeToChars(""));
        setCatalogMethod = decodeToString(decodeToChars(""));
        isolationTag = decodeToString(decodeToChars(""));
        callableStatementClass = decodeToString(decodeToChars(""));
        prepareMethod = decodeToString(decodeToChars(""));
        commitMethod = decodeToString(decodeToChars(""));
        setAutoCommitMethod = decodeToString(decodeToChars(""));
        batchTag = decodeToString(decodeToChars(""));
        executeMethod = decodeToString(decodeToChars(""));
        connectMethod = decodeToString(decodeToChars(""));
        executeQueryMethod = decodeToString(decodeToChars(""));
        savepointMethod = decodeToString(decodeToChars(""));
        statementClass = decodeToString(decodeToChars(""));
        executeBatchMethod = decodeToString(decodeToChars(""));
        strings = (new String[] { decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")),
                                 decodeToString(decodeToChars("")) });
    }

    public static String[] getStrings() {
        return strings;
    }

    protected static List<MethodDescriptor> getConnectRules()
    {
        ArrayList<MethodDescriptor> rules = new ArrayList<MethodDescriptor>();
        // Two rules on connectClass: one with no parameters and one with a single optionTag
        // parameter.
        rules.add(new MethodDescriptor(connectClass, new String[0]));
        rules.add(new MethodDescriptor(connectClass, new String[] {
            optionTag
        }));
        return rules;
    }

    protected static MethodDescriptor getStatementRule()
    {
        // A new parameterless descriptor on each call, so no instance is shared between callers.
        return new MethodDescriptor(statementClass, new String[0]);
    }

    protected static MethodDescriptor getCloseRule()
    {
        // Built on resultSetClass with no parameters, despite the method's name.
        return new MethodDescriptor(resultSetClass, new String[0]);
    }

    protected static MethodDescriptor getEmptyRule()
    {
        // Uses emptyTag, the only constant set outside the static block, so it is ready even
        // before the block has run.
        return new MethodDescriptor(emptyTag, new String[0]);
    }

    protected static List<MethodDescriptor> getOptionRules(String className, String methodName)
    {
        boolean flag = JdbcConnectionExitPoint.debugFlag;
        ArrayList<MethodDescriptor> rules = new ArrayList<MethodDescriptor>();
        // Four descriptors for the given class and method, each starting with optionTag: one with
        // optionTag alone, then one each adding isolationTag, batchTag and transactionTag as a
        // second parameter, in that order.
        MethodDescriptor optionRule = new MethodDescriptor(className, methodName);
        optionRule.addParameter(optionTag);
        rules.add(optionRule);
        MethodDescriptor isolationRule = new MethodDescriptor(className, methodName);
        isolationRule.addParameter(optionTag);
        isolationRule.addParameter(isolationTag);
        rules.add(isolationRule);
        MethodDescriptor batchRule = new MethodDescriptor(className, methodName);
        batchRule.addParameter(optionTag);
        batchRule.addParameter(batchTag);
        rules.add(batchRule);
        MethodDescriptor transactionRule = new MethodDescriptor(className, methodName);
        transactionRule.addParameter(optionTag);
        transactionRule.addParameter(transactionTag);
        rules.add(transactionRule);
        if(AFastMethodInterceptor.debugFlag)
            JdbcConnectionExitPoint.debugFlag = !flag;
        return rules;
    }

    protected static List<MethodDescriptor> getPrepareRules()
    {
        ArrayList<MethodDescriptor> rules = new ArrayList<MethodDescriptor>();
        // Two rules on statementTag: one with no parameters and one with two optionTag parameters
        // in a row.
        rules.add(new MethodDescriptor(statementTag, new String[0]));
        rules.add(new MethodDescriptor(statementTag, new String[] {
            optionTag, optionTag
        }));
        return rules;
    }

    // Prepares an obfuscated string constant for decoding.
    private static char[] decodeToChars(String s)
    {
        char ac[] = s.toCharArray();
        // Only a one-character input has its character flipped here before the five-value pass;
        // empty or longer inputs pass through unchanged.
        if(ac.length == 1)
            ac[0] ^= 0x74;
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
                k = 11;
                break;

            case 1:
                k = 27;
                break;

            case 2:
                k = 34;
                break;

            case 3:
                k = 7;
                break;

            default:
                k = 116;
                break;
            }
            // Works in place, so the array passed in is overwritten before the interned String is
            // built from it.
            ac[j] = (char)(c ^ k);
        }

        return (new String(ac)).intern();
    }
}
