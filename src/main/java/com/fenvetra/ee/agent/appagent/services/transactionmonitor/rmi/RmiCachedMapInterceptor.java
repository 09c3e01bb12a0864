/*
 * Writes a correlation header into a Map held by the intercepted call's first argument, so the
 * header travels with the outgoing remote call. startSnapshot does the work. onMethodBegin calls
 * it with a null context when the cache is enabled, and otherwise leaves the call to the base
 * class. Classes whose reflective access fails go into a shared identity-keyed cache and are
 * skipped on later calls. Exit-call creation and snapshot-call recording throw, and metrics
 * collection and exit-call resolution are turned off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores correlation data in a Map reached through the first argument, creating and setting
 * that Map when it is missing. Classes that fail the reflective access are remembered and skipped.
 */
public class RmiCachedMapInterceptor extends AbstractExitPointInterceptor {
   static Logger logger = Logger.getLogger( xorDecrypt( toXorChars( "" ) ) );

   /**
    * Returned by getName and also used as the marker value stored in skippedClasses.
    */
   private static final String interceptorName = xorDecrypt(toXorChars(""));
   private static final String interceptorDescription = xorDecrypt(toXorChars(""));
   /**
    * Messages and member names are picked by index: 2 is the Map getter, 6 the setter, 5 the Map
    * key, and 8 the unsupported-operation message.
    */
   private static final String[] strings = {
           xorDecrypt(toXorChars("")),
           xorDecrypt(toXorChars("")),
           xorDecrypt(toXorChars("")),
           xorDecrypt(toXorChars("")),
           xorDecrypt(toXorChars("")),
           xorDecrypt(toXorChars("")),
           xorDecrypt(toXorChars("")),
           xorDecrypt(toXorChars("")),
           xorDecrypt(toXorChars(""))
   };

   /**
    * When the cache is enabled the correlation data is written right away; the regular
    * handling only follows when the nesting depth is not zero.
    */
   @Override
   public void onMethodBegin(MethodExecutionEnvironment methodExecutionEnvironment) {
      // With the cache enabled, startSnapshot gets a null context, so the stored value is
      // CorrelationHeaderBuilder.emptyHeader().
      if (TransactionMonitorService.getTransactionMonitor().isCacheEnabled()) {
         startSnapshot(methodExecutionEnvironment, null);
         // At depth zero the base class is skipped entirely; at any other depth the header is
         // written here and the base handling also runs.
         if (JBossRemotingServerCorrelationInterceptor.nestingDepth == 0) {
            return;
         }
      }
      super.onMethodBegin(methodExecutionEnvironment);
   }

   protected boolean isCollectingMetrics() {
      return false;
   }

   /**
    * Exit calls are not resolved, in line with createExitCall below throwing.
    */
   @Override
   protected boolean shouldResolveExitCall() {
      return false;
   }

   @Override
   protected ExitCall createExitCall(MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext transactionContext) {
      throw new UnsupportedOperationException( strings[8] );
   }

   @Override
   protected boolean isSnapshotCapable() {
      return true;
   }

   /**
    * Keys are compared by identity, so two classes with the same name from different class loaders
    * are tracked separately. Only the presence of a key matters, not its value.
    */
   private static final Map<Class, Object> skippedClasses = new Cache<Class, Object>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

   @Override
   protected void startSnapshot(MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext2 transactionContext2) {
      // Requires at least one argument and a non-null first argument; both are read before the try
      // block.
      Object parameter = methodExecutionEnvironment.getParamValues()[0];
      Class<?> clazz = parameter.getClass();
      // A class that failed once returns here at once, without any further reflective calls.
      if (skippedClasses.containsKey(clazz))
         return;
      try {
         // The unchecked cast trusts the no-arg getter to return a Map<Object, Object>.
         Map<Object, Object> contextMap = (Map<Object, Object>) ReflectionHelper.invokeNoArgMethod(parameter, strings[2]);
         if (contextMap == null) {
            // create the Map and set it on the argument
            contextMap = new HashMap<Object, Object>();
            // The new HashMap is installed through the setter, which looks the method up by Map
            // parameter types, so the put below lands in the argument's own Map.
            ReflectionHelper.invokeMethodChecked(parameter, strings[6], ReflectUtil.mapParameterTypes, new Object[]{contextMap});
         }
         String correlationData;
         // A null context, which is the onMethodBegin path, yields the empty header instead of one
         // built from the call context.
         if( transactionContext2 != null ) {
            correlationData = CorrelationHeaderBuilder.createHeaderFromContext(transactionContext2, transactionContext2.getCallContext());
         } else
            correlationData = CorrelationHeaderBuilder.emptyHeader();

         // store the correlation data in the Map
         contextMap.put(strings[5], correlationData);

         if (logger.isDebugEnabled())
            logger.debug(strings[1] + correlationData + "");
      } catch (ReflectionException2 e) {
         // Marks the class so every later call on it stops at the containsKey check.
         skippedClasses.put(clazz, interceptorName);
         // Silent failures skip the info message, but debug logging still records the stack trace.
         if (!e.isSilent())
            logger.info(strings[3] + clazz.getName() + strings[0] + clazz.getName() + strings[7] + e);
         if (logger.isDebugEnabled())
            logger.debug(strings[3] + clazz.getName(), e);
      } catch (Exception e) {
         // Other failures are only logged and the class is not marked, so the next call tries
         // again.
         logger.error(strings[4] + methodExecutionEnvironment, e);
      }

   }

   @Override
   protected void recordSnapshotCall(MethodExecutionEnvironment methodExecutionEnvironment, SnapshotExitCall snapshotExitCall) {
      throw new UnsupportedOperationException(strings[8]);
   }

   @Override
   protected TransactionExitPointType getExitPointType() {
      return TransactionExitPointType.RMI;
   }

   public String getName() {
      return interceptorName;
   }

   public String getDescription() {
      return interceptorDescription;
   }

      // string decoding helpers
   private static char[] toXorChars(String string) {
       // Copies the characters. Input of exactly one character also has that character XORed with
       // 122 before xorDecrypt runs; for example 'A' (65) becomes 59 here, then 59 ^ 110 = 85 at
       // index 0.
       int xorConstant;
       char[] toXorChars = string.toCharArray();
       if (toXorChars.length == 1) {
           // strings shorter than two characters get an extra XOR on the first character
           xorConstant = 122;
           toXorChars[0] ^= xorConstant;
       }
       return toXorChars;
   }

   /**
    * XORs each character in place with a key picked by index mod 5, cycling 110, 22, 49, 124, 122;
    * for example index 7 gives 7 % 5 = 2, so key 49. Interning makes equal results share one
    * String instance.
    */
   private static String xorDecrypt(char[] string) {
       int n;
       int length = string.length;
       for (n = 0; length > n; ++n) {
           char c = string[n];
           int n2 = 0;
           switch (n % 5) {
               case 0: {
                   n2 = 110;
                   break;
               }
               case 1: {
                   n2 = 22;
                   break;
               }
               case 2: {
                   n2 = 49;
                   break;
               }
               case 3: {
                   n2 = 124;
                   break;
               }
               default: {
                   n2 = 122;
               }
           }
           string[n] = (char) (c ^ n2);
       }
       String s = new String(string).intern();
       return s;
   }
}
