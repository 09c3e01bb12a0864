/*
 * Decides whether exit calls get a snapshot during a startup window. From construction, or from
 * the last setEnabled call, checkSnapshot requests a startup snapshot until
 * SnapshotConfig2.failureCount milliseconds have passed. After that it turns itself off and
 * returns the default settings. A service property listener can switch the policy on or off at
 * runtime.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SnapshotPolicyService implements SnapshotPolicyHandler, ServicePropertyListener {
   /**
    * Static initialization runs before instance fields, so the string table is already filled when
    * this logger is created.
    */
   Logger logger = Logger.getLogger(obfuscatedStrings[3]);
   private boolean enabled;
   private long startTime;
   private static final String[] obfuscatedStrings;

   // Each value is XOR-decoded with a repeating five-value key.
   static {
      // All five entries use the same key loop; entries 0 to 2 serve the property check and its
      // log, 3 names the logger and 4 starts the constructor log.
      String[] strings = new String[5];

      char[] chars = "".toCharArray();
      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 52;
            break;
         case 1:
            key = 35;
            break;
         case 2:
            key = 67;
            break;
         case 3:
            key = 71;
            break;
         default:
            key = 115;
            break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      strings[0] = (new String(chars)).intern();

      chars = "".toCharArray();
      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 52;
            break;
         case 1:
            key = 35;
            break;
         case 2:
            key = 67;
            break;
         case 3:
            key = 71;
            break;
         default:
            key = 115;
            break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      strings[1] = (new String(chars)).intern();

      chars = "".toCharArray();
      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 52;
            break;
         case 1:
            key = 35;
            break;
         case 2:
            key = 67;
            break;
         case 3:
            key = 71;
            break;
         default:
            key = 115;
            break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      strings[2] = (new String(chars)).intern();

      chars = ""
         .toCharArray();
      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 52;
            break;
         case 1:
            key = 35;
            break;
         case 2:
            key = 67;
            break;
         case 3:
            key = 71;
            break;
         default:
            key = 115;
            break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      strings[3] = (new String(chars)).intern();

      chars = "".toCharArray();
      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 52;
            break;
         case 1:
            key = 35;
            break;
         case 2:
            key = 67;
            break;
         case 3:
            key = 71;
            break;
         default:
            key = 115;
            break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      strings[4] = (new String(chars)).intern();

      obfuscatedStrings = strings;
   }

   /**
    * Enabled when the global hotspot flag is on or the caller forces it; the window is timed from
    * this moment.
    */
   public SnapshotPolicyService(boolean forceEnable) {
      this.startTime = TimeUtil.currentTimeMillis();
      this.enabled = HotspotSnapshotController.hotspotEnabled || forceEnable;
      this.logger.info(obfuscatedStrings[4] + this.enabled + "");
   }

   public SnapshotPolicy getPolicy() {
      return SnapshotPolicy.APPLICATION_STARTUP;
   }

   public void applyConfigurations(BTConfigurations configurations) {
   }

   /**
    * Example: with failureCount 60000 and startTime 1000, a call at 31000 returns a startup
    * snapshot, while a call at 61000 finds 60000 elapsed, disables the policy and returns
    * defaults, as do all later calls until it is enabled again.
    */
   public SnapshotSettings checkSnapshot(ExitCallContext cxt, long correlationId) {
      if (this.enabled) {
         long elapsed = TimeUtil.currentTimeMillis() - this.startTime;
         if (elapsed < SnapshotConfig2.failureCount) {
            return new SnapshotSettings(true, SnapshotReason.forStartup());
         }

         // Once cleared here, the flag stays off until setEnabled or a property change sets it
         // again.
         this.enabled = false;
      }

      return SnapshotSettings.defaults;
   }

   /**
    * Only the property matching entry 0 changes the flag, with the current value passed as the
    * fallback. startTime is not reset, so enabling after the window has passed is cleared again by
    * the next checkSnapshot. Every change is logged, whatever its name.
    */
   public void servicePropertyChanged(String source, String propertyName, String value) {
      if (propertyName.equals(obfuscatedStrings[0])) {
         this.enabled = StringUtils.getBoolean(value, this.enabled);
      }

      this.logger.info(obfuscatedStrings[1] + propertyName + obfuscatedStrings[2] + value + "");
   }

   /**
    * Restarts the window, so enabling here grants a full window counted from now.
    */
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
      this.startTime = TimeUtil.currentTimeMillis();
   }
}
