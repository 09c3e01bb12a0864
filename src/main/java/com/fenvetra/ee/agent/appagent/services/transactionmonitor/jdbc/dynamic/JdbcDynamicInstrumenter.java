/*
 * Adds per-class JDBC interception rules at runtime. The constructor binds three fast interceptor
 * instances. For each newly accepted class, `instrumentDatabase` stages, adds and syncs three
 * method-matcher rules, one for each of those interceptors, against that class. The
 * `JdbcDriverClassRegistry` decides acceptance and is also the method's return value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractRuleSync;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.AddBatchInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcDriverClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcStatementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.UpdateBatchInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class JdbcDynamicInstrumenter extends AbstractRuleSync
{
   private static final Logger logger;
   private final JdbcDriverClassRegistry jdbcConfig;
   private static final String[] strings = { xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")) };

   static
   {
        logger = Logger.getLogger(xorString(xorChars("")));
   }

   public JdbcDynamicInstrumenter(InstrumentationContext context, JdbcDriverClassRegistry jdbcConfig)
   {
      super(logger, context, false);
      this.jdbcConfig = jdbcConfig;
      // Binds the three interceptor instances once, up front, so that the rules added later can
      // name their classes.
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcStatementInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AddBatchInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new UpdateBatchInterceptor());
   }

   public boolean instrumentDatabase(String dbClassName)
   {
      if (logger.isDebugEnabled()) {
            logger.debug(strings[0] + dbClassName + "");
      }
      // The registry's answer gates everything: when it returns false, no rules are added and only
      // the debug line runs.
      boolean supported = this.jdbcConfig.addStatementClassName(dbClassName);
      if (supported)
      {
         try
         {
            stagePending();
            // Each interceptor gets its own method list from `JdbcRuleFactory`: prepared-statement
            // methods for `JdbcStatementInterceptor`, callable-statement methods for
            // `AddBatchInterceptor`, and result-set methods for `UpdateBatchInterceptor`.
            MethodMatcher statementMatcher = new MethodMatcher(dbClassName, getPreparedStatementRules());
            addRule(new InterceptorBinding(statementMatcher, JdbcStatementInterceptor.class));
            MethodMatcher addBatchMatcher = new MethodMatcher(dbClassName, getCallableStatementRules());
            addRule(new InterceptorBinding(addBatchMatcher, AddBatchInterceptor.class));
            MethodMatcher updateBatchMatcher = new MethodMatcher(dbClassName, getResultSetRules());
            addRule(new InterceptorBinding(updateBatchMatcher, UpdateBatchInterceptor.class));
            // The result of `syncRules` is not checked. Reaching the next line returns true
            // whether or not the sync changed anything.
            syncRules();
            logger.info(strings[4] + dbClassName + "");
            return supported;
         }
         catch (BciEngineException2 ex)
         {
            // After an engine error the method still returns true, because the registry has
            // already accepted the class.
            ex.log(logger, getClass().getSimpleName() + strings[3]);

            if (!JdbcInterceptorBase.debugFlag) {
                return supported;
            }
         }
      }

      if (logger.isDebugEnabled()) {
            logger.debug(strings[1] + dbClassName + strings[2]);
      }
      return supported;
   }

   List<MethodDescriptor> getPreparedStatementRules()
   {
      // Rebuilt from `JdbcRuleFactory` on each call.
      return JdbcRuleFactory.preparedStatementRules().getMethods();
   }

   List<MethodDescriptor> getCallableStatementRules()
   {
      return JdbcRuleFactory.callableStatementRules().getMethods();
   }

   List<MethodDescriptor> getResultSetRules()
   {
      return JdbcRuleFactory.resultSetRules().getMethods();
   }

    private static char[] xorChars(String name) {
        // A one-character input gets an extra XOR with 0x79 before `xorString`, while longer
        // inputs are unchanged.
        char[] xorChars = name.toCharArray();
        if (xorChars.length == 1) xorChars[0] = (char)(xorChars[0] ^ 0x79);
        return xorChars;
    }

    // Decodes an XOR-obfuscated string with a five-value rotating key.
    private static String xorString(char[] charsToXor) {
        char[] xorChars = charsToXor;
        int xorLen = charsToXor.length;
        for (int n = 0; n < xorLen; ++n) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 121;
                    break;
            }
            xorChars[n] = (char)(xorChars[n] ^ key);
        }
        String xorName = new String(charsToXor).intern();
        return xorName;
    }
}
