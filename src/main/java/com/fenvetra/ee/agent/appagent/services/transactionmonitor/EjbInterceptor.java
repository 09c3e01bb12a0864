/*
 * An EJB entry point built on AbstractEjbEntryPoint. It builds the invocation with the
 * InvocationBuilder held in the interception context, and excludes calls that arrive while inbound
 * correlation data is present. When a transaction starts, it registers the entry point under the
 * invoked object's resolved display name with a fixed prefix, or under the logical name when there
 * is no invoked object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContext;
import com.fenvetra.ee.controller.api.constants.CallType;

public final class EjbInterceptor extends AbstractEjbEntryPoint {
   private static final int interceptorId;

   // prefix of the name registered for an invoked EJB object
   private static final String exitPrefix;

   private static final String name;
   private static final String description;

   static {
      // All three strings are produced once at class load by decodeString.
      exitPrefix = decodeString("");
      name = decodeString("");
      description = decodeString("");
      interceptorId = FastInterceptorClassRegistry.Id.EJBInterceptor.ordinal();
   }

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }

   @Override
   protected InvocationBuilder buildRequestInfo(InterceptionContext ictx, Object invokedObject, String invokedClass, String invokedMethod, Object[] invokedParams, int level) {
      // The builder is looked up in ictx by the InvocationBuilder class key, so the context must
      // already hold one.
      return ((InvocationBuilder) ictx.get(InvocationBuilder.class)).build(invokedObject, invokedClass, invokedMethod, invokedParams);
   }
   
   @Override
   protected boolean isExcludedCall(Object invokedObject, String invokedClass, String invokedMethod, Object[] invokedParams) {
      // The check ignores the call's arguments and looks only at whether the CorrelationContext
      // singleton currently holds inbound data.
      return CorrelationContext.getInstance().getInboundData()!=null;
   }
   
   @Override
   protected void onTransactionStarted(InterceptionContext ictx, String logicalName, TransactionContext3 context) {
      // The context passed in is treated as an InvocationBuilder to reach the invoked object.
      Object invokedObject = ((InvocationBuilder) context).getInvocation().getInvokedObject();
      if (invokedObject != null) {
         String svcName = ServiceNameResolver.resolveDisplayName(invokedObject);
         // The registered name is exitPrefix followed by the resolved display name.
         TransactionMonitorService.getTransactionMonitor().getTransactionRegistry().registerEntryPoint(logicalName, CallType.EJB, exitPrefix+svcName);
         // When mode is 0, this is the only registration. Otherwise the logical-name registration
         // below also runs.
         if (AbstractEjbEntryPoint.mode == 0) {
            return;
         }
      }
      // This is the only registration when there is no invoked object.
      TransactionMonitorService.getTransactionMonitor().getTransactionRegistry().registerEntryPoint(logicalName, CallType.EJB, logicalName);
   }
   
   @Override
   public String getName() {
      return name;
   }
   
   @Override
   public String getDescription() {
      return description;
   }

   /**
    * The same per-character XOR scheme as in other interceptors, with its own five keys chosen by
    * index modulo 5. The default branch covers index modulo 5 equal to 4.
    */
   private static String decodeString(String s) {
      char[] values = s.toCharArray();
      for (int i = 0; i < values.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 55;
               break;
            case 1:
               key = 12;
               break;
            case 2:
               key = 32;
               break;
            case 3:
               key = 2;
               break;
            default:
               key = 84;
               break;
         }
         values[i] = (char) (values[i] ^ key);
      }
      return new String(values).intern();
   }
}
