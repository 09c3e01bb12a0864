/*
 * Decides whether hotspot snapshot collection runs, and pushes that decision into BootHotspotData
 * and the snapshot manager. initSnapshotAgent is the entry point. When the agent context is
 * initialized and enabled, it checks the controller version. It then turns collection on if
 * instrumentation, an explicit request or the force property asks for it, and off otherwise,
 * refreshing the transaction monitor after each change. The first successful pass also installs
 * the CPU time getter, logs the settings and registers a ConfigChangeObserver, so later config
 * notifications rerun logSettings. All state lives in static fields shared by every caller.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentIdentity;
import com.fenvetra.ee.util.AgentProperties;
import com.fenvetra.ee.util.version.Version;
import com.fenvetra.util.org.apache.log4j.Logger;

public class HotspotSnapshotController
{
   private static final Logger logger = Logger.getLogger(decode(mask("")));
   private static final boolean versionCheckDisabled = AgentProperties.getBoolean(decode(mask(""))); // use disabled property to turn off Controller version checks
   public static boolean hotspotEnabled = false;
   public static final int snapshotBatchSize = AgentProperties.getInt(decode(mask("")), 10);
   public static final int snapshotIntervalSeconds = AgentProperties.getInt(decode(mask("")), 1);
   /**
    * The property value is in minutes and is converted to milliseconds, so the default 5 gives 5 *
    * 60 * 1000 = 300000.
    */
   public static final int refreshIntervalMs = AgentProperties.getInt(decode(mask("")), 5) * 60 * 1000;
   public static final int defaultCapacity = AgentProperties.getInt(decode(mask("")), 64);
   private static Version minControllerVersion = new Version(3, 3, 4);
   public static final int maxEntries = 100000;
   public static final int maxRetries = 3;
   public static final String rootSnapshotName = decode(mask(""));
   public static final int pollBatchSize = 10;
   public static final int sampleWindowSize = 20;
   private static boolean hotspotRequested = false;
   /**
    * Fallback for the five flags that follow; each of those reads its own property and uses this
    * value when the property is unset.
    */
   public static final boolean defaultEnabled = AgentProperties.getBoolean(decode(mask("")), false);
   public static final boolean deepSnapshots = AgentProperties.getBoolean(decode(mask("")), defaultEnabled);
   public static final boolean cpuSnapshots = AgentProperties.getBoolean(decode(mask("")), defaultEnabled);
   public static final boolean forceHotspot = AgentProperties.getBoolean(decode(mask("")), defaultEnabled);
   public static final boolean lightweightMode = AgentProperties.getBoolean(decode(mask("")), defaultEnabled);
   public static final boolean extendedLogging = AgentProperties.getBoolean(decode(mask("")), defaultEnabled);
   public static final boolean cpuAlwaysEnabled = AgentProperties.getBoolean(decode(mask("")), false);
   public static final boolean threadDumpEnabled = AgentProperties.getBoolean(decode(mask("")), false);
   private static boolean initialized;
   private static final String[] messages = { decode(mask("")), decode(mask("")), decode(mask("")), decode(mask("")), decode(mask("")), decode(mask("")), decode(mask("")), decode(mask("")), decode(mask("")) };
   public static boolean deferredSnapshot;
   public static boolean singlePass;

   /**
    * Because (h << 19) - h equals h * 524287, each step multiplies by 524287 and adds a string
    * hash, so the result is 17 * 524287 + first.hashCode(), all times 524287, plus
    * second.hashCode(). Int overflow wraps silently, and a null argument throws
    * NullPointerException.
    */
   public static int combinedHash(String first, String second)
   {
      int hash = 17;
      hash = (hash << 19) - hash + first.hashCode();
      hash = (hash << 19) - hash + second.hashCode();
      return hash;
   }

   public static void initSnapshotAgent()
   {
      // Local copy of the static flag; the toggle block and the catch path both test this copy.
      boolean deferred = deferredSnapshot;
      // If the agent is not initialized or is disabled, nothing is toggled and control falls
      // through to the debug message at the end.
      if (ComponentIdentity.getTransactionMonitor().getAgentContext().isInitializedAndAgentEnabled())
      {
         try
         {
            // before we allow any snapshot enablement, ensure Controller is compatible
            checkControllerVersion();

            // Leaving the block with break toggle keeps collection as it is. If enabling is asked
            // for and collection is already on, nothing changes. If collection was just switched
            // on and deferred is false, it stays on. If deferred is true, control falls through to
            // the next check, which calls applyHotspotState(false); that switches collection back
            // off unless forceHotspot keeps it on.
            toggle:
            {
               if (SnapshotService3.instrumentationEnabled || hotspotRequested || forceHotspot)
               {
                  if (hotspotEnabled) break toggle;
                  applyHotspotState(true);
                  ComponentIdentity.getTransactionMonitor().refresh();
                  if (!deferred) break toggle;
               }
               // Reached when no source asks for collection, or after the deferred fall-through;
               // it acts only if collection is currently on.
               if (hotspotEnabled)
               {
                  applyHotspotState(false);
                  ComponentIdentity.getTransactionMonitor().refresh();
                  logger.info(HotspotSnapshotController.messages[7]);
               }
            }

            // One-time setup guarded by initialized; it runs only after the version check has
            // passed, so a failing check leaves setup for a later call.
            if (!initialized)
            {
               BootHotspotData.setThreadCPUGetter(new CpuTimeGetter());
               logSettings();
               SnapshotService3.addObserver(new ConfigChangeObserver());
               initialized = true;
            }
            // Returning here means the trailing debug message is logged only on the disabled-agent
            // path, or after a ConfigException when deferred is set.
            return;
         }
         catch (ConfigException ce)
         {
            // Don't allow init of the Hotspot Snapshot subsystem
            logger.debug(HotspotSnapshotController.messages[6]);
            if (!deferred) return;
         }
      }

      if (logger.isDebugEnabled())
      {
         logger.debug(HotspotSnapshotController.messages[8]);
      }
   }

   /**
    * Throws ConfigException unless checking is disabled by property or the controller reports a
    * version compatible with 3.3.4. Before throwing, it forces collection off both in the static
    * flag and in BootHotspotData.
    */
   private static void checkControllerVersion() throws ConfigException
   {
      Version controllerVersion = ComponentIdentity.getTransactionMonitor().getAgentContext().getControllerVersion();
      if (!versionCheckDisabled && !controllerVersion.isCompatibleWith(minControllerVersion))
      {
         hotspotEnabled = false;
         BootHotspotData.setHotspotEnabled(hotspotEnabled);
         String badVersionMessage = messages[1] + minControllerVersion + messages[2] + controllerVersion + "";
         throw new ConfigException(badVersionMessage);
      }
   }

   /**
    * forceHotspot overrides a false argument. The flag, BootHotspotData and the log change only
    * when the value differs from the current one. The finally block always syncs the snapshot
    * manager, even if one of those steps throws: it starts the manager when collection is enabled
    * and stops it straight away if deferredSnapshot is set, and it stops the manager otherwise.
    */
   public static void applyHotspotState(boolean hsEnabled) throws ConfigException
   {
      hsEnabled = hsEnabled || forceHotspot;
      try
      {
         if (hotspotEnabled != hsEnabled)
         {
            hotspotEnabled = hsEnabled;
            BootHotspotData.setHotspotEnabled(hotspotEnabled);
            logger.info(messages[3] + (hotspotEnabled ? messages[4] + SnapshotService3.pollInterval + "" : messages[5]));
         }
      }
      finally
      {
         SnapshotManager2 snapshotManager = ComponentIdentity.getTransactionMonitor().getSnapshotContext().getSnapshotManager();
         if (hotspotEnabled)
         {
            snapshotManager.start();
            if (deferredSnapshot) snapshotManager.stop();
         }
         else
         {
            snapshotManager.stop();
         }
      }
   }

   /**
    * Reruns initSnapshotAgent only when the request changes, or on every call while forceHotspot
    * is set; otherwise a repeated identical request is ignored.
    */
   public static void requestHotspot(boolean hsRequested)
   {
      if (hsRequested != hotspotRequested || forceHotspot)
      {
         hotspotRequested = hsRequested;
         initSnapshotAgent();
      }
   }

   /**
    * True when collection is forced or requested; it does not consult hotspotEnabled or the
    * instrumentation flag.
    */
   public static boolean isTrackingAll()
   {
      return forceHotspot || hotspotRequested;
   }

   public static boolean isCollectingCpu()
   {
      return SnapshotService3.isDebugEnabled();
   }

   public static boolean isDeepCollection()
   {
      return SnapshotService3.isExitCallsEnabled();
   }

   /**
    * The cpuAlwaysEnabled property makes this true whatever SnapshotService3 reports.
    */
   public static boolean isCpuSnapshotActive()
   {
      return SnapshotService3.isCpuProfiling() || cpuAlwaysEnabled;
   }

   /**
    * Copies the max depth and the global CPU setting from SnapshotService3 into BootHotspotData,
    * then logs the depth, the CPU snapshot state and the global CPU state. It is called on the
    * first successful init and on each ConfigChangeObserver notification.
    */
   static void logSettings()
   {
      int depth = SnapshotService3.getMaxDepth();
      BootHotspotData.setMaxDepth(SnapshotService3.getMaxDepth());
      BootHotspotData.setGlobalCollectCPU(SnapshotService3.isGlobalCpuCollection());
      logger.info(messages[0] + Integer.toString(depth));
      logger.info(isCpuSnapshotActive() ? HotspotSnapshotController.agentActiveLabel : HotspotSnapshotController.agentInactiveLabel);
      logger.info(SnapshotService3.isGlobalCpuCollection() ? HotspotSnapshotController.cpuOnLabel : HotspotSnapshotController.cpuOffLabel);
   }

   static Logger getLogger()
   {
      return logger;
   }

   /**
    * These labels are assigned during class initialization, like the other static fields, before
    * any caller can reach logSettings.
    */
   private static final String agentActiveLabel = decode(mask(""));
   private static final String agentInactiveLabel = decode(mask(""));
   private static final String cpuOnLabel = decode(mask(""));
   private static final String cpuOffLabel = decode(mask(""));

   // first step of string decoding
   private static char[] mask(String value)
   {
      char[] chars = value.toCharArray();
      // Only single-character inputs get this extra XOR; longer strings pass to decode unchanged.
      if (chars.length == 1)
      {
         chars[0] ^= 0xc;
      }
      return chars;
   }

   // second step of string decoding: cyclic xor over the characters
   private static String decode(char[] chars)
   {
      for (int index = 0; index < chars.length; index++)
      {
         int key;
         // The key sequence repeats every five characters.
         switch (index % 5)
         {
            case 0:
               key = 51;
               break;
            case 1:
               key = 108;
               break;
            case 2:
               key = 108;
               break;
            case 3:
               key = 35;
               break;
            default:
               key = 12;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      // Interned, so equal results share one String instance.
      return new String(chars).intern();
   }
}
