/*
 * Holds correlation strings for outgoing calls in a shared map keyed by arbitrary target objects,
 * plus two per-thread slots. One slot holds the "taken" correlation and the other the "incoming"
 * one. storeCorrelation fills the shared map, either from a string built by buildCorrelation out
 * of a TransactionContext or from a string given directly. takeCorrelation moves a target's entry
 * into the thread's taken slot, and popTakenCorrelation reads and clears that slot.
 * setIncomingCorrelation and popIncomingCorrelation do the same for the incoming slot. detectMode
 * separately caches, per thread, which of two classes a class loader can load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationStringBuilder;
import com.fenvetra.ee.agent.util.BoundedReferenceMap;
import com.fenvetra.ee.util.collections.BoundedMap;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundPolicy;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExitCallCorrelator {
   /**
    * 0 means not yet detected on this thread, and 100 means neither class could be loaded or
    * loading failed.
    */
   static final int MODE_UNDETERMINED = 0;
   static final int MODE_PRIMARY_CLASS = 1;
   static final int MODE_SECONDARY_CLASS = 2;
   static final int MODE_NONE = 100;
   private static final String PRIMARY_CLASS_NAME;
   private static final String SECONDARY_CLASS_NAME;
   static final Set<String> KNOWN_NAMES;
   static final Set<String> EXTRA_NAMES;
   /**
    * Keys are held weakly and compared by identity, so equal but distinct targets never share an
    * entry. An entry can vanish once its target is otherwise unreachable. Values are held
    * strongly, and the map is bounded through the 2000 argument and BoundPolicy.DEFAULT.
    */
   private static BoundedMap<Object, String> correlations;
   /**
    * detectMode unboxes mode.get() directly, so ModeHolder must give each thread a non-null
    * starting value.
    */
   private static final ThreadLocal<Integer> mode;
   /**
    * Two distinct plain objects serve as slot keys in the per-thread map, so the taken and
    * incoming slots can never collide with each other.
    */
   static final Object TAKEN_CORRELATION_KEY;
   static final Object INCOMING_CORRELATION_KEY;
   /**
    * Every accessor calls get() on the result without a null check, so CorrelationMapHolder must
    * supply a map per thread.
    */
   private static final ThreadLocal<Map<Object, String>> threadCorrelations;
   private static Logger logger;
   /**
    * When 0, buildCorrelation stops at the first missing piece even with debug logging on, and the
    * interceptor returns early after publishing.
    */
   public static int flowControl;
   public static int debugMode;
   private static final String[] STRINGS;

   static {
      String[] strings = new String[15];
      SECONDARY_CLASS_NAME = decode(toChars(""));
      PRIMARY_CLASS_NAME = decode(toChars(""));
      strings[0] = decode(toChars(""));
      strings[1] = decode(toChars(""));
      strings[2] = decode(toChars(""));
      strings[3] = decode(toChars(""));
      strings[4] = decode(toChars(""));
      strings[5] = decode(toChars(""));
      strings[6] = decode(toChars(""));
      strings[7] = decode(toChars(""));
      strings[8] = decode(toChars(""));
      strings[9] = decode(toChars(""));
      strings[10] = decode(toChars(""));
      strings[11] = decode(toChars(""));
      strings[12] = decode(toChars(""));
      strings[13] = decode(toChars(""));
      strings[14] = decode(toChars(""));
      STRINGS = strings;
      KNOWN_NAMES = new HashSet<>();
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      KNOWN_NAMES.add(decode(toChars("")));
      EXTRA_NAMES = new HashSet<>();
      EXTRA_NAMES.add(decode(toChars("")));
      EXTRA_NAMES.add(decode(toChars("")));
      correlations = new BoundedReferenceMap<>(16, 0.75F, 16, ConcurrentReferenceHashMap.ReferenceType.WEAK,
         ConcurrentReferenceHashMap.ReferenceType.STRONG, null,
         EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS), 2000, BoundPolicy.DEFAULT,
         STRINGS[13], STRINGS[14]);
      mode = new ModeHolder();
      TAKEN_CORRELATION_KEY = new Object();
      INCOMING_CORRELATION_KEY = new Object();
      threadCorrelations = new CorrelationMapHolder();
      logger = Logger.getLogger(decode(toChars("")));
   }

   // Determines once per thread which of the two marker classes the given loader can see.
   static int detectMode(ClassLoader classLoader) {
      int detected = mode.get().intValue();
      if (detected == MODE_UNDETERMINED) {
         try {
            Class.forName(PRIMARY_CLASS_NAME, true, classLoader);
            mode.set(Integer.valueOf(detected = MODE_PRIMARY_CLASS));
            logger.debug(STRINGS[11]);
         } catch (ClassNotFoundException primaryMissing) {
            try {
               Class.forName(SECONDARY_CLASS_NAME, true, classLoader);
               mode.set(Integer.valueOf(detected = MODE_SECONDARY_CLASS));
               logger.debug(STRINGS[9]);
            } catch (ClassNotFoundException secondaryMissing) {
               mode.set(Integer.valueOf(detected = MODE_NONE));
               logger.debug(STRINGS[12]);
            } catch (Exception secondaryFailure) {
               detected = MODE_NONE;
               mode.set(Integer.valueOf(detected));
               logger.error(STRINGS[10] + secondaryFailure);
               logger.debug(secondaryFailure);
            }
         } catch (Exception primaryFailure) {
            detected = MODE_NONE;
            mode.set(Integer.valueOf(detected));
            logger.error(STRINGS[10] + primaryFailure);
            logger.debug(primaryFailure);
         }
      }

      return detected;
   }

   static void storeCorrelation(Object target, TransactionContext context) {
      String correlation;
      // A null result stores nothing and leaves any earlier entry for the target in place.
      if((correlation = buildCorrelation(context)) != null) {
         correlations.put(target, correlation);
      }

   }

   static void storeCorrelation(Object target, String correlation) {
      // A null correlation is ignored instead of clearing the target's entry.
      if(correlation != null) {
         correlations.put(target, correlation);
      }

   }

   static void takeCorrelation(Object target) {
      // This both removes the target's entry and overwrites the thread's taken slot. When the
      // target has no entry, the value put is the null that remove returns.
      threadCorrelations.get().put(TAKEN_CORRELATION_KEY, correlations.remove(target));
   }

   static String getCorrelation(Object target) {
      return correlations.get(target);
   }

   static String popTakenCorrelation() {
      // Reads and clears, so a second call without another takeCorrelation returns null.
      return threadCorrelations.get().remove(TAKEN_CORRELATION_KEY);
   }

   static void setIncomingCorrelation(String correlation) {
      threadCorrelations.get().put(INCOMING_CORRELATION_KEY, correlation);
   }

   static String popIncomingCorrelation() {
      return threadCorrelations.get().remove(INCOMING_CORRELATION_KEY);
   }

   static String buildCorrelation(TransactionContext context) {
      // flowControl is read once so every check in this call sees the same value even if the field
      // changes concurrently.
      int flow = flowControl;
      String correlation = null;
      boolean debugEnabled = logger.isDebugEnabled();
      // Each check follows the same pattern: with debug logging off, a missing piece returns null
      // at once. With it on, the piece is logged, and the early return happens only when flow is
      // 0. The chain runs context, config, correlation flag, exit call info, then correlation key.
      if(context == null) {
         if(!debugEnabled) {
            return correlation;
         }
         logger.debug(STRINGS[5]);
         if(flow == 0) {
            return correlation;
         }
      }

      TransactionConfig config = context.getTransactionConfig();
      if(config == null) {
         if(!debugEnabled) {
            return correlation;
         }
         logger.debug(STRINGS[4]);
         if(flow == 0) {
            return correlation;
         }
      }

      if(!config.isCorrelationEnabled()) {
         if(!debugEnabled) {
            return correlation;
         }
         logger.debug(STRINGS[8] + config.getId() + STRINGS[1] + config.getName());
         if(flow == 0) {
            return correlation;
         }
      }

      ExitCallInfo exitCall = context.getExitCallInfo();
      if(exitCall == null) {
         if(!debugEnabled) {
            return correlation;
         }
         logger.debug(STRINGS[0] + context);
         if(flow == 0) {
            return correlation;
         }
      }

      String correlationKey = exitCall.getCorrelationKey();
      if(correlationKey == null) {
         if(!debugEnabled) {
            return correlation;
         }
         logger.debug(STRINGS[7] + context + STRINGS[3] + exitCall);
         if(flow == 0) {
            return correlation;
         }
      }

      // This branch only logs; the string is built whether or not debug is enabled.
      if(debugEnabled) {
         logger.debug(STRINGS[6] + exitCall + STRINGS[2] + correlationKey);
      }

      // Reaching here means every check passed or was stepped over, and the builder receives both
      // the context and its exit call info.
      correlation = CorrelationStringBuilder.build(context, exitCall);
      return correlation;
   }

   // First step of decoding the obfuscated string constants.
   private static char[] toChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length == 1) {
         // A one-character input is XORed with 0x7d here, then again with 123 at index 0 in
         // decode.
         chars[0] ^= 0x7d;
      }
      return chars;
   }

   // Second step: XOR with a repeating five-value key.
   private static String decode(char[] chars) {
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 123;
               break;
            case 1:
               key = 25;
               break;
            case 2:
               key = 112;
               break;
            case 3:
               key = 16;
               break;
            default:
               key = 125;
               break;
         }
         // Index 7 uses key 112 because 7 % 5 is 2; the five-key cycle restarts every five
         // characters.
         chars[index] = (char) (chars[index] ^ key);
      }
      // Interning makes equal decoded texts share one String instance.
      return new String(chars).intern();
   }
}
