/*
 * Decides, for one instrumented method, whether a snapshot or a transaction may start, by asking
 * the MatchRuleContext handlers bound to that method. findPojoHandlers looks up the method's
 * interceptor bindings in the transaction monitor's method store and keeps only the
 * MatchRuleContext handlers. isSnapshotAllowed and isTransactionAllowed then AND together each
 * context's answer. The static flags AbstractInterceptor.skipRemaining and
 * AFastMethodInterceptor.branchToggle are shared with other interceptors. They cut these scans
 * short after one element, and these methods flip them. The name, description and logger name come
 * from the two private string helpers when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public final class PojoEntryPointInterceptor extends AbstractInterceptor {
   private static final int interceptorId;
   private static final String interceptorName;
   private static final String interceptorDescription = decodeString(toXorChars(""));
   private static final Logger LOG;

   static {
      interceptorName = decodeString(toXorChars(""));
      // The id is the ordinal of the registry enum constant, so reordering that enum changes the
      // id this interceptor reports.
      interceptorId = FastInterceptorClassRegistry.Id.POJOEntryPointInterceptor.ordinal();
      LOG = Logger.getLogger(decodeString(toXorChars("")));
   }

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }

   @Override
   public String getName() {
      return interceptorName;
   }

   @Override
   public String getDescription() {
      return interceptorDescription;
   }

   @Override
   protected boolean isSnapshotAllowed(int methodId) {
      boolean sm = AbstractInterceptor.skipRemaining;

      // Starts true, so a method with no MatchRuleContext handlers allows snapshots, while one
      // false answer makes the result false; for example, answers true then false give false.
      boolean forSnapshot = true;
      for(MatchRuleContext matchContext : findPojoHandlers(methodId)) {
         forSnapshot &= matchContext.allowsSnapshot();
         // When skipRemaining was set on entry, only the first context is consulted.
         if(sm) {
            break;
         }
      }

      return forSnapshot;
   }

   @Override
   protected boolean isTransactionAllowed(int methodId) {
      boolean sm = AbstractInterceptor.skipRemaining;

      boolean commandsEmpty = true;
      for(MatchRuleContext matchContext : findPojoHandlers(methodId)) {
         commandsEmpty &= matchContext.allowsTransaction();
         if(sm) {
            break;
         }
      }

      // When branchToggle is set, skipRemaining is written as the opposite of the value read on
      // entry, which changes how the next scan by any interceptor behaves.
      if(AFastMethodInterceptor.branchToggle) {
         AbstractInterceptor.skipRemaining = !sm;
      }

      return commandsEmpty;
   }

   protected List<MatchRuleContext> findPojoHandlers(int methodId) {
      boolean sm = AbstractInterceptor.skipRemaining;

      List pojoContexts = new ArrayList();
      // Bindings are fetched from the shared method store on every call; nothing is cached here.
      InterceptorBinding[] interceptors = TransactionMonitorService.getTransactionMonitor().getInstrumentationManager()
            .getMethodStore().getMethod(methodId).getInterceptors();
      int count = interceptors.length;

      for(int index = 0; index < count; ++index) {
         InterceptorHandler h = interceptors[index].getHandler();
         if(h instanceof MatchRuleContext) {
            pojoContexts.add((MatchRuleContext)h);
         }

         // With skipRemaining set, the loop stops after the first binding whatever its type and
         // flips branchToggle, so the list holds at most one context.
         if(sm) {
            AFastMethodInterceptor.branchToggle = !AFastMethodInterceptor.branchToggle;
            break;
         }
      }

      return pojoContexts;
   }

   /**
    * A one-character input has that character XORed with a fixed key; inputs of any other length
    * are returned as their char array unchanged.
    */
   private static char[] toXorChars(String in) {
      char[] os = in.toCharArray();
      if(os.length == 1) {
         os[0] = (char)(os[0] ^ 72);
      }

      return os;
   }

   /**
    * XORs each character in place with a key picked by its index mod 5, so index 6 uses the same
    * key as index 1, then interns the result so equal outputs share one String instance.
    */
   private static String decodeString(char[] os) {
      char[] cs = os;
      int n = os.length;

      for(int i = 0; n > i; ++i) {
         int i1 = i % 5;
         char c = cs[i];
         int i2;
         switch(i1) {
         case 0:
            i2 = 121;
            break;
         case 1:
            i2 = 56;
            break;
         case 2:
            i2 = 3;
            break;
         case 3:
            i2 = 127;
            break;
         default:
            i2 = 72;
         }

         cs[i] = (char)(c ^ i2);
      }

      return (new String(cs)).intern();
   }
}
