/*
 * Intercepts an instrumented method's exit and hands an incoming correlation string to
 * ExitCallCorrelator. onMethodBegin does nothing. onMethodEnd acts only when two things hold: the
 * invoked object's class loader is detected as MODE_SECONDARY_CLASS, and MessagingInterceptorRule
 * reports correlation enabled. It then reads a string from the first parameter by reflection. If
 * that string contains either marker, the code drops the last entry of a list reached through two
 * fields of the invoked object and stores the string as the thread's incoming correlation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorBase;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class AkkaRemoteActorCorrelationInterceptor extends InterceptorBase {
   private static final int INTERCEPTOR_ID;
   private static final String NAME;
   private static final String DESCRIPTION;
   private static Logger logger;
   /**
    * Values are used by position: indexes 0 and 1 are the markers, 3, 8 and 9 are reflected member
    * names, and the others are log text.
    */
   private static final String[] STRINGS;

   static {
      String[] strings = new String[10];
      DESCRIPTION = decode(toChars(""));
      NAME = decode(toChars(""));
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
      STRINGS = strings;
      // The id is an enum ordinal, so reordering that enum's constants changes the id this
      // interceptor reports.
      INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.Akka220RemoteActorIncomingCorrelationInterceptor.ordinal();
      logger = Logger.getLogger(decode(toChars("")));
   }

   @Override
   public Object onMethodBegin(Object instrumentedObject, String class_name, String method_name, Object[] params, int operationId) {
      return null;
   }

   @Override
   public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int operationId) {
      // detectMode caches its answer per thread, so only the first call on a thread loads classes.
      // The body needs a non-null invokedObject and at least one element in params.
      if(ExitCallCorrelator.detectMode(invokedObject.getClass().getClassLoader()) == ExitCallCorrelator.MODE_SECONDARY_CLASS && MessagingInterceptorRule.isCorrelationEnabled()) {
         logger.debug(STRINGS[2]);
         this.consumeIncomingCorrelation(invokedObject, params[0]);
      }

   }

   /**
    * Reads the correlation from the message with a no-arg call, then checks it with
    * containsMarker. Only a marked correlation removes a list entry and is published to
    * ExitCallCorrelator.
    */
   protected boolean consumeIncomingCorrelation(Object target, Object message) {
      boolean handled = false;

      try {
         String correlation = (String)ReflectionHelper.invokeNoArg(message, STRINGS[9]);
         if(this.containsMarker(correlation)) {
            // The list is the STRINGS[8] field of the object held in target's STRINGS[3] field.
            // Removing index size()-1 on an empty list throws IndexOutOfBoundsException, which the
            // ReflectionException2 handler below does not catch.
            List entries = (List)ReflectionHelper.getFieldValue(ReflectionHelper.getFieldValue(target, STRINGS[3]), STRINGS[8]);
            entries.remove(entries.size() - 1);
            if(logger.isDebugEnabled()) {
               logger.debug(STRINGS[6] + correlation);
            }

            if(correlation != null) {
               ExitCallCorrelator.setIncomingCorrelation(correlation);
            }

            // With flowControl at 0, a marked correlation returns here and skips the trailing
            // debug line. Any other value falls through to it.
            if(ExitCallCorrelator.flowControl == 0) {
               return handled;
            }
         }

         if(logger.isDebugEnabled()) {
            logger.debug(STRINGS[7] + correlation);
         }
      } catch (ReflectionException2 failure) {
         // Silent reflection failures are swallowed without logging; others log a short error plus
         // the full stack at debug level.
         if(!failure.isSilent()) {
            logger.error(STRINGS[5] + failure);
            logger.debug(STRINGS[4], failure);
         }
      }

      return handled;
   }

   private boolean containsMarker(String text) {
      // A null text gives false, and either marker alone is enough to give true.
      return text == null?false:text.contains(STRINGS[1]) || text.contains(STRINGS[0]);
   }

   @Override
   public int getInterceptorId() {
      return INTERCEPTOR_ID;
   }

   @Override
   public String getName() {
      return NAME;
   }

   @Override
   public String getDescription() {
      return DESCRIPTION;
   }

   @Override
   public boolean shouldPassParamsToOnMethodBegin() {
      // onMethodEnd reads params[0], so parameters must be delivered to the hooks.
      return true;
   }

   @Override
   public boolean shouldCallOnMethodEnd() {
      return true;
   }

   // First step of decoding the obfuscated string constants.
   private static char[] toChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length == 1) {
         // A one-character input is XORed twice at index 0: first with 0x5b here, then with 26 in
         // decode.
         chars[0] ^= 0x5b;
      }
      return chars;
   }

   // Second step: XOR with a repeating five-value key.
   private static String decode(char[] chars) {
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 26;
               break;
            case 1:
               key = 85;
               break;
            case 2:
               key = 37;
               break;
            case 3:
               key = 107;
               break;
            default:
               key = 91;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      // Interning returns the canonical String instance for equal text.
      return new String(chars).intern();
   }
}
