/*
 * A placeholder interceptor that exists to occupy the EUMJspServiceMarker slot in the fast
 * interceptor registry. onMethodBegin returns null without reading its arguments.
 * shouldCallOnMethodEnd returns false, so the empty onMethodEnd body is never relied on. getName
 * and getDescription read the class's string table, which is built once when the class is
 * initialised.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Marker interceptor for the EUM JSP service hook; it does no work on entry and is not called on exit.
 */
public class EumJspServiceMarkerInterceptor
    extends com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor {
  private static final Logger logger = Logger.getLogger(decode(prepare("")));

  @Override
  public void onMethodEnd(Object caller, Object returnValue, String signature, String returnType, Object[] params,
                          Throwable throwable, Object object, int sequence) {
  }

  @Override
  public Object onMethodBegin(Object thiz, String methodCode, String signature, Object[] args, int sequence) {
    return null;
  }

  @Override
  public boolean shouldCallOnMethodEnd() {
    return false;
  }

  @Override
  public int getInterceptorId() {
    // The id is an enum ordinal, so reordering the constants of FastInterceptorClassRegistry.Id
    // changes the value returned here.
    return FastInterceptorClassRegistry.Id.EUMJspServiceMarker.ordinal();
  }

  @Override
  public String getName() {
    return strings[1];
  }

  @Override
  public String getDescription() {
    return strings[0];
  }

  /**
   * Index 1 serves as the name and index 0 as the description.
   */
  private static final String[] strings = {
    decode(prepare("")),
    decode(prepare(""))
  };

  // first step of decoding an obfuscated string constant
  private static char[] prepare(String s) {
    // A one-char input has its char XORed with 0x15 before decode runs, so that char goes through
    // two XORs. Inputs of any other length pass to decode unchanged.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x15;
    }
    return chars;
  }

  // XOR-decodes an obfuscated string constant
  private static String decode(char[] chars) {
    // The key is picked by position modulo 5. For example, index 8 gives 8 % 5 = 3 and key 111.
    // The decoded string is interned.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 13;
          break;
        case 1:
          key = 19;
          break;
        case 2:
          key = 61;
          break;
        case 3:
          key = 111;
          break;
        default:
          key = 21;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
