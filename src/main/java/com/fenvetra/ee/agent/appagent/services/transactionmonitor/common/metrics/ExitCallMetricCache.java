/*
 * Counts exit calls and business transactions by name in two maps, reports every exit call to a
 * summing metric aggregator that is registered on first use, and looks up or creates business
 * transaction objects through the transaction registry. The constructor creates both maps and
 * starts a dump task that repeats every 60 seconds, and restartTimer replaces that task. Callers
 * pass each exit call to resolveExitCallName and each transaction to resolveBusinessTransaction or
 * its alias getTransaction. Once a map holds more than 50 entries, new names are counted under one
 * shared entry. Package-level static accessors expose the two map holders and the last dump time
 * to other classes in the package.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTContextRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.commonservices.ClockService;
import com.fenvetra.ee.agent.commonservices.SkewInfo;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.BusinessTransactionCounter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.SynchronizedValueHolder;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitCallMetricCache {

   private static final Logger logger;
   private static final long DEFAULT_DUMP_INTERVAL_SECONDS = 60L;
   private static final long MAX_DUMP_INTERVAL_SECONDS = 300L;
   private static final long MIN_DUMP_INTERVAL_SECONDS = 15L;
   private static final int MAX_CACHE_SIZE = 50;
   /**
    * Holder of the per-transaction counters, keyed by the name followed by the type's text.
    */
   private final ValueHolder<CacheMap<String, BusinessTransactionCounter>> businessTransactionCounts;
   /**
    * Holder of the per-name exit call metrics, each with its own accumulator.
    */
   private final ValueHolder<CacheMap<String, ExitCallMetric>> exitCallMetrics;
   private final AgentContext monitorContext;
   private final AgentServices agentServices;
   private final com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext kernelContext;
   private final ClockService skewHandler;
   private final Scheduler scheduler;
   /**
    * Stays null until initAggregator registers it, and stays null if registration fails.
    */
   private MetricAggregator exitCallAggregator;
   private MetricKey exitCallMetricKey;
   private long lastDumpTime;
   private ScheduledTask dumpTask;
   private static final String[] STRINGS;


   /**
    * Both maps are in place before the first dump is scheduled, because the dumper receives this
    * cache. lastDumpTime is set only after the task is created, from the skew-corrected clock.
    */
   public ExitCallMetricCache(com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext kernelContext, AgentServices agentServices,
         IConfigManager configManager, AgentContext monitorContext, Scheduler scheduler) {
      this.businessTransactionCounts = new SynchronizedValueHolder<>(null);
      this.exitCallMetrics = new SynchronizedValueHolder<>(null);
      this.lastDumpTime = 0L;
      this.agentServices = agentServices;
      this.skewHandler = configManager.getIConfigChannel().getSkewHandler();
      this.kernelContext = kernelContext;
      this.monitorContext = monitorContext;
      this.scheduler = scheduler;
      this.businessTransactionCounts.set(new CacheMap());
      this.exitCallMetrics.set(new CacheMap());
      this.scheduleDump(60L);
      this.lastDumpTime = this.getServerTime();
   }

   /**
    * Synchronized, so concurrent first calls register the key only once. If registration throws,
    * the error is logged and the aggregator stays null, so the next call tries again.
    */
   protected synchronized void initAggregator() {
      if(this.exitCallAggregator == null) {
         this.exitCallMetricKey = new MetricKey(STRINGS[1], MetricAggregatorType.SUM, MetricTimeRollupType.SUM, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);

         try {
            this.exitCallAggregator = this.kernelContext.getMetricHandler().registerAggregator(this.exitCallMetricKey);
         } catch (AggregatorCreationException e) {
            logger.error(STRINGS[0], e);
         } catch (MetricRegistrationException e) {
            logger.error(STRINGS[0], e);
         }
      }

   }

   public void restartTimer() {
      logger.info(STRINGS[3]);
      this.scheduleDump(60L);
   }

   /**
    * Cancels any earlier task before scheduling a new one, so this field refers to a single
    * repeating dumper that first runs after one interval.
    */
   protected void scheduleDump(long intervalSeconds) {
      if(this.dumpTask != null) {
         this.dumpTask.cancel(false);
      }

      PeriodicMetricsDumper dumper = new PeriodicMetricsDumper(this, intervalSeconds);
      this.dumpTask = this.scheduler.schedule(dumper, intervalSeconds, intervalSeconds, AgentTimeUnit.SECONDS);
   }

   /**
    * Each call counts one hit on the name's metric and reports 1 to the aggregator when one is
    * registered. The returned name comes from the configured exit point naming for the call's type
    * and subtype, not from the name argument.
    */
   public String resolveExitCallName(String name, ExitCallInfo info) {
      this.initAggregator();
      // once the cache is full, further exit calls share a single entry
      if(this.exitCallMetrics.get().size() > 50) {
         name = STRINGS[2];
      }

      ExitCallMetric metric = this.exitCallMetrics.get().get(name);
      if(metric == null) {
         // A metric is created on first sight of a name and reused for later calls.
         metric = new ExitCallMetric(this, name, info);
         this.exitCallMetrics.get().put(name, metric);
      }

      metric.accumulator.increment();
      if(this.exitCallAggregator != null) {
         this.exitCallAggregator.report(1L);
      }

      TransactionExitPointType exitPointType = info.getExitPointType();
      String exitPointSubtype = info.getExitPointSubtype();
      return this.monitorContext.getConfiguration().getExitPointNaming().getName(exitPointType, exitPointSubtype);
   }

   /**
    * True while the counter map holds 50 or fewer entries. This matches the point where
    * resolveBusinessTransaction starts using the shared overflow name.
    */
   public boolean hasCapacity() {
      boolean hasRoom = this.businessTransactionCounts.get().size() <= 50;
      return hasRoom;
   }

   public BusinessTransaction2 resolveBusinessTransaction(String name, BusinessTransactionType type, boolean transientTransaction) {
      // Read once, so the whole call takes one branch even if the setting changes meanwhile.
      int detailEnabled = Settings.detailEnabled;
      // once the cache is full, further transactions share a single entry
      if(this.businessTransactionCounts.get().size() > 50) {
         name = STRINGS[6];
         type = AgentKernel.getInstance().getDefaultBusinessTransactionType();
      }

      if(type == null) {
         // The kernel default may itself be null, and the key then falls back to the name alone.
         type = AgentKernel.getInstance().getDefaultBusinessTransactionType();
      }

      // For example, name "orders" with a type whose text is "POJO" gives the key "ordersPOJO".
      String key = name + (type != null?type.toString():"");
      BusinessTransactionCounter counter = this.businessTransactionCounts.get().get(key);
      if(counter == null) {
         counter = new BusinessTransactionCounter(name, type);
         this.businessTransactionCounts.get().put(key, counter);
         // A new counter is incremented on creation only when detailEnabled is nonzero. Otherwise
         // its first recorded count comes from the next call.
         if(detailEnabled != 0) {
            counter.increment();
         }
      } else {
         counter.increment();
      }

      if(logger.isDebugEnabled()) {
         logger.debug(STRINGS[7] + key + STRINGS[4] + counter.getCount() + "");
      }

      BTContextRegistry registry = TransactionMonitorService.getTransactionMonitor().getBTContextRegistry();
      TransactionEntryPointType entryPointType = AgentKernel.getInstance().getDefaultEntryPointType();
      // Searches active transactions first, then registered ones, and only then creates one.
      BusinessTransaction2 transaction = registry.findBusinessTransaction(STRINGS[5], entryPointType, null);
      if(transaction == null) {
         transaction = registry.findRegisteredBusinessTransaction(STRINGS[5], entryPointType, null, null);
         if(transaction == null) {
            // A transient transaction is returned at once when detailEnabled is 0. Otherwise the
            // code goes on and creates a regular transaction, replacing the transient one.
            if(transientTransaction) {
               transaction = registry.createTransientBusinessTransaction(STRINGS[5], null, entryPointType, type, TransactionMonitorService.getTransactionMonitor().getApplicationId(), TransactionMonitorService.getComponentId());
               if(detailEnabled == 0) {
                  return transaction;
               }
            }

            transaction = registry.createBusinessTransaction(STRINGS[5], null, entryPointType, type, TransactionMonitorService.getTransactionMonitor().getApplicationId(), TransactionMonitorService.getComponentId());
         }
      }

      return transaction;
   }

   public BusinessTransaction2 getTransaction(String name, BusinessTransactionType type, boolean transientTransaction) {
      return this.resolveBusinessTransaction(name, type, transientTransaction);
   }

   // local time corrected by the controller clock skew
   protected long getServerTime() {
      // For example, with a local time of 1000, an offset of 40 and the controller not ahead, the
      // result is 960. If the controller is ahead and detailEnabled is 0, the result is 1040.
      SkewInfo skew = this.skewHandler.getSkew();
      long time = TimeUtil.now();
      if(skew.ahead) {
         time += skew.offset;
         if(Settings.detailEnabled == 0) {
            return time;
         }
      }

      time -= skew.offset;
      return time;
   }

   /**
    * Returns the holder itself, so the caller can read or swap the map it holds.
    */
   static ValueHolder getBusinessTransactionCounts(ExitCallMetricCache cache) {
      return cache.businessTransactionCounts;
   }

   static Logger getLogger() {
      return logger;
   }

   static long getLastDumpTime(ExitCallMetricCache cache) {
      return cache.lastDumpTime;
   }

   static AgentServices getAgentServices(ExitCallMetricCache cache) {
      return cache.agentServices;
   }

   /**
    * Returns the value that was stored.
    */
   static long setLastDumpTime(ExitCallMetricCache cache, long lastDumpTime) {
      cache.lastDumpTime = lastDumpTime;
      return lastDumpTime;
   }

   static ValueHolder getExitCallMetrics(ExitCallMetricCache cache) {
      return cache.exitCallMetrics;
   }

   static {
      // Eight entries, indexed 0 to 7 by the log messages and overflow names in this class. They
      // are filled in this static block before any instance can use them.
      STRINGS = new String[]{decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))};
      logger = Logger.getLogger(decode(prepare("")));
   }

   // first step of string decoding: single characters get an extra xor
   private static char[] prepare(String value) {
      // Only a one-character array is changed here, and longer values pass through unchanged.
      char[] chars = value.toCharArray();
      if(chars.length == 1) {
         chars[0] ^= 0x74;
      }

      return chars;
   }

   // second step of string decoding: xor with a repeating five-value key
   private static String decode(char[] chars) {
      int length = chars.length;
      char[] buffer = chars;

      // Overwrites the given array in place, and the key cycles with the index modulo 5.
      for(int index = 0; index < length; ++index) {
         char[] target = buffer;
         int position = index;
         char current = buffer[index];
         int keyValue;
         switch(index % 5) {
         case 0:
            keyValue = 36;
            break;
         case 1:
            keyValue = 25;
            break;
         case 2:
            keyValue = 29;
            break;
         case 3:
            keyValue = 85;
            break;
         default:
            keyValue = 116;
         }

         target[position] = (char)(current ^ keyValue);
      }

      // Interning makes equal results share one String instance.
      return (new String(buffer)).intern();
   }
}
