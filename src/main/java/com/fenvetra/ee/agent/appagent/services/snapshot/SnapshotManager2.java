/*
 * Coordinates hotspot snapshot capture for the agent: it keeps an index of instrumented methods
 * keyed by hotspot number, the set of transaction ids selected for snapshots, and the set of ids
 * reported as running. initialize must run before start, because start, stop and pause use the
 * tracker and snapshot processor that initialize creates. start schedules the processor and runs
 * the one-time initial task. The global HotspotSnapshotController.hotspotEnabled flag gates
 * selection, and pause and resume save and restore it. A separate flush task is created or
 * cancelled whenever SnapshotService3 notifies this observer, following its detail mode setting.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.HotspotInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class SnapshotManager2 implements SnapshotService2, Observer {
   private static final Logger logger;
   static final int SNAPSHOT_LIMIT = 80;
   static final int SNAPSHOT_TIMEOUT_MS = 20000;
   /**
    * Static and shared by every instance; bindInterceptors registers this one object with both
    * interceptor registries.
    */
   private static final IHotspotInterceptor hotspotInterceptor;
   /**
    * Created in initialize, so start, stop, processExit and pause need initialize to have run
    * first.
    */
   private SnapshotMethodRegistrar tracker;
   private final InstrumentationContext agentConfig;
   private final ServiceContext kernelServices;
   /**
    * Transaction ids reported through trackId; isRunning and isIdTracked read it and pause empties
    * it.
    */
   private final Set<Long> trackedIds;
   /**
    * Value of the global hotspot flag saved by pause and written back by resume.
    */
   private boolean wasEnabled;
   private final SnapshotIdStore snapshotIdStore;
   private final SnapshotIndex hotspotRegistry;
   boolean shutdownRequested;
   EventContext scheduler;
   SnapshotFlushTask pollingTask;
   private final Counter sampleCounter;
   ScheduledTask pollingHandle;
   /**
    * Set only after the initial task returns, so later calls skip it; volatile makes the write
    * visible to other threads.
    */
   private volatile boolean started;
   private final NodeStore snapshotRegistry;
   private SnapshotProcessor snapshotHandler;
   /**
    * Null until start schedules the processor and again after stop cancels it, which lets a later
    * start schedule it again.
    */
   private volatile ScheduledTask snapshotTask;
   private static final String[] obfuscatedStrings;

   static {
      // Built before the logger and interceptor; every entry passes through toXorChars and then
      // fromXorChars, and other methods read it by index.
      String[] strings = new String[]{
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
         , 
         fromXorChars(toXorChars(""))
      };
      obfuscatedStrings = strings;
      logger = Logger.getLogger(fromXorChars(toXorChars("")));
      hotspotInterceptor = new DefaultHotspotInterceptor();
   }

   /**
    * Fields are set before refreshPolling because it schedules through this.scheduler, and
    * registering as an observer comes last so update only reaches a fully set-up instance.
    */
   public SnapshotManager2(InstrumentationContext agentConfig, ServiceContext kernelServices) {
      this.trackedIds = CollectionUtil.createSet(new Long[0]);
      this.wasEnabled = false;
      this.snapshotIdStore = new SnapshotIdStore(null);
      this.hotspotRegistry = new SnapshotIndex(this);
      this.sampleCounter = new CounterState(0);
      this.agentConfig = agentConfig;
      this.kernelServices = kernelServices;
      this.scheduler = AgentConfiguration.getEventContext();
      this.snapshotRegistry = new SnapshotQueue();
      this.refreshPolling();
      SnapshotService3.addObserver(this);
   }

   public void handleEvent(ConfigData agentConfigEvent) {
   }

   /**
    * Returns null when the configuration channel is missing or not initialized with the agent
    * enabled; otherwise a folder under the kernel runtime directory.
    */
   public String getSnapshotDirectory() {
      IConfigurationChannel channel = TransactionMonitorService.getInstance().getConfigurationChannel();
      return channel != null && channel.isInitializedAndAgentEnabled() ? this.kernelServices.getRuntimeDirectory() + "" + File.separator + obfuscatedStrings[15] + "" + "" : null;
   }

   /**
    * Builds on getComponentPath, so it is null whenever that is null; otherwise the node name and
    * a fixed suffix are appended.
    */
   public String getComponentNodePath() {
      String compName = this.getComponentPath();
      IConfigurationChannel channel = TransactionMonitorService.getInstance().getConfigurationChannel();
      return compName == null ? null : compName + channel.getComponentNodeName() + obfuscatedStrings[17] + "" + "";
   }

   public String getComponentPath() {
      IConfigurationChannel channel = TransactionMonitorService.getInstance().getConfigurationChannel();
      return channel != null && channel.isInitializedAndAgentEnabled() ? obfuscatedStrings[9] + channel.getComponentName() + "" + "" : null;
   }

   /**
    * Runs the initial task now unless start is deferred and hotspot snapshots are off, in which
    * case start runs it later.
    */
   public void ensureStarted() {
      if (HotspotSnapshotController.hotspotEnabled || !this.agentConfig.isDeferredStart()) {
         this.runInitialTask();
      }

   }

   /**
    * Must precede start: it creates the snapshot processor over the shared node store, binds the
    * static interceptor and builds the tracker with the kernel scheduler.
    */
   public void initialize(SnapshotService snapshotService) {
      this.snapshotHandler = new SnapshotProcessor(snapshotService, this, this.snapshotRegistry);
      bindInterceptors();
      this.tracker = new SnapshotMethodRegistrar(this.agentConfig, this, this.kernelServices.getScheduler());
   }

   /**
    * The processor is scheduled once (first run after 20000 ms, then 10000 ms between runs) and
    * not at all while the kernel is shut down; the initial task is skipped if ensureStarted
    * already ran it.
    */
   public void start() {
      SnapshotInitializer.initialize();
      this.tracker.start();
      if (this.snapshotTask == null && !AgentKernel.getInstance().isShutdown()) {
         this.snapshotTask = this.scheduler.scheduleWithFixedDelay(this.snapshotHandler, 20000L, 10000L, AgentTimeUnit.MILLISECONDS);
      }

      this.runInitialTask();
      logger.info(obfuscatedStrings[14] + "" + "");
   }

   /**
    * If the task throws, started stays false and the next call tries again.
    */
   private void runInitialTask() {
      if (!this.started) {
         (new InitialSnapshotTask(this, null)).run();
         this.started = true;
      }

   }

   /**
    * The tracker is told it is stopping before stop is called. The processor is cancelled without
    * interrupting a run in progress, removed from the scheduler and the node store emptied, but
    * only while the kernel is not shut down.
    */
   public void stop() {
      this.tracker.setStopping(true);
      this.tracker.stop();
      if (this.snapshotTask != null && !AgentKernel.getInstance().isShutdown()) {
         this.snapshotTask.cancel(false);
         this.scheduler.remove(this.snapshotHandler);
         this.snapshotTask = null;
         this.snapshotRegistry.clear();
      }

      logger.info(obfuscatedStrings[16] + "" + "");
   }

   public boolean isEnabled() {
      return HotspotSnapshotController.hotspotEnabled;
   }

   public Set<Long> getSnapshotIds() {
      return this.snapshotIdStore.getIds();
   }

   public void setSnapshotIds(Set<Long> snapshotIds) {
      this.snapshotIdStore.setIds(snapshotIds);
   }

   /**
    * An id is selected only when hotspot snapshots are globally on and the id is in the id store;
    * with the flag off every id is rejected.
    */
   public boolean shouldSnapshot(long transactionId) {
      return this.isEnabled() && this.snapshotIdStore.contains(transactionId);
   }

   public boolean isCandidate(long transactionId) {
      return this.shouldSnapshot(transactionId);
   }

   public boolean isRunning(long transactionId) {
      return this.trackedIds.contains(transactionId);
   }

   /**
    * Logs at debug level only when the id was present and removed.
    */
   public void disableSnapshots(long transactionId, String transactionName) {
      if (this.snapshotIdStore.remove(transactionId) && logger.isDebugEnabled()) {
         logger.debug(transactionName + " (" + transactionId + ")");
      }
   }

   public void configure(ConfigData config) {
      this.handleEvent(config);
   }

   /**
    * Positive ids get a warning and are never registered; zero or negative ids are registered with
    * slashes turned into dots, e.g. com/a/Foo becomes com.a.Foo. With debug on, a successful
    * registration logs one message and returns unless deferredSnapshot is set, which also logs the
    * second message; a failed registration logs only the second.
    */
   public void onMethodInvoke(String key, String name, int id) {
      if (id > 0) {
         logger.warn(obfuscatedStrings[2] + key + "" + name + obfuscatedStrings[5] + id + "");
      } else {
         String normalized = key.replace('/', '.');
         boolean isMethod = this.hotspotRegistry.register(id, normalized, name);
         if (logger.isDebugEnabled()) {
            if (isMethod) {
               logger.debug(obfuscatedStrings[6] + normalized + "" + name + obfuscatedStrings[1] + id + obfuscatedStrings[0] + "" + "");
               if (!HotspotSnapshotController.deferredSnapshot) {
                  return;
               }
            }

            logger.debug(obfuscatedStrings[3] + normalized + "" + name + obfuscatedStrings[4] + "" + "");
         }
      }

   }

   public void onMethodEnd(String className, String methodName, int exceptionType) {
   }

   /**
    * Delegates to the tracker's graph builder with the hotspot index; a null result is returned as
    * null, not as an empty CallGraph.
    */
   public CallGraph buildCallGraph(HotspotTracker items, SnapshotExitCall[] exitCalls) {
      HotspotCallGraph called = items.buildCallGraph(this.hotspotRegistry, exitCalls);
      if (called == null) {
         return null;
      } else {
         CallGraph callGraph = new CallGraph();
         callGraph.setHotspotCallGraph(called);
         return callGraph;
      }
   }

   public SnapshotMethodRegistrar getTracker() {
      return this.tracker;
   }

   public int getHotspotCount() {
      return this.hotspotRegistry.size();
   }

   /**
    * A known hotspot is registered with the tracker by class and method; an unknown number, or any
    * number while deferredSnapshot is set, is logged as a warning.
    */
   public void processExit(int hotspotId) {
      HotspotEntry hotspot = this.hotspotRegistry.get(hotspotId);
      if (hotspot != null) {
         this.tracker.registerMethod(hotspot.className, hotspot.methodName);
         if (!HotspotSnapshotController.deferredSnapshot) {
            return;
         }
      }

      logger.warn(obfuscatedStrings[13] + "" + hotspotId);
   }

   /**
    * A known hotspot logs a warning with its class, method and return value; an unknown number, or
    * a known one while deferredSnapshot is set, is logged at error level.
    */
   public void reportError(int hotspotId, short returnValue) {
      HotspotEntry hotspot = this.hotspotRegistry.get(hotspotId);
      if (hotspot != null) {
         logger.warn(obfuscatedStrings[11] + hotspot.className + "" + hotspot.methodName + obfuscatedStrings[12] + returnValue + "");
         if (!HotspotSnapshotController.deferredSnapshot) {
            return;
         }
      }

      logger.error(obfuscatedStrings[10] + hotspotId);
   }

   /**
    * With snapshots disabled every id counts as tracked; otherwise only ids added through trackId.
    */
   public boolean isIdTracked(long transactionId) {
      return !this.isEnabled() ? true : this.trackedIds.contains(transactionId);
   }

   /**
    * Set.add returns false for a duplicate, so each id is logged only on its first addition.
    */
   public void trackId(long transactionId, String snapshotId) {
      if (this.trackedIds.add(transactionId)) {
         logger.warn(obfuscatedStrings[8] + transactionId + obfuscatedStrings[7] + snapshotId + "" + "");
      }

   }

   /**
    * Calling pause twice before resume saves false the second time, so resume then leaves
    * snapshots off.
    */
   public void pause() {
      this.wasEnabled = HotspotSnapshotController.hotspotEnabled;
      HotspotSnapshotController.hotspotEnabled = false;
      this.trackedIds.clear();
      this.tracker.reset();
   }

   public void resume() {
      HotspotSnapshotController.hotspotEnabled = this.wasEnabled;
   }

   public HotspotEntry findHotspot(String className, String methodName) {
      return this.hotspotRegistry.find(className, methodName);
   }

   public HotspotEntry getHotspot(int hotspotNumber) {
      return this.hotspotRegistry.get(hotspotNumber);
   }

   /**
    * Goes through the same index register call that onMethodInvoke uses and returns its result.
    */
   public boolean matchHotspot(int hotspotNumber, String className, String methodName) {
      return this.hotspotRegistry.register(hotspotNumber, className, methodName);
   }

   /**
    * Admits up to the low threshold per counting cycle: with a threshold of 3, calls 1 to 3 return
    * true, call 4 resets the counter and returns false, and call 5 counts as 1 again. A threshold
    * of zero or less admits every call without resetting. While deferredSnapshot is set, a
    * positive threshold resets the counter on every call and the result is always true.
    */
   boolean checkSampleLimit() {
      boolean deferred = HotspotSnapshotController.deferredSnapshot;
      boolean result = false;
      int limit = SnapshotService3.getLowThreshold();
      int count = this.sampleCounter.incrementAndGet();
      if (limit > 0) {
         if (count <= limit) {
            result = true;
            if (!deferred) {
               return result;
            }
         }

         this.sampleCounter.reset();
         if (!deferred) {
            return result;
         }
      }

      result = true;
      return result;
   }

   public synchronized void requestShutdown() {
      this.shutdownRequested = true;
   }

   /**
    * Synchronized so concurrent update notifications cannot create two flush tasks; while detail
    * mode is on the task runs every 120 seconds after a 120-second delay.
    */
   private void refreshPolling() {
      boolean configEnabled = SnapshotService3.isDetailModeEnabled();
      synchronized(this) {
         if (configEnabled && this.pollingTask == null) {
            this.pollingTask = new SnapshotFlushTask(this);
            this.pollingHandle = this.scheduler.scheduleAtFixedRate(this.pollingTask, 120L, 120L, AgentTimeUnit.SECONDS);
            if (!HotspotSnapshotController.deferredSnapshot) {
               return;
            }
         }

         // Turning detail mode off cancels without interrupting a run and clears both references,
         // so turning it on again creates a fresh task.
         if (!configEnabled && this.pollingTask != null && this.pollingHandle != null) {
            this.pollingHandle.cancel(false);
            this.pollingHandle = null;
            this.pollingTask = null;
         }

      }
   }

   boolean isPollingEnabled() {
      return SnapshotService3.isDetailModeEnabled();
   }

   /**
    * Called by SnapshotService3 on a change; the arguments are ignored and polling is checked
    * again against the current detail mode.
    */
   public void update(Observable o, Object arg) {
      this.refreshPolling();
   }

   /**
    * The cast requires the shared interceptor to also be an AFastMethodInterceptor, or it throws
    * ClassCastException.
    */
   public static void bindInterceptors() {
      HotspotInterceptorDelegatorBoot.bindInterceptor(hotspotInterceptor);
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance((AFastMethodInterceptor)hotspotInterceptor);
   }

   public NodeStore getRegistry() {
      return this.snapshotRegistry;
   }

   /**
    * These static accessors let other classes in this package reach the private state of a given
    * instance.
    */
   static SnapshotMethodRegistrar accessTracker(SnapshotManager2 outer) {
      return outer.tracker;
   }

   static SnapshotIndex accessHotspotRegistry(SnapshotManager2 outer) {
      return outer.hotspotRegistry;
   }

   static Counter accessCounter(SnapshotManager2 outer) {
      return outer.sampleCounter;
   }

   static Logger getLogger() {
      return logger;
   }

   // Single-character inputs get an extra XOR on their only character.
   private static char[] toXorChars(String input) {
      char[] inputChars = input.toCharArray();
      if (inputChars.length == 1) {
         inputChars[0] = (char)(inputChars[0] ^ 26);
      }

      return inputChars;
   }

   // XOR-decodes the characters with a repeating five-value key.
   private static String fromXorChars(char[] obfuscated) {
      // Changes the array in place using the key for position i % 5, and interning makes equal
      // results share one pooled instance.
      for(int i = 0; i < obfuscated.length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 60;
            break;
         case 1:
            key = 61;
            break;
         case 2:
            key = 94;
            break;
         case 3:
            key = 69;
            break;
         default:
            key = 26;
            break;
         }
         obfuscated[i] = (char)(obfuscated[i] ^ key);
      }

      return (new String(obfuscated)).intern();
   }
}
