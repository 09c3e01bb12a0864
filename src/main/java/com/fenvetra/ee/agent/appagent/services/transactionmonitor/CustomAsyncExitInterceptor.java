/*
 * Records an asynchronous custom exit when an instance method of exactly the intercepted class is
 * entered under an active transaction. It starts an exit call on the transaction context and
 * builds a correlation header flagged as CUSTOM_ASYNC. It then stores an AsyncExitInfo in the
 * transaction monitor, keyed by the invoked object, so a later step can pick up the header and
 * transaction for that object. If the transaction is snapshotting or exit calls are enabled for
 * its business transaction, it also records the call, either as a SnapshotExitCall in the snapshot
 * or as an ExitCallContext on the transaction context. All work happens at method begin, because
 * onMethodEnd does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomAsyncExitInterceptor extends AbstractBciInterceptor {
   /**
    * Created in the static block after strings is filled, from a name produced by the same
    * decoding helper.
    */
   private static final Logger log;

   public static final String name;
   public static final String description;

   /**
    * Taken from the ordinal of a FastInterceptorClassRegistry.Id constant, so it follows that
    * enum's declaration order.
    */
   private static final int interceptorId;
   /**
    * Eight values used as log message parts and as the fixed detail and exit-point texts of
    * recorded calls.
    */
   private static final String[] strings;

   static {
      // Every string constant is produced at class load by passing its text through toEncodedChars
      // and then decodeString.
      String[] values = new String[8];
      name = decodeString(toEncodedChars(""));
      description = decodeString(toEncodedChars(""));
      values[0] = decodeString(toEncodedChars(""));
      values[1] = decodeString(toEncodedChars(""));
      values[2] = decodeString(toEncodedChars(""));
      values[3] = decodeString(toEncodedChars(""));
      values[4] = decodeString(toEncodedChars(""));
      values[5] = decodeString(toEncodedChars(""));
      values[6] = decodeString(toEncodedChars(""));
      values[7] = decodeString(toEncodedChars(""));
      strings = values;
      log = Logger.getLogger(decodeString(toEncodedChars("")));
      interceptorId = FastInterceptorClassRegistry.Id.ForkingThreadInstanceTrackerInterceptor.ordinal();
   }

   @Override
   public Object onMethodBegin(Object invokedObject, String invokedClass,String invokedMethod, Object[] invokedParams,int level)
   {      
      //  skip running it for static methods
      if(invokedObject==null)
         return null;
      // Calls whose runtime class is a subclass of invokedClass are skipped, so only instances of
      // exactly the instrumented class are tracked.
      if(!invokedObject.getClass().getName().equals(invokedClass))
         return null;

      // Without a current transaction context nothing is recorded and the method returns null.
      TransactionContext tc = TransactionMonitorService.getTransactionMonitor().getCurrentTransactionContext();
      if (log.isDebugEnabled()) {
         log.debug(strings[2]+invokedClass+""+invokedMethod+strings[4]+tc+strings[3]+invokedClass);
      }
      if (tc != null) {
         // An exit call already open on this context is left in place, and this call records
         // nothing.
         if (tc.getExitCallContext() != null) {
            if (log.isDebugEnabled()) {
                log.info(strings[1] + tc.getExitCallContext());
            }
            return null;
         }
         tc.startExitCall();
         
         // The header is built right after startExitCall, using the context's current sequence
         // counter and the agent's component id.
         String correlationHeader =CorrelationHeaderBuilder.createHeaderWithFlags(tc, TransactionExitPointType.CUSTOM_ASYNC, TransactionMonitorService.getTransactionMonitor().getAgentIdentity().getComponentIDString(), 
               tc.getSequenceCounter(), true, false);
         
         // The AsyncExitInfo carries the linked transaction when there is one, and otherwise the
         // business transaction. Its snapshot exit call stays null until it is set at the end of
         // this method.
         AsyncExitInfo dspi = new AsyncExitInfo(correlationHeader, 
               (tc.getLinkedTransaction()!=null?tc.getLinkedTransaction():tc.getBusinessTransaction()), 
               null);
         // putAsyncExitInfo hands back any earlier entry for the same invoked object. The new
         // entry then takes over that entry's header and transaction, so the object keeps its
         // first correlation.
         AsyncExitInfo originaldspi = TransactionMonitorService.getTransactionMonitor().putAsyncExitInfo(invokedObject, dspi);
         if(originaldspi!=null){ 
            dspi.setCorrelationHeader(originaldspi.getCorrelationHeader());
            dspi.setTransaction(originaldspi.getTransaction());
            if (ControlFlags.mode == 0) {
               return null;
            }
         }
         
         SnapshotExitCall detail = null;
         // A detail is built only when the transaction is snapshotting or the exit-call policy is
         // enabled for its business transaction. Otherwise null is stored.
         if (tc.isSnapshotting() || !TransactionMonitorService.getTransactionMonitor().getTransactionRegistry().getExitCallPolicy().isDisabled(tc.getBusinessTransaction().getId())) {
            // Uses the exit call type of the first match rule configured for this method level, so
            // that config must have at least one rule.
            ExitCallType rule = (ExitCallType)TransactionMonitorService.getTransactionMonitor().getInterceptorConfig().getRuleRegistry().getMethodConfig(level).getMatchRules()[0].getExitCallType();
            String displayName = TransactionMonitorConfigurer2.buildDisplayName(invokedObject, invokedClass, invokedMethod, invokedParams,rule, true);
            // The correlation is the sequence prefix followed by the counter. For example, prefix
            // "2." and counter 5 give "2.5", and with no prefix the result is just "5".
            detail= createSnapshotExitCall(tc, displayName,tc.getSequencePrefix()!=null? tc.getSequencePrefix()+""+tc.getSequenceCounter():String.valueOf(tc.getSequenceCounter()));
         }
         
         // This is null whenever createSnapshotExitCall did not record a snapshot call.
         dspi.setSnapshotExitCall(detail);
      }
      return null; 
   }
   
   /**
    * Returns a call only when snapshotting and under the limit. In every other case it returns
    * null, after possibly adding an ExitCallContext to tc.
    */
   private SnapshotExitCall createSnapshotExitCall(TransactionContext tc, String displayName,String correlation)
   {
      if (tc.isSnapshotting()) {
         // below the limit the call is recorded in the snapshot
         if (tc.getExitCallCount() < SnapshotConfig2.retryLimit) {
            SnapshotExitCall call = buildSnapshotExitCall(displayName,correlation);
            tc.getSnapshot().markExitCall();

            // When the registry's snapshot mode is 0, the call is also stored as the snapshot's
            // first exit call before it is appended.
            if (TransactionMonitorService.getTransactionMonitor().getTransactionRegistry().getSnapshotMode() == 0) {
               tc.getSnapshot().setFirstExitCall(call);
            }
            tc.getSnapshot().getExitCalls().add(call);
            return call;

         } else if (!tc.isLimitWarningLogged()) {
            // The limit warning is logged once per transaction context, because the flag set below
            // suppresses it afterwards.
            log.warn(strings[7] + SnapshotConfig2.retryLimit + strings[6]);
            tc.setLimitWarningLogged(true);
            if (ControlFlags.mode == 0) {
               return null;
            }
         } else {
            // Later over-limit calls record nothing at all.
            return null;
         }
      }
      // Reached when not snapshotting, or after the limit warning when ControlFlags.mode is not 0.
      if (!TransactionMonitorService.getTransactionMonitor().getTransactionRegistry().getExitCallPolicy().isDisabled(tc.getBusinessTransaction().getId())) {
         ExitCallContext callContext = createExitCallInfo(correlation);

         // Store the exit call on the transaction context.
         tc.addExitCallContext(callContext);
      }

      return null;
   }
   
   private SnapshotExitCall buildSnapshotExitCall(String displayName, String correlation) {
      SnapshotExitCall call = new SnapshotExitCall();
      // time value when the call started
      call.setBase(System.currentTimeMillis());
      // EXIT-POINT type name
      call.setExitPointName(strings[5]);
      // What exactly was called
      call.setDetailString(strings[0]);
      // The destination component is this agent's own component id.
      call.setToComponentId(TransactionMonitorService.getComponentIdString());

      call.setSnapshotSequenceCounter(correlation);

      call.setCustomActivity(true);
      return call;
   }

   private ExitCallContext createExitCallInfo(String correlation) {
      // The context is created without an owning interceptor.
      ExitCallContext callContext = new ExitCallContext((ExitCallInterceptor) null);

      callContext.setDetail(strings[0]);
      callContext.setToComponentId(TransactionMonitorService.getComponentIdString());
      callContext.setSequenceCounter(correlation);

      callContext.setCustomActivity(true);
      return callContext;
   }
   
   @Override
   public void onMethodEnd(Object state, Object invokedObject, String invokedClass, String invokedMethod, Object[] invokedParams,
         Throwable thrownException, Object returnData, int level)
   {
      // noop
   }

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      return description;
   }
   
   @Override
   public int getPriority() {
      return  5000;
   }

   @Override
   public boolean shouldPassParamsToOnMethodBegin() {
      // Must be true because onMethodBegin passes invokedParams on to buildDisplayName.
      return true;
   }
   
   /**
    * Copies the characters. Only a one-character input has its single character XORed with a fixed
    * value; all other lengths are returned unchanged.
    */
   private static char[] toEncodedChars(String s) {
      char[] result = s.toCharArray();
      if (result.length == 1) {
         result[0] ^= 3;
      }
      return result;
   }
   
   /**
    * XORs each character in place with one of five keys, chosen by index modulo 5, then interns
    * the result. The array passed in is overwritten.
    */
   private static String decodeString(final char[] values) {
      final int len = values.length;
      for (int i = 0; i < len; i++) {
         char val = values[i];
         int key = 3;
         switch (i % 5) {
            case 0:
               key = 79;
               break;
            case 1:
               key = 41;
               break;
            case 2:
               key = 38;
               break;
            case 3:
               key = 8;
               break;
            case 4:
               key = 3;
               break;
            default:
               break;
         }
         values[i] = (char) (val ^ key);
      }
      return new String(values).intern();
   }

}
