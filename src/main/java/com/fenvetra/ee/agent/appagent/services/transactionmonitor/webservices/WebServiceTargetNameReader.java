/*
 * Reads one value from a wrapped object by reflection and returns it as text. The name of the
 * no-argument method is fixed in targetFieldName. A null result or a reflection failure yields an
 * empty string, so getTargetValue() never returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceTargetNameReader
{
  Object target = null;
  /**
   * Shared by all instances: each construction flips it while AFastMethodInterceptor.toggleEnabled
   * is set, so two constructions restore the earlier value.
   */
  public static boolean toggled = false;
  
  private static final Logger logger = Logger.getLogger(decode(toChars("")));
  private static final String errorPrefix = decode(toChars(""));
  public static final String targetFieldName = decode(toChars(""));
  
  public WebServiceTargetNameReader(Object target) {
    this.target = target;
    if (AFastMethodInterceptor.toggleEnabled) {
      toggled = !toggled;
    }
  }
  
  public String getTargetValue() {
    try {
      // Calls the no-argument method named by targetFieldName; a non-null result goes through
      // String.valueOf, so non-string values come back as their toString() text.
      Object ret = ReflectionHelper.invokeNoArgMethod(this.target, targetFieldName);
      if (ret == null) return "";
      return String.valueOf(ret);
    } catch (ReflectionException2 ex) {
      // Logged at warn only when isLoggable() is false; either way the method falls through to the
      // empty result.
      if (!ex.isLoggable())
        logger.warn(errorPrefix + ex.getMessage(), ex); }
    return "";
  }

  // Prepares an encoded string constant for decode(char[]).
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x6a;
    }
    return chars;
  }

  // Decodes a string constant with a repeating five-value XOR key.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 123;
          break;
        case 1:
          key = 55;
          break;
        case 2:
          key = 42;
          break;
        case 3:
          key = 99;
          break;
        default:
          key = 106;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
