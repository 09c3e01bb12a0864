/*
 * Intercepts a socket listening call while the agent's self-service identity is in fallback mode,
 * and hands the invoked socket object to awaitTurn before the intercepted method continues. It is
 * the counterpart of the bind interceptor, which registers the same object and its port through
 * addWaiter. Only the begin hook does work, no end callback is requested, and the returned state
 * is null.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SelfServiceSocketListenerInterceptor extends AbstractBciInterceptor {
   private static final Logger logger;
   private static final int interceptorId;
   private static final String interceptorName = decodeString(prepareChars(""));
   private static final String interceptorDescription = decodeString(prepareChars(""));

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
   public boolean shouldCallOnMethodEnd() {
      return false;
   }

   @Override
   public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int callSiteId) {
      // The identity is fetched on every call rather than cached, so the agent's current identity
      // is always the one consulted.
      SelfServiceIdentity identity = (SelfServiceIdentity) JavaAgent.getInstance().getSelfServiceIdentity();
      if (identity != null && identity.isFallback()) {
         identity.awaitTurn(invokedObject);
      }

      return null;
   }

   @Override
   public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int callSiteId) {
   }

   static {
      logger = Logger.getLogger(decodeString(prepareChars("")));
      // As in the bind interceptor, the id is this constant's ordinal in the registry enum.
      interceptorId = FastInterceptorClassRegistry.Id.SelfServiceSocketListenerInterceptor.ordinal();
   }

   private static char[] prepareChars(String value) {
      char[] chars = value.toCharArray();
      // A one-char value is XORed with '\\' (92) and then with key 105 at index 0, a net XOR of 92
      // ^ 105 = 53.
      if (chars.length == 1) {
         chars[0] ^= '\\';
      }

      return chars;
   }

   // Decodes an obfuscated string in place with a rotating five-value XOR key.
   private static String decodeString(char[] chars) {
      int index = 0;
      int length = chars.length;

      // Keys repeat every five characters. For example, index 6 gives 6 % 5 = 1 and key 47.
      while(index < length) {
         char current = chars[index];
         byte key;
         switch(index % 5) {
         case 0:
            key = 105;
            break;
         case 1:
            key = 47;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 111;
            break;
         default:
            key = 92;
         }

         chars[index] = (char)(current ^ key);
         ++index;
      }

      // Interning makes equal results share one String instance.
      return (new String(chars)).intern();
   }
}
