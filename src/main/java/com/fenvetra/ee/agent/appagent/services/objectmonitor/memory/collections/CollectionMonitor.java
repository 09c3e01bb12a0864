/*
 * Runs collection monitoring for the agent. initialize builds the memory calculator and tracker
 * and applies any pending settings; enable or pause then starts a fixed-rate sampler and, for
 * enable, switches on the instrumentation rules; disable tears all of it down again. While
 * monitoring is active, the instrumented track hooks add objects to a bounded cache. Each sampling
 * tick hands a snapshot of that cache to the memory monitor, drains the finished sample batches
 * into a shared list and publishes them as one MEMORY event. The working state lives in static
 * fields shared across threads, and initialize must run first because pause and sendEvent use the
 * tracker and event sink it sets.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorHost;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService2;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMemoryMonitor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;
import com.fenvetra.ee.util.memory.MemoryMonitor;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class CollectionMonitor implements ObjectMonitorHost {
  private static final Logger logger = Logger.getLogger(decodeString(stringToChars("")));
  private static final Logger memoryLogger = Logger.getLogger(decodeString(stringToChars("")));
  private static final Logger collectionLogger = Logger.getLogger(decodeString(stringToChars("")));
  
  /**
   * threshold is only read by logSettings here, and setThreshold sends its value to the calculator
   * rather than to this field.
   */
  public static int defaultThreshold = 30;
  public static int threshold = defaultThreshold;
  
  public static int maxSizeMb = 5;
  public static int maxSizeBytes;
  
  static {
    // With the default of 5 MB this is 0x100000 * 5 = 5,242,880 bytes. It is computed once at
    // class load, so a later change to maxSizeMb does not update it.
    maxSizeBytes = 0x100000 * maxSizeMb;
  }
  
  public static int defaultCount = 500;
  
  public static int count = defaultCount;
  
  public static volatile boolean sampling = false;
  public static volatile boolean tracking = false;
  
  public static volatile int defaultInterval = 30;
  /**
   * The sampler's period in seconds, also passed to memoryMonitor.start; it is read only when
   * sampling starts.
   */
  public static volatile int interval = defaultInterval;
  
  static com.fenvetra.ee.util.memory.MemoryUsageProbe calculator = null;
  
  /**
   * Holds false while monitoring is active: enable and pause set it to false, disable sets it back
   * to true, and the track hooks record objects only while it is false.
   */
  public static AtomicBoolean enabled = new AtomicBoolean(true);
  
  static volatile boolean initialized = false;
  /**
   * Settings made before initialize has created the calculator; zero means nothing is pending.
   */
  private static int pendingThreshold = 0;
  
  private static int pendingMaxAge = 0;
  
  /**
   * resumed, paused and released together decide isReady.
   */
  private static volatile boolean resumed = false;
  private static volatile boolean paused = false;
  private static volatile boolean released = false;
  /**
   * Created lazily by startSampling with capacity maxCollectionSize; disable clears it and sets it
   * back to null.
   */
  private static BoundedCache collector = null;
  private static com.fenvetra.ee.util.spi.ScheduledTask sampler = null;
  private static ObjectMemoryMonitor memoryMonitor = null;
  
  private EventBuffer monitorState = null;
  
  private static com.fenvetra.ee.agent.commonservices.AgentServices eventSink = null;
  
  /**
   * Read only when startSampling creates the cache and starts the memory monitor, so changes apply
   * on the next start.
   */
  public static volatile int maxCollectionSize = 1000;
  public static volatile int maxCollectionAge = 300;
  
  /**
   * Guarded by its own monitor: sample fills and empties it, and disable clears it.
   */
  static final ArrayList<ArrayList<ObjectSample>> pendingCollections = new ArrayList<>(1);
  private static com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MonitorContext collectionTracker;
  /**
   * Code throughout the class reaches these entries by fixed index, so reordering the table
   * changes which text each log line or event carries.
   */
  private static final String[] messages = {
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")), 
    decodeString(stringToChars("")) };
  
  public static void initialize(Instrumentation inst, com.fenvetra.ee.agent.commonservices.AgentServices eventSink, InstrumentationContext context, String[] whiteListedClasses, String[] blackListedMethods)
  {
    // Stored first, because sendEvent publishes through it.
    CollectionMonitor.eventSink = eventSink;
    
    CollectionMonitorRules.configure(context, whiteListedClasses, blackListedMethods);
    
    calculator = new MemoryMonitor(inst, new LoggerAdapter(memoryLogger), 
      MemoryCalculatorFactory.CalculatorType.ADVANCED, null, null)
      .createCalculator();
    
    // Apply values that were set before the calculator existed
    if (pendingThreshold > 0)
    {
      // Only positive values are applied, so a pending value of 0 is treated as unset.
      calculator.setThreshold(pendingThreshold);
    }
    if (pendingMaxAge > 0)
    {
      calculator.setMaxAge(pendingMaxAge);
    }
    
    collectionTracker = new com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MonitorContext();
    
    // Set last, so enable and the track hooks, which check this flag, find the calculator and
    // tracker already assigned.
    initialized = true;
  }
  
  public static com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MonitorContext getCollectionTracker() {
    return collectionTracker;
  }
  
  private static void clearState()
  {
  }
  
  private static void logSettings()
  {
    logger.info(messages[7] + threshold + messages[3]);
    // The integer division runs before the float cast: 5,242,880 / 1,048,576 = 5, which is logged
    // as 5.0.
    logger.info(messages[8] + 
      (float) (maxSizeBytes / 1048576) + messages[5]);
    logger.info(messages[11] + interval + messages[10]);
    logger.info(messages[4] + maxCollectionSize + "");
    logger.info(messages[6] + 
      maxCollectionAge + messages[9]);
  }
  
  public static boolean isReady()
  {
    // Returns true when not paused. While paused, it returns true only once resumed and released
    // are both true; released is set only when disable cancels a running sampler.
    return paused ? resumed && released : true;
  }
  
  public static void setThreshold(int value)
  {
    // With a calculator, the value is applied at once and is also kept as pending only in debug
    // mode. Before initialize, it is only stored, and initialize applies it later.
    if (calculator != null) {
      calculator.setThreshold(value);
      if (!CollectionSettings.debug) {
        return;
      }
    }
    pendingThreshold = value;
  }
  
  public static void setMaxAge(int value)
  {
    if (calculator != null) {
      calculator.setMaxAge(value);
      if (!CollectionSettings.debug) {
        return;
      }
    }
    pendingMaxAge = value;
  }
  
  public static void reset() {
    // Turns off only the primary rules; the sampler, the cache and the flags are left as they are.
    CollectionMonitorRules.disablePrimary();
  }
  
  public static void enable()
  {
    // Without initialize, the tracker and event sink are null, so nothing is started.
    if (!initialized) {
      logger.warn(messages[12]);
      return;
    }
    // Cleared before the rules are enabled, so the hooks begin recording as soon as
    // instrumentation is active.
    enabled.set(false);
    String msg = messages[13];
    logger.info(msg);
    sendEvent(msg);
    
    logSettings();
    
    // From here on, isReady is false until both resumed and released are set.
    paused = true;
    
    clearState();
    startSampling();
    // Rules are switched on only after startSampling has created the cache, which the track hooks
    // use without a null check.
    CollectionMonitorRules.enablePrimary();
    
    collectionTracker.start();
  }
  
  public static void disable()
  {
    String msg;
    // Runs only when initialized and active. Because enabled is set to true below, a second call
    // does nothing.
    if ((initialized) && (!enabled.get())) {
      if (!enabled.get())
      {
        CollectionMonitorRules.disablePrimary();
        resumed = true;
        paused = false;
      }
      // Set before the cache is nulled, so hooks that check this flag stop calling collector.add
      // first.
      enabled.set(true);
      
      collectionTracker.stop();
      
      ObjectMonitorService2.getCollectionTracker().reset();
      
      if (null != sampler) {
        sampler.cancel(true);
        sampler = null;
        released = true;
      }
      
      if (memoryMonitor != null) {
        memoryMonitor.shutdown();
        memoryMonitor = null;
      }
      
      if (collector != null) {
        collector.clear();
        collector = null;
      }
      
      CacheLimits.getInstance().reset();
      
      // Uses the same lock as sample, so a running tick does not see a half-cleared list.
      synchronized (pendingCollections) {
        pendingCollections.clear();
      }
      
      ObjectMonitorService2.getMemoryManager().clear();
      
      msg = messages[15];
      logger.info(msg);
      // The event uses a different message entry from the log line above it.
      sendEvent(messages[14]);
    }
  }
  
  public static void restartIfNeeded()
  {
    if (com.fenvetra.ee.agent.appagent.services.objectmonitor.MemoryMonitorState.isRestartNeeded())
    {
      pause();
    }
  }
  
  /**
   * Unlike enable, this does not check initialized, set paused or enable the rules; it restarts
   * sampling and the tracker.
   */
  public static void pause()
  {
    enabled.set(false);
    String msg = messages[2];
    logger.info(msg);
    collectionTracker.start();
    startSampling();
    
    sendEvent(messages[1]);
  }
  
  /**
   * Synchronized so that concurrent starts cannot create two caches or two schedules. The sampler
   * is scheduled only together with a new memory monitor, so an existing pair is reused.
   */
  private static synchronized void startSampling()
  {
    if (collector == null) {
      collector = new BoundedCache(maxCollectionSize);
    }
    if (memoryMonitor == null) {
      // A new host instance is passed in; its onMemoryMonitorStopped leads back to disable.
      memoryMonitor = new ObjectMemoryMonitor(new CollectionMonitor());
      memoryMonitor.start(maxCollectionSize, interval, false);
      // The first run comes after one interval, then one per interval: with 30 seconds, at 30, 60,
      // 90 and so on.
      sampler = AgentConfiguration.getScheduler().scheduleAtFixedRate(new Runnable() {
        public void run() {
          sample();
        }
      }, interval, interval, AgentTimeUnit.SECONDS);
    }
  }
  
  static void sample()
  {
    // The fields are copied to locals so the null check and the use below see the same objects
    // even if disable nulls the fields meanwhile.
    ObjectMemoryMonitor monitor = memoryMonitor;
    BoundedCache cache = collector;
    if (monitor == null || cache == null) {
      return;
    }
    monitor.enqueue(cache.snapshot());
    StringBuilder report = new StringBuilder();
    synchronized (pendingCollections) {
      // Each drained sample becomes one line of the report, and the list is emptied under the same
      // lock.
      monitor.drainPending(pendingCollections);
      for (ArrayList<ObjectSample> batch : pendingCollections) {
        for (ObjectSample sample : batch) {
          report.append(sample).append('\n');
        }
      }
      pendingCollections.clear();
    }
    // No event is published when the tick produced no samples.
    if (report.length() > 0) {
      sendEvent(report.toString());
    }
  }
  
  public void onMemoryMonitorStopped()
  {
    disable();
  }
  
  public static void shutdown()
  {
    disable();
  }
  
  public static void trackAllocation(Object o)
  {
    // The kernel-disabled check comes first, so a disabled agent never touches the cache.
    if (com.fenvetra.ee.agent.appagent.kernel.AgentKernel.getInstance().isDisabled()) { return;
    }
    if ((initialized) && (!enabled.get())) {
      collector.add(o);
    }
  }
  
  public static void trackAllocationNamed(Object o, String className) {
    if (com.fenvetra.ee.agent.appagent.kernel.AgentKernel.getInstance().isDisabled()) { return;
    }
    if ((initialized) && (!enabled.get())) {
      collector.add(o);
    }
  }
  
  public static void trackRelease(Object o)
  {
    // Releases go through the same add call, into the same cache, as allocations.
    if (com.fenvetra.ee.agent.appagent.kernel.AgentKernel.getInstance().isDisabled()) { return;
    }
    if ((initialized) && (!enabled.get()))
    {
      collector.add(o);
    }
  }
  
  public static void trackReleaseNamed(Object o, String className) {
    if (com.fenvetra.ee.agent.appagent.kernel.AgentKernel.getInstance().isDisabled()) { return;
    }
    if ((initialized) && (!enabled.get()))
    {
      collector.add(o);
    }
  }
  
  public static String captureStackTrace()
  {
    // In debug mode, only the first frame is appended.
    boolean firstOnly = CollectionSettings.debug;
    String eol = "\n";
    StringBuffer traceBuf = new StringBuffer();
    for (java.lang.StackTraceElement e : Thread.currentThread().getStackTrace()) {
      traceBuf.append(e).append(eol);
      if (firstOnly) {
        break;
      }
    }
    return traceBuf.toString();
  }
  
  private static void sendEvent(String msg)
  {
    // Published at INFO severity with an empty detail map; the event sink must already have been
    // set by initialize.
    AgentEventData event = new AgentEventData(System.currentTimeMillis(), 
      NotificationSeverity.INFO, 
      EventType.MEMORY, 
      Collections.emptyMap(), msg);
    
    event.setSubType(messages[0]);
    eventSink.publishEvent(event);
  }
  
  static boolean setResumed(boolean value)
  {
    resumed = value;
    // Returns its argument unchanged.
    return value;
  }
  
  static Logger getLogger() {
    return logger;
  }
  
  static void logEvent(String msg) {
    sendEvent(msg);
  }
  
  private static char[] stringToChars(String target) {
    char[] chars = target.toCharArray();
    // Only single-character strings get this extra XOR with 'c' before decodeString runs.
    if (chars.length == 1) {
      chars[0] = ((char)(chars[0] ^ 'c'));
    }
    return chars;
  }
  
  // XOR-decodes an embedded string with a repeating five-character key
  private static String decodeString(char[] b) {
    int bLen = b.length;
    
    for (int i = 0; i < bLen; i++) {
      switch (i % 5) {
      case 0: 
        b[i] = ((char)(b[i] ^ 'v'));
        break;
      case 1: 
        b[i] = ((char)(b[i] ^ 'D'));
        break;
      case 2: 
        b[i] = ((char)(b[i] ^ '\023'));
        break;
      case 3: 
        b[i] = ((char)(b[i] ^ '4'));
        break;
      default: 
        b[i] = ((char)(b[i] ^ 'c'));
      }
    }
    // The array passed in is modified in place, and the interned result is returned.
    return new String(b).intern();
  }
}
