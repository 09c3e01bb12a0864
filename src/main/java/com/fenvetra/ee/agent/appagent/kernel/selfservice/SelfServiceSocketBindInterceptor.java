/*
 * Intercepts a socket bind call while the agent's self-service identity is in fallback mode, and
 * registers the bound socket object and its port with that identity through addWaiter. Only the
 * begin hook does work: the first parameter must be the address being bound, and no end callback
 * is requested. The listener interceptor in this package later passes the same invoked object to
 * awaitTurn, so registration here is what links a socket to that wait. Name and description
 * strings are built from character arrays during static initialization.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class SelfServiceSocketBindInterceptor extends AbstractBciInterceptor {
   private static final Logger logger;
   private static final int interceptorId;
   private static final String interceptorName;
   /**
    * Static field initializers and the static block run in textual order, so this is set before
    * the block below.
    */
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
   public boolean shouldPassParamsToOnMethodBegin() {
      // Required because onMethodBegin reads paramValues[0].
      return true;
   }

   @Override
   public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int callSiteId) {
      SelfServiceIdentity identity = (SelfServiceIdentity) JavaAgent.getInstance().getSelfServiceIdentity();
      if (identity != null && identity.isFallback()) {
         // A null first argument passes the cast and then fails instanceof, so nothing is
         // registered. A first argument that is not a SocketAddress throws ClassCastException
         // here.
         SocketAddress address = (SocketAddress)paramValues[0];
         if (address instanceof InetSocketAddress) {
            identity.addWaiter(invokedObject, ((InetSocketAddress)address).getPort());
         }
      }

      return null;
   }

   @Override
   public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int callSiteId) {
   }

   static {
      interceptorName = decodeString(prepareChars(""));
      logger = Logger.getLogger(decodeString(prepareChars("")));
      // The id is the enum constant's ordinal, so reordering that enum changes this value.
      interceptorId = FastInterceptorClassRegistry.Id.SelfServiceSocketBindInterceptor.ordinal();
   }

   private static char[] prepareChars(String value) {
      char[] chars = value.toCharArray();
      // A single-char value gets an extra XOR with 19 here on top of decodeString's key 25 at
      // index 0, a net XOR of 19 ^ 25 = 10.
      if (chars.length == 1) {
         chars[0] ^= 19;
      }

      return chars;
   }

   // Decodes an obfuscated string in place with a rotating five-value XOR key.
   private static String decodeString(char[] chars) {
      int index = 0;
      int length = chars.length;

      while(index < length) {
         char current = chars[index];
         byte key;
         switch(index % 5) {
         case 0:
            key = 25;
            break;
         case 1:
            key = 105;
            break;
         case 2:
            key = 123;
            break;
         case 3:
            key = 10;
            break;
         default:
            key = 19;
         }

         chars[index] = (char)(current ^ key);
         ++index;
      }

      return (new String(chars)).intern();
   }
}
