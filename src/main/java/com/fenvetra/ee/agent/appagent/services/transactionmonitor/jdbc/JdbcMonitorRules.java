/*
 * Registers bytecode interception rules that send JDBC calls to the monitoring interceptors.
 * initialize must run first to create the PojoInterceptorRegistrar; start then calls instrument,
 * which opens a registration, adds connection rules and per-class rules for four groups of class
 * names, and closes the registration. Each add method builds ClassNameMatcher objects from decoded
 * method names or JdbcMethodMatchers helpers, wraps each in an enabled InterceptorBinding for one
 * interceptor class and hands it to the registrar. Every name is decoded in the static block with
 * a repeating five-value XOR key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionListener;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JdbcMonitorRules implements TransactionListener {
    private static final String[] encodedStrings;
    private static final String interfaceName;
    /**
     * Classes in this group and in prepareClassNames both receive execute rules and result rules,
     * in two separate loops.
     */
    private static final String[] executeClassNames;
    private static final String[] prepareClassNames;
    /**
     * Classes in this group receive the commit and rollback rules from addTransactionRules.
     */
    private static final String[] resultSetClassNames;
    /**
     * Classes in this group receive the two exact-name rules from addStatementRules.
     */
    private static final String[] transactionClassNames;
    /**
     * Created in initialize; instrument dereferences it, so start must not run before initialize
     * or it throws NullPointerException.
     */
    private PojoInterceptorRegistrar ruleRegistry;
    private static final Logger logger;

    /**
     * Accepts configuration but reads none of it.
     */
    public void configure(ConfigData config, IConfigManager cfgHandler) {
    }

    public void initialize(InstrumentationContext ctx, SnapshotContext snapshotCtx) {
        this.ruleRegistry = new PojoInterceptorRegistrar(logger, ctx);
    }

    @Override
    public void start() {
        instrument();
    }

    public void instrument() {
        // Read once per run; when true, each loop below stops after its first class name, so only
        // one class per group gets rules.
        boolean flag = JdbcConnectionExitPoint.debugFlag;
        try 
        {
            // Rules added between beginRegistration and endRegistration are registered together
            // when endRegistration runs.
            this.ruleRegistry.beginRegistration();
            addConnectionRules();
            for (String className : executeClassNames) {
                addExecuteRules(className);
                addResultRules(className);
                if (flag) break;
            }
            for (String className : prepareClassNames) {
                addExecuteRules(className);
                addResultRules(className);
                if (flag) break;
            }
            for (String className : resultSetClassNames) {
                addTransactionRules(className);
                if (flag) break;
            }
            for (String className : transactionClassNames) {
                addStatementRules(className);
                if (flag) break;
            }
            this.ruleRegistry.endRegistration();
        } catch (BciEngineException2 ex) {
            // A BciEngineException2 from any step skips the remaining rules and endRegistration;
            // it is only logged, so start still returns normally.
            ex.log(logger, encodedStrings[12]);
        }
    }

    private void addConnectionRules() {
        // The connection interface gets three method rules, all routed to
        // ConnectionInterfaceInterceptor: two built by methodMatch and one built as an explicit
        // descriptor.
        ClassNameMatcher creationRules = new ClassNameMatcher(interfaceName,
                JdbcMethodMatchers.methodMatch(encodedStrings[4], encodedStrings[9]));
        MethodDescriptor md = new MethodDescriptor(encodedStrings[6], 
                encodedStrings[7]);
        // The extra constraint applies only to this descriptor; addExecuteRules uses the same name
        // and signature pair without it.
        md.addConstraint(encodedStrings[13]);
        ClassNameMatcher asRules = new ClassNameMatcher(interfaceName,
                md);

        ClassNameMatcher preparedRules = new ClassNameMatcher(interfaceName,
                JdbcMethodMatchers.methodMatch(encodedStrings[8], encodedStrings[5]));

        InterceptorBinding creationBinding = new InterceptorBinding(creationRules, ConnectionInterfaceInterceptor.class);

        InterceptorBinding asBinding = new InterceptorBinding(asRules, ConnectionInterfaceInterceptor.class);

        InterceptorBinding preparedBinding = new InterceptorBinding(preparedRules, ConnectionInterfaceInterceptor.class);

        // Each binding is enabled before being handed to the registrar.
        creationBinding.enable();
        asBinding.enable();
        preparedBinding.enable();
        this.ruleRegistry.addInterceptorBinding(creationBinding);
        this.ruleRegistry.addInterceptorBinding(asBinding);
        this.ruleRegistry.addInterceptorBinding(preparedBinding);

        // The connection interface also receives the metadata and metadata-error rules.
        addMetadataRules(interfaceName);
    }

    private void addStatementRules(String className) {
        // Both rules match a method by exact name rather than by descriptor; the first goes to
        // ResultSetMethodInterceptor, the second to ResultSetCloseInterceptor, which marks the
        // tracked call completed when the method returns.
        ClassNameMatcher voidRules = new ClassNameMatcher(className,
                new StringMatch(StringMatchType.EQUALS, 
                encodedStrings[10]));

        ClassNameMatcher errorRules = new ClassNameMatcher(className,
                new StringMatch(StringMatchType.EQUALS, 
                encodedStrings[11]));

        InterceptorBinding voidBinding = new InterceptorBinding(voidRules, ResultSetMethodInterceptor.class);

        voidBinding.enable();

        InterceptorBinding errorBinding = new InterceptorBinding(errorRules, ResultSetCloseInterceptor.class);

        errorBinding.enable();
        this.ruleRegistry.addInterceptorBinding(voidBinding);
        this.ruleRegistry.addInterceptorBinding(errorBinding);
    }

    private void addResultRules(String className) {
        // One binding per class routes the methods picked by resultMethodMatch to
        // StatementResultInterceptor.
        ClassNameMatcher rules = new ClassNameMatcher(className, 
                JdbcMethodMatchers.resultMethodMatch());

        InterceptorBinding binding = new InterceptorBinding(rules, StatementResultInterceptor.class);

        binding.enable();
        this.ruleRegistry.addInterceptorBinding(binding);
    }

    private void addExecuteRules(String className) {
        // Uses the same three name and signature pairs as addConnectionRules, as plain descriptors
        // bound to AbstractJdbcInterceptor; because instrument calls this for both the execute and
        // prepare groups, every class in either group also gets metadata rules.
        ClassNameMatcher creationRules = new ClassNameMatcher(className, 
                new MethodDescriptor(encodedStrings[4], 
                encodedStrings[9]));

        ClassNameMatcher asRules = new ClassNameMatcher(className,
                new MethodDescriptor(encodedStrings[6],
                encodedStrings[7]));

        ClassNameMatcher preparedRules = new ClassNameMatcher(className,
                new MethodDescriptor(encodedStrings[8],
                encodedStrings[5]));

        InterceptorBinding creationBinding = new InterceptorBinding(creationRules, AbstractJdbcInterceptor.class);

        InterceptorBinding asBinding = new InterceptorBinding(asRules, AbstractJdbcInterceptor.class);

        InterceptorBinding preparedBinding = new InterceptorBinding(preparedRules, AbstractJdbcInterceptor.class);

        creationBinding.enable();
        asBinding.enable();
        preparedBinding.enable();
        this.ruleRegistry.addInterceptorBinding(creationBinding);
        this.ruleRegistry.addInterceptorBinding(asBinding);
        this.ruleRegistry.addInterceptorBinding(preparedBinding);
        addMetadataRules(className);
    }

    private void addMetadataRules(String className) {
        // Adds two bindings per class: metadata methods go to MetadataInterceptor and metadata
        // error methods go to MetadataErrorInterceptor.
        ClassNameMatcher rules = new ClassNameMatcher(className,
                JdbcMethodMatchers.metadataMethodMatch());

        InterceptorBinding binding = new InterceptorBinding(rules, MetadataInterceptor.class);

        binding.enable();
        this.ruleRegistry.addInterceptorBinding(binding);

        ClassNameMatcher matcher = new ClassNameMatcher(className,
                JdbcMethodMatchers.metadataErrorMethodMatch());

        InterceptorBinding errorBinding = new InterceptorBinding(matcher, MetadataErrorInterceptor.class);

        errorBinding.enable();
        this.ruleRegistry.addInterceptorBinding(errorBinding);
    }

    private void addTransactionRules(String className) {
        // Adds four exact-name rules: the first two share TransactionEndInterceptor, the other two
        // use CommitOnExitInterceptor and RollbackOnExitInterceptor.
        ClassNameMatcher commitRules = new ClassNameMatcher(className, 
                new StringMatch(StringMatchType.EQUALS, 
                encodedStrings[2]));

        InterceptorBinding commitBinding = new InterceptorBinding(commitRules, TransactionEndInterceptor.class);

        commitBinding.enable();
        this.ruleRegistry.addInterceptorBinding(commitBinding);

        ClassNameMatcher rollbackRules = new ClassNameMatcher(className, 
                new StringMatch(StringMatchType.EQUALS, 
                encodedStrings[3]));

        InterceptorBinding rollbackBinding = new InterceptorBinding(rollbackRules, TransactionEndInterceptor.class);

        rollbackBinding.enable();
        this.ruleRegistry.addInterceptorBinding(rollbackBinding);

        ClassNameMatcher commitOnExitRules = new ClassNameMatcher(className, 
                new StringMatch(StringMatchType.EQUALS, 
                encodedStrings[0]));

        InterceptorBinding commitOnExitBinding = new InterceptorBinding(commitOnExitRules, CommitOnExitInterceptor.class);

        commitOnExitBinding.enable();
        this.ruleRegistry.addInterceptorBinding(commitOnExitBinding);

        ClassNameMatcher rollbackOnExitRules = new ClassNameMatcher(className, 
                new StringMatch(StringMatchType.EQUALS, 
                encodedStrings[1]));

        InterceptorBinding rollbackOnExitBinding = new InterceptorBinding(rollbackOnExitRules, RollbackOnExitInterceptor.class);

        rollbackOnExitBinding.enable();
        this.ruleRegistry.addInterceptorBinding(rollbackOnExitBinding);
    }

    static {
        // Every static final field must be assigned here before any instance method runs, since
        // each add method reads these names directly.
        interfaceName = xorDecode(toXorChars(""));

        encodedStrings = new String[14];
        char[] xorChars = toXorChars("");
        String xorString = xorDecode(xorChars);
        encodedStrings[0] = xorString;

        char[] xorChars2 = toXorChars("");
        String xorString2 = xorDecode(xorChars2);
        encodedStrings[1] = xorString2;

        char[] xorChars3 = toXorChars("");
        String xorString3 = xorDecode(xorChars3);
        encodedStrings[2] = xorString3;

        char[] xorChars4 = toXorChars("");
        String xorString4 = xorDecode(xorChars4);
        encodedStrings[3] = xorString4;

        char[] xorChars5 = toXorChars("");
        String xorString5 = xorDecode(xorChars5);
        encodedStrings[4] = xorString5;

        char[] xorChars6 = toXorChars("");
        String xorString6 = xorDecode(xorChars6);
        encodedStrings[5] = xorString6;

        char[] xorChars7 = toXorChars("");
        String xorString7 = xorDecode(xorChars7);
        encodedStrings[6] = xorString7;

        char[] xorChars8 = toXorChars("");
        String xorString8 = xorDecode(xorChars8);
        encodedStrings[7] = xorString8;

        char[] xorChars9 = toXorChars("");
        String xorString9 = xorDecode(xorChars9);
        encodedStrings[8] = xorString9;

        char[] xorChars10 = toXorChars("");
        String xorString10 = xorDecode(xorChars10);
        encodedStrings[9] = xorString10;

        char[] xorChars11 = toXorChars("");
        String xorString11 = xorDecode(xorChars11);
        encodedStrings[10] = xorString11;

        char[] xorChars12 = toXorChars("");
        String xorString12 = xorDecode(xorChars12);
        encodedStrings[11] = xorString12;

        char[] xorChars13 = toXorChars("");
        String xorString13 = xorDecode(xorChars13);
        encodedStrings[12] = xorString13;

        char[] xorChars14 = toXorChars("");
        String xorString14 = xorDecode(xorChars14);
        encodedStrings[13] = xorString14;

        // The logger exists once the class loads, so initialize can pass it straight to the
        // registrar.
        logger = Logger.getLogger(xorDecode(toXorChars("")));

        // The groups hold three, two, two and three class names, which sets how many times each
        // loop in instrument runs when the debug flag is off.
        resultSetClassNames = new String[] { 
        		xorDecode(toXorChars("")), 
        		xorDecode(toXorChars("")), 
        		xorDecode(toXorChars("")) };
        executeClassNames = new String[] { 
        		xorDecode(toXorChars("")), 
        		xorDecode(toXorChars("")) };
        prepareClassNames = new String[] { 
        		xorDecode(toXorChars("")), 
        		xorDecode(toXorChars("")) };
        transactionClassNames = new String[] { 
        		xorDecode(toXorChars("")), 
        		xorDecode(toXorChars("")), 
        		xorDecode(toXorChars("")) };
    }
    
    private static char[] toXorChars(String s) {
        // A one-character string gets an extra XOR with 82 here before xorDecode applies 7 at
        // index 0, a net XOR of 85; longer strings pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 82;
        }
        return chars;
    }

    // Decodes a stored string with a repeating five-value XOR key.
    private static String xorDecode(char[] encoded) {
        // Decodes in place on the caller's array and returns an interned String, so equal decoded
        // names share one instance; for example index 6 gives remainder 1 and key 45.
        int len = encoded.length;
        char[] decoded = encoded;
        for (int i = 0; len > i; ++i) {
            int key;
            int keyIndex = i % 5;
            switch (keyIndex) {
                case 0: 
                    key = 7;
                    break;
                case 1: 
                    key = 45;
                    break;
                case 2: 
                    key = 76;
                    break;
                case 3: 
                    key = 71;
                    break;
                default: 
                    key = 82;
            }
            int idx = i;
            char c = decoded[idx];
            c = (char)(c ^ key);
            decoded[idx] = c;
        }
        return new String(decoded).intern();
    }
}
