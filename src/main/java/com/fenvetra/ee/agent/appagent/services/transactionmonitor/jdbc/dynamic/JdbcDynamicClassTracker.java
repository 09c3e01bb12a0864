/*
 * Installs JDBC instrumentation on demand. The first class-match callback installs two staged
 * transform rules, and later callbacks on statement and result-set classes add and persist
 * per-class instrumentation. `onClassMatch` and `onHierarchyMatch` funnel into `instrumentClass`,
 * which deduplicates signatures through a cache and calls `instrumentAll` to add and sync both
 * rules once. `registerStatement` and `registerResultSet` arm a one-shot flush timer, delegate to
 * `JdbcDynamicInstrumenter` or `JdbcMonitoringModule`, and save each newly instrumented class in
 * the XML store under one of two keys. `consume` replays saved entries for those keys. `startGate`
 * records whether the rules are installed and `scheduleGate` whether a flush is pending, and the
 * two gates tie `instrumentAll`, `scheduleFlush` and `uninstrument` together.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractRuleSync;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AlwaysMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ExitCallConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorState;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionListener2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.DebugFlags;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorXmlStore;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.javaspecific.AtomicFlagImpl;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.AtomicFlag;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Set;

@Deprecated
public class JdbcDynamicClassTracker extends AbstractRuleSync implements ClassInterceptor, TransactionListener2
{
   private static final Logger logger;
   private final JdbcTransactionMonitor settings;
   private final InterceptorBinding firstRule;
   private final InterceptorBinding secondRule;
   private final JdbcDynamicInstrumenter statementMonitor;
   private final JdbcMonitoringModule resultSetMonitor;
   /**
    * Keyed by class signature. `instrumentClass` reads a null `putIfAbsent` result as the first
    * sighting, so each signature is processed once.
    */
   private final Cache<String, Boolean> seenSignatures;
   /**
    * Moved from false to true only by `instrumentAll` and back to false only by `uninstrument`, so
    * rules are added or removed by exactly one caller per transition.
    */
   private final AtomicFlag startGate;
   /**
    * True while a `FlushTask` is pending. `scheduleFlush` sets it, and a successful
    * `instrumentAll` clears it so that the next registration can schedule a new flush.
    */
   private final AtomicFlag scheduleGate;
   /**
    * Log fragments and store keys. Entries 6 and 9 are the keys that `registerStatement` and
    * `registerResultSet` write and that `consume` checks for.
    */
   private static final String[] strings = { xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")) };

   static
   {
        logger = Logger.getLogger(xorString(xorChars("")));
   }

   /**
    * Builds both rules but does not install them. Both share one transaction matcher, one
    * `InterceptorState`, an always-true matcher and one `InstrumentedNameFilter`, and differ in
    * their interceptor info class, callback and exit-call matcher. Installation happens only in
    * `instrumentAll`.
    */
   public JdbcDynamicClassTracker(InstrumentationContext context, JdbcTransactionMonitor settings)
   {
      super(logger, context, false);
      this.seenSignatures = new Cache<String, Boolean>();
      this.startGate = new AtomicFlagImpl(false);
      this.scheduleGate = new AtomicFlagImpl(false);

      this.settings = settings;
      DefaultTransactionMatcher matcher = new DefaultTransactionMatcher(null);
      InterceptorState state = new InterceptorState();
      AlwaysMatcher alwaysMatcher = new AlwaysMatcher();
      InstrumentedNameFilter filter = new InstrumentedNameFilter(null);
      //-- First staged transform
      this.statementMonitor = new JdbcDynamicInstrumenter(context, settings.getConfig());
      StatementInterceptorInfo statementInfo = new StatementInterceptorInfo();
      statementInfo.setCallback(new StatementCallback(this));
      // Binds the configured info instance, with its callback pointing back at this tracker, into
      // the fast interceptor registry before the binding that names its class is built.
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(statementInfo);

      TransformRule statementTransform =
         new TransformRule(alwaysMatcher, matcher, state, new ExitCallConfig(buildFirstFilter(), filter));
      this.firstRule = new InterceptorBinding(statementTransform, StatementInterceptorInfo.class, true);
      //-- Second staged transform
      this.resultSetMonitor = new JdbcMonitoringModule(context, settings.getConfig());
      PreparedStatementInterceptorInfo preparedInfo = new PreparedStatementInterceptorInfo();
      preparedInfo.setCallback(new ResultSetCallback(this));
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(preparedInfo);

      TransformRule preparedTransform =
         new TransformRule(alwaysMatcher, matcher, state, new ExitCallConfig(buildSecondFilter(), filter));
      this.secondRule = new InterceptorBinding(preparedTransform, PreparedStatementInterceptorInfo.class, true);

      if (JdbcInterceptorBase.debugFlag) {
        AFastMethodInterceptor.toggleState = !AFastMethodInterceptor.toggleState;
      }
   }

   public void onClassMatch(ClassContext context, ClassInterceptorBinding binding)
   {
      // A missing context or class name is silently ignored.
      if ((context == null) || (context.getClassName() == null))
      {
         return;
      }
      instrumentClass(context.getClassName());
   }

   public void onHierarchyMatch(ClassContext parentContext, ClassContext2 childContext, ClassHierarchyInfo hierarchyInfo, ClassInterceptorBinding binding)
   {
      if ((parentContext == null) || (parentContext.getClassName() == null))
      {
         return;
      }
      // Only the parent context's class name is used as the signature.
      instrumentClass(parentContext.getClassName());
   }

   void instrumentClass(String classSignature)
   {
      // Later sightings of the same signature skip everything below, including the debug log.
      if (this.seenSignatures.putIfAbsent(classSignature, Boolean.TRUE) == null)
      {
         DebugFlags.recordClass(classSignature);
         // `instrumentAll` returns true only for the call that installs the rules, so this info
         // line appears at most once per install.
         if (instrumentAll())
         {
            logger.info(strings[1] + classSignature + "");
            if (!JdbcInterceptorBase.debugFlag) {
                return;
            }
         }
         if (logger.isDebugEnabled()) {
            logger.debug(strings[0] + classSignature + strings[2]);
         }
      }
   }

   public boolean instrumentAll()
   {
      // `compareAndSet` lets one caller through. Concurrent or repeated calls return false without
      // touching the rules.
      if (this.startGate.compareAndSet(false, true))
      {
         try
         {
            // Pending changes are staged first, both rules are added, and `syncRules` then applies
            // them; `uninstrument` follows the same order.
            stagePending();

            addRule(this.firstRule);
            addRule(this.secondRule);

            boolean rulesAdded = syncRules();
            if (rulesAdded)
            {
               // Clearing the flag after a successful sync lets the next `registerStatement` or
               // `registerResultSet` schedule a fresh flush.
               this.scheduleGate.set(false);
            }
            return rulesAdded;
         }
         catch (BciEngineException2 ex)
         {
            // On an engine error the failure is logged, false is returned, and `startGate` is left
            // true.
            ex.log(logger, getClass().getSimpleName() + strings[5]);
         }
      }

      return false;
   }

   void registerStatement(String dbClassName)
   {
      // Arms the flush timer before instrumenting, so every registration attempt can schedule a
      // flush, even one for an already-known class.
      scheduleFlush();

      // The class is saved only when `instrumentDatabase` returns true. The store entry under key
      // 6 is what `consume` later reads back.
      if (this.statementMonitor.instrumentDatabase(dbClassName))
      {
         TransactionMonitorXmlStore store = StatementInterceptorInfo.getXmlStore();
         store.addValue(strings[6], dbClassName);
         try
         {
            store.persist();
            if (logger.isDebugEnabled()) {
               logger.debug(strings[15] + dbClassName + strings[17]);
            }
         }
         catch (Exception e)
         {
            // A failed save is only logged, and the instrumentation already applied stays in
            // place.
            logger.warn(strings[14] + dbClassName + strings[16], e);
         }
      }
   }

   void registerResultSet(String className)
   {
      scheduleFlush();

      // Same flow as `registerStatement`, but it uses `resultSetMonitor` and store key 9.
      if (this.resultSetMonitor.instrumentClass(className))
      {
         TransactionMonitorXmlStore store = StatementInterceptorInfo.getXmlStore();
         store.addValue(strings[9], className);
         try
         {
            store.persist();
            if (logger.isDebugEnabled()) {
               logger.debug(strings[19] + className + strings[17]);
            }
         }
         catch (Exception e)
         {
            logger.warn(strings[18] + className + strings[16], e);
         }
      }
   }

   void scheduleFlush()
   {
      // Only the caller that flips the gate from false to true schedules a task, so at most one
      // `FlushTask` is pending at a time.
      if (!this.scheduleGate.compareAndSet(false, true))
      {
         return;
      }

      int limitMinutes = this.settings.getSizeLimit();

      // The size limit is treated as minutes and converted to seconds: a limit of 5 schedules the
      // task 300 seconds out.
      AgentConfiguration.getScheduler().schedule(new FlushTask(this), limitMinutes * 60, AgentTimeUnit.SECONDS);

      logger.info(strings[3] + limitMinutes + strings[4]);
   }

   void uninstrument()
   {
      // Acts only when rules are installed. Flipping the gate back to false allows a later
      // `instrumentAll` to reinstall them.
      if (this.startGate.compareAndSet(true, false))
      {
         try
         {
            stagePending();

            removeRule(this.firstRule);
            removeRule(this.secondRule);

            if (syncRules()) {
                logger.info(strings[11]);
            }
            // A successful removal returns without the debug line below, which is reached only
            // when nothing was installed or after an exception with `debugFlag` set.
            return;
         }
         catch (BciEngineException2 ex)
         {
            ex.log(logger, getClass().getSimpleName() + strings[13]);

            if (!JdbcInterceptorBase.debugFlag) {
               return;
            }
         }
      }

      if (logger.isDebugEnabled()) {
            logger.debug(strings[12]);
      }
   }

   BaseMatcher buildFirstFilter()
   {
      // The first rule's exit-call matcher is built from the first tracker rules, combined with
      // the result-set rules.
      return JdbcRuleFactory.firstTrackerRules(JdbcRuleFactory.resultSetRules()).getMatcher();
   }

   BaseMatcher buildSecondFilter()
   {
      return JdbcRuleFactory.secondTrackerRules().getMatcher();
   }

   public void consume(String key, Set<String> classNames)
   {
      if (logger.isDebugEnabled()) {
            logger.debug(strings[8] + key + strings[7] + classNames + strings[10]);
      }

      // Statement classes already listed in the configuration are skipped, and the rest are
      // instrumented without being persisted again.
      if (strings[6].equals(key))
      {
         for (String dbClassName : classNames)
         {
            if (!this.settings.getConfig().getStatementClassNames().contains(dbClassName)) {
               this.statementMonitor.instrumentDatabase(dbClassName);
            }

            if (JdbcInterceptorBase.debugFlag) {
               break;
            }
         }
      }

      if (strings[9].equals(key))
      {
         for (String className : classNames)
         {
            // Result-set classes are filtered the same way against the configured result-set class
            // names.
            if (!this.settings.getConfig().getResultsetClassNames().contains(className)) {
               this.resultSetMonitor.instrumentClass(className);
            }

            if (JdbcInterceptorBase.debugFlag) {
               return;
            }
         }
      }
   }

   TransactionMonitorXmlStore getXmlStore()
   {
      // Returns the engine's listener registry as the store.
      return this.engine.getListenerRegistry();
   }

   static Logger getLogger()
   {
      return logger;
   }

    private static char[] xorChars(String name) {
        // A one-character input gets an extra XOR with 0x6c before `xorString` processes it, while
        // longer inputs pass through unchanged.
        char[] xorChars = name.toCharArray();
        if (xorChars.length == 1) xorChars[0] = (char)(xorChars[0] ^ 0x6c);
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
                    key = 41;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 108;
                    break;
            }
            xorChars[n] = (char)(xorChars[n] ^ key);
        }
        String xorName = new String(charsToXor).intern();
        return xorName;
    }
}
