/*
 * Installs the built-in JDBC instrumentation rules on top of AbstractRuleSync and lets callers add
 * or replace rules for specific classes at runtime. registerInterceptors first binds twelve
 * interceptor instances with FastInterceptorClassRegistryBoot, then adds six identification rules
 * and syncs them. The other changes follow one order: stagePending, then removeRule or addRule,
 * then syncRules. Each public method catches BciEngineException2 and logs it with the class's
 * simple name plus a suffix from strings, without rethrowing. All names, descriptors and log
 * suffixes come from the strings array, indexed by position.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractRuleSync;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchFlags;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignatureMatcherFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.PrefixMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class JdbcInterceptorSetup extends AbstractRuleSync
{
    /**
     * This is initialized before the strings array, which works because decodeString and
     * toXorChars are static helpers that read no static field.
     */
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    private static final String[] strings;

    public JdbcInterceptorSetup()
    {
        // The static logger is already set when this runs, and the enabled flag is read from the
        // transaction monitor's configuration once, at construction.
        super(logger, TransactionMonitorService.getTransactionMonitor().isEnabledInConfig(),  true);
    }

    public void registerInterceptors()
    {
        // The interceptor instances are bound before any rule below refers to their classes, so
        // JdbcIdentificationInterceptor and the others already have an instance registered.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcIdentificationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AddBatchInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new UpdateBatchInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AbstractJdbcInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ResultSetInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CloseStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PreparedStatementMappingInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcConnectionCommitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcRollbackInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcConnectInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcGetConnectionInterceptor());
        try
        {
          applyPending();

          // The six rules come in three pairs, and each pair shares one name: an exact class-name
          // match and a CONTAINS match on another string, both with the same method matcher.
          // buildConnectionSpecs is called once per rule, so each rule gets its own list.
          InterceptorBinding classNameRule = new InterceptorBinding(new ClassNameMatcher(strings[2], MethodSignatureMatcherFactory.fromDescriptors(buildConnectionSpecs())), JdbcIdentificationInterceptor.class);
          classNameRule.setName(strings[9]);
          classNameRule.markBuiltIn();
          addRule(classNameRule);

          InterceptorBinding classPrefixRule = new InterceptorBinding(new PrefixMatchRule(new StringMatch(StringMatchType.CONTAINS, strings[6]), MethodSignatureMatcherFactory.fromDescriptors(buildConnectionSpecs())), JdbcIdentificationInterceptor.class);
          classPrefixRule.setName(strings[9]);
          classPrefixRule.markBuiltIn();
          addRule(classPrefixRule);

          InterceptorBinding methodNameRule = new InterceptorBinding(new ClassNameMatcher(strings[5], MethodSignatureMatcherFactory.fromDescriptors(buildMethodSpecs())), JdbcIdentificationInterceptor.class);
          methodNameRule.setName(strings[10]);
          methodNameRule.markBuiltIn();
          addRule(methodNameRule);

          InterceptorBinding methodPrefixRule = new InterceptorBinding(new PrefixMatchRule(new StringMatch(StringMatchType.CONTAINS, strings[3]), MethodSignatureMatcherFactory.fromDescriptors(buildMethodSpecs())), JdbcIdentificationInterceptor.class);
          methodPrefixRule.setName(strings[10]);
          methodPrefixRule.markBuiltIn();
          addRule(methodPrefixRule);

          // This last pair matches methods by an INLIST flag on strings[11] rather than by method
          // descriptors.
          InterceptorBinding delegateRule = new InterceptorBinding(new ClassNameMatcher(strings[4], buildInListMatcher()), JdbcIdentificationInterceptor.class);
          delegateRule.setName(strings[1]);
          delegateRule.markBuiltIn();
          addRule(delegateRule);

          InterceptorBinding delegatePrefixRule = new InterceptorBinding(new PrefixMatchRule(new StringMatch(StringMatchType.CONTAINS, strings[8]), buildInListMatcher()), JdbcIdentificationInterceptor.class);
          delegatePrefixRule.setName(strings[1]);
          delegatePrefixRule.markBuiltIn();
          addRule(delegatePrefixRule);

          // Reached only if every addRule succeeded; an exception on, say, the fourth rule leaves
          // rules five and six unadded and skips the sync, and the failure is only logged.
          syncRules();
        } catch (BciEngineException2 e)
        {
            e.log(logger, getClass().getSimpleName() + strings[7]);
        }
    }

    /**
     * Builds a fresh MatchFlags on each call, so the two delegate rules do not share one instance.
     */
    private MatchFlags buildInListMatcher() {
       return new MatchFlags(new StringMatch(StringMatchType.INLIST, strings[11]));
    }

    /**
     * Uses three name/descriptor index pairs, (17,18), (15,16) and (12,14). buildConnectionSpecs
     * uses the same pairs, so changing an index here but not there makes the two rule sets target
     * different methods.
     */
    private List<MethodDescriptor> buildMethodSpecs() {
        List specs = new ArrayList();
        specs.add(new MethodDescriptor(strings[17], strings[18]));
        specs.add(new MethodDescriptor(strings[15], strings[16]));
        specs.add(new MethodDescriptor(strings[12], strings[14]));
        return specs;
    }

    /**
     * removeRule runs its own stage, remove and sync and logs its own failure, so the caller's old
     * rule is taken out and synced before the replacement is staged. A failed removal does not
     * stop the add.
     */
    public void registerClassRules(String className, InterceptorBinding rule)
    {
      removeRule(rule);
      try
      {
        stagePending();
        // Binds AbstractJdbcInterceptor to the three buildMethodSpecs methods, limited to
        // className through MethodMatcher.
        addRule(new InterceptorBinding(
         new MethodMatcher(className, MethodSignatureMatcherFactory.fromDescriptors(buildMethodSpecs())), AbstractJdbcInterceptor.class));
        syncRules();
      } catch (BciEngineException2 e) 
      {
        e.log(logger, getClass().getSimpleName() + strings[24]);
      }
    }

    /**
     * Replaces the caller's rule with four exact method-name rules on className: strings[21] and
     * strings[19] go to PreparedStatementMappingInterceptor, strings[20] to
     * JdbcConnectionCommitInterceptor and strings[23] to JdbcRollbackInterceptor, all synced
     * together at the end.
     */
    public void registerMethodRules(String className, InterceptorBinding rule)
    {
      removeRule(rule);
      try
      {
        stagePending();
        
        MethodMatcher firstPrepareMatcher = new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS, strings[21]));
        addRule(new InterceptorBinding(firstPrepareMatcher, PreparedStatementMappingInterceptor.class));
        MethodMatcher secondPrepareMatcher = new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS, strings[19]));
        addRule(new InterceptorBinding(secondPrepareMatcher, PreparedStatementMappingInterceptor.class));
        MethodMatcher commitMatcher = new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS, strings[20]));
        addRule(new InterceptorBinding(commitMatcher, JdbcConnectionCommitInterceptor.class));
        MethodMatcher rollbackMatcher = new MethodMatcher(className, new StringMatch(StringMatchType.EQUALS, strings[23]));
        addRule(new InterceptorBinding(rollbackMatcher, JdbcRollbackInterceptor.class));
        syncRules();
      } catch (BciEngineException2 e) 
      {
        e.log(logger, getClass().getSimpleName() + strings[22]);
      }
    }

    /**
     * Wraps the inherited removal in its own stage and sync, so a single call both removes and
     * applies. Callers such as registerClassRules therefore sync twice, once for the removal and
     * once for the addition.
     */
    @Override
    public void removeRule(InterceptorBinding rule)
    {
      try
      {
        stagePending();
        super.removeRule(rule);
        syncRules();
      } catch (BciEngineException2 e) 
      {
        e.log(logger, getClass().getSimpleName() + strings[25]);
      }
    }

    /**
     * Adds the caller's rule unchanged and removes nothing first; its failure log shares the
     * strings[0] suffix with registerConnectionRules.
     */
    public void registerBinding(InterceptorBinding rule) {
        try {
          stagePending();
          addRule(rule);
          syncRules();
        } catch (BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + strings[0]);
        }
    }

    /**
     * Works like registerClassRules, but the replacement binds JdbcStatementInterceptor to the
     * buildConnectionSpecs methods of className.
     */
    public void registerConnectionRules(String className, InterceptorBinding rule) {
        removeRule(rule);
        try {
          stagePending();
          addRule(new InterceptorBinding(new MethodMatcher(className, MethodSignatureMatcherFactory.fromDescriptors(buildConnectionSpecs())), JdbcStatementInterceptor.class));
          syncRules();
        }catch(BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + strings[0]);
        }
    }

    /**
     * Returns the strings[12] method with a strings[13] parameter added, followed by whatever
     * JdbcInstrumentationRules.getOptionRules yields for the other two name pairs, in that order.
     */
    private List<MethodDescriptor> buildConnectionSpecs()
    {
      List specs = new ArrayList();
      
      MethodDescriptor connectMethod = new MethodDescriptor(strings[12], strings[14]);
      connectMethod.addParameter(strings[13]);
      specs.add(connectMethod);
      
      specs.addAll(JdbcInstrumentationRules.getOptionRules(strings[17], strings[18]));
      specs.addAll(JdbcInstrumentationRules.getOptionRules(strings[15], strings[16]));
      return specs;
    }

    static
    {
      // Holds twenty-six entries, indices 0 to 25, and each is referenced by position elsewhere in
      // this class, so inserting or reordering an entry shifts the meaning of every later one.
      strings = new String[] {
          decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
          decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
          decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
          decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
          decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
          decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
          decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
          decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
          decodeString(toXorChars("")), decodeString(toXorChars(""))};
    }

    /**
     * Only a one-character string gets an extra XOR with 0x14 here. decodeString then XORs index 0
     * with 22, for a net XOR of 2 (20 ^ 22). Longer strings and empty strings pass through
     * unchanged.
     */
    private static char[] toXorChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
        chars[0] = ((char)(chars[0] ^ 0x14));
      }
      return chars;
    }

    // XOR-decodes with a repeating five-value key
    private static String decodeString(char[] chars) {
        // Overwrites the array in place; toXorChars hands it a new array from toCharArray, so no
        // caller's data is changed. Index 7 uses the third key value, 61.
        int i = 0;for (int len = chars.length; i < len; i++) {
            chars[i] ^= (char)(i % 5 == 0 ? 22 : i % 5 == 1 ? 81 : i % 5 == 2 ? 61 : i % 5 == 3 ? 2 : 20);
        }
        return new String(chars).intern();
    }
}
