/*
 * Maps string keys to numeric ids held in a cache that configuration responses fill, and queues
 * keys that miss the cache until a set number of misses is reached. The constructor registers the
 * instance as a config listener and starts two repeating tasks built with this instance: a sample
 * task every 10 seconds and a report task every 300 seconds. shutdown cancels both tasks and
 * clears the cache, the queue and the miss counter, and resume starts them again.
 * loadDiagnosticData copies thread-task entries into the cache and records the response timestamp,
 * which applyLastTimestamp puts on the next request unless that request is a reset. Static
 * accessors let other classes in the package read or change the private state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorReportClient;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class DiagnosticSampler implements ConfigDataListener {

   /**
    * Counts cache misses since the last reset; once it reaches the threshold it is pinned at
    * threshold - 1.
    */
   private final Counter sampler;
   private final Scheduler scheduler;
   private final ErrorReportClient transactionConfig;
   private final AgentServices agentServices;
   private final Set<String> threadKeys;
   private final List<ApplicationDiagnosticData> diagnosticData;
   private final CacheMap<String, ComponentId> threadTaskCache;
   /**
    * Bounded to 100 entries, and offer() returns false without blocking, so a key that arrives
    * while the queue is full is simply dropped.
    */
   private final BlockingQueue<String> pendingKeys;
   private volatile ScheduledTask sampleTask;
   private volatile ScheduledTask reportTask;
   private volatile boolean stopped;
   private volatile int threshold;
   private volatile boolean throttled;
   private volatile int skippedCount;
   /**
    * Stays -1 until the first configuration response is loaded.
    */
   private long lastTimestamp;
   private static final int SAMPLE_PERIOD_SECONDS = 10;
   private static final int REPORT_PERIOD_SECONDS = 300;
   private static final int TIMEOUT_MILLIS = 900000;
   private static final int DO_THROTTLE = 500;
   private static final Logger logger;
   /**
    * Entry 8 is the key the listener registers under; the other entries are log texts.
    */
   private static final String[] messages = {decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")), decode(toChars(""))};

   public DiagnosticSampler(IConfigManager configManager, Scheduler scheduler, AgentServices agentServices, IConfigurationChannel configChannel) {
      boolean flag = ServiceFlags.toggle;
      this.sampler = new CounterState(0);
      this.threadKeys = new HashSet();
      this.diagnosticData = new ArrayList();
      this.threadTaskCache = new CacheMap(1);
      this.pendingKeys = new ArrayBlockingQueue(100);
      this.stopped = false;
      this.threshold = 500;
      this.throttled = false;
      this.skippedCount = 0;
      this.lastTimestamp = -1L;
      this.scheduler = scheduler;
      this.transactionConfig = new ErrorReportClient(configChannel);
      this.agentServices = agentServices;
      configManager.registerConfigDataChangeListener(messages[8], this);
      this.startTasks();
      if (flag) {
         AFastMethodInterceptor.toggle = !AFastMethodInterceptor.toggle;
      }
   }

   private synchronized void startTasks() {
      boolean flag = ServiceFlags.toggle;
      // The null checks mean a second call while tasks are running schedules nothing new and only
      // logs.
      if (this.sampleTask == null) {
         this.sampleTask = this.scheduler.scheduleRepeating(new SampleTask(this, this), 10L, 10L, AgentTimeUnit.SECONDS);
         logger.info(messages[1]);
         logger.info(messages[4] + this.threshold + "");
         if (flag) {
            logger.info(messages[3]);
         }
      } else {
         logger.info(messages[3]);
      }

      if (this.reportTask == null) {
         this.reportTask = this.scheduler.scheduleRepeating(new ReportTask(this, this), 300L, 300L, AgentTimeUnit.SECONDS);
         logger.info(messages[2]);
         if (flag) {
            logger.info(messages[0]);
         }
      } else {
         logger.info(messages[0]);
      }

   }

   private synchronized void stopTasks() {
      if (this.sampleTask != null) {
         // Clearing the field after cancelling lets a later startTasks schedule a fresh task.
         this.sampleTask.cancel(true);
         this.sampleTask = null;
      }

      if (this.reportTask != null) {
         this.reportTask.cancel(true);
         this.reportTask = null;
      }

   }

   /**
    * Clears throttling but not the counter, which sits at threshold - 1 after a throttle. For
    * example, with an old threshold of 500 and a counter of 499, a new threshold of 600 allows 100
    * more queued misses (counts 500 to 599). A new threshold of 100 throttles on the very next
    * miss, because 500 is not below 100.
    */
   public void setThreshold(int threshold) {
      this.threshold = threshold;
      this.throttled = false;
      logger.info(messages[5] + threshold);
   }

   public int getThreshold() {
      return this.threshold;
   }

   /**
    * Cache hits never touch the counter. Example with threshold 3: the first two misses reach
    * counts 1 and 2 and are queued. The third miss reaches 3, which is not below 3, so it sets
    * throttled, resets the counter to 2 and is itself counted in skippedCount, as is every miss
    * after it. The same key can be queued more than once.
    */
   public Long getThreadId(String key) {
      ComponentId threadInfo = (ComponentId)this.threadTaskCache.get(key);
      if (threadInfo == null) {
         if (!this.throttled) {
            if (this.sampler.incrementAndGet() < this.threshold) {
               this.pendingKeys.offer(key);
               if (ServiceFlags.toggle) {
            	   this.throttled = true;
                  this.sampler.set(this.threshold - 1);
               }
            } else {
               this.throttled = true;
               this.sampler.set(this.threshold - 1);
            }
         }

         if (this.throttled) {
            if (logger.isDebugEnabled()) {
               logger.debug(messages[7] + key + messages[6] + this.threshold + "");
            }

            ++this.skippedCount;
         }
      }

      // A miss returns null even when its key was just queued; the id only becomes available after
      // a later configuration load puts it in the cache.
      return threadInfo == null?null:threadInfo.getId();
   }

   public Long parseCorrelationId(String key) {
      return getThreadId(key);
   }

   /**
    * Resets the counter and the throttle so that, after resume, the full threshold of misses is
    * available again; lastTimestamp and skippedCount keep their values.
    */
   public void shutdown() {
      this.stopped = true;
      this.stopTasks();
      this.transactionConfig.stop();
      this.threadTaskCache.clear();
      this.pendingKeys.clear();
      this.sampler.set(0);
      this.throttled = false;
   }

   public void resume() {
      this.stopped = false;
      this.startTasks();
   }

   public void applyTimestamps(ConfigRequest2 request) {
      applyLastTimestamp(request);
   }

   public void loadConfiguration(ConfigRequest2 request) {
      loadDiagnosticData(request);
   }

   public void applyLastTimestamp(ConfigRequest2 request) {
      if (request.isReset()) {
         // A reset request carries -1, the same value as before any configuration was loaded.
         request.setLastTimestamp(-1L);
         if (ServiceFlags.toggle) {
            request.setLastTimestamp(this.lastTimestamp);
         }
      } else {
         request.setLastTimestamp(this.lastTimestamp);
      }

   }

   public void loadDiagnosticData(ConfigRequest2 request) {
      boolean flag = ServiceFlags.toggle;
      Collection collection = request.getDiagnosticData();
      if (null != collection) {
         Iterator iterator = collection.iterator();

         while(iterator.hasNext()) {
            ApplicationDiagnosticData data = (ApplicationDiagnosticData)iterator.next();
            // Only THREAD_TASK entries are cached; entries of other types are skipped.
            if (data.getDiagnosticType() == ApplicationDiagnosticDataType.THREAD_TASK) {
               this.threadTaskCache.putIfAbsent(data.getKey(), new ComponentId(data.getId()));
            }

            if (flag) {
               break;
            }
         }
      }

      // Recorded even when the response carries no diagnostic data.
      this.lastTimestamp = request.getTimestamp();
   }

   static int getSkippedCount(DiagnosticSampler sampler) {
	 return sampler.skippedCount;
   }
   /**
    * Returns the value it stored, so a caller can reset the count and use it in one expression.
    */
   static int setSkippedCount(DiagnosticSampler sampler, int skipped) {
	 sampler.skippedCount = skipped;
	 return skipped;
   }
   static int getThresholdOf(DiagnosticSampler sampler) {
	 return sampler.threshold;
   }
   static Logger getLogger() {
	 return DiagnosticSampler.logger;
   }
   static boolean isStopped(DiagnosticSampler sampler) {
	 return sampler.stopped;
   }
   static boolean isThrottled(DiagnosticSampler sampler) {
	 return sampler.throttled;
   }
   static AgentServices getAgentServices(DiagnosticSampler sampler) {
	   return sampler.agentServices;
   }
   static BlockingQueue getPendingQueue(DiagnosticSampler sampler) {
	   return sampler.pendingKeys;
   }
   static Set getThreadKeys(DiagnosticSampler sampler) {
	   return sampler.threadKeys;
   }
   static List getDiagnosticData(DiagnosticSampler sampler) {
	   return sampler.diagnosticData;
   }
   static ErrorReportClient getTransactionConfig(DiagnosticSampler sampler) {
	   return sampler.transactionConfig;
   }
   static CacheMap getThreadTaskCache(DiagnosticSampler sampler) {
	   return sampler.threadTaskCache;
   }

   static {
      // The logger name comes from the same two helpers as the messages.
      logger = Logger.getLogger(decode(toChars("")));
   }

   // First step of the string decoding: flips the first character of very short inputs.
   private static char[] toChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 4;
      }
      return chars;
   }

   // XORs each character with a five-value repeating key.
   private static String decode(char[] chars) {
      int length = chars.length;
      for (int index = 0; length > index; index++) {
         char ch = chars[index];
         int key;
         switch (index % 5) {
         case 0:
            key = 108;
            break;
         case 1:
            key = 37;
            break;
         case 2:
            key = 85;
            break;
         case 3:
            key = 87;
            break;
         default:
            key = 4;
            break;
         }
         chars[index] = (char) (ch ^ key);
      }
      return new String(chars).intern();
   }
}
