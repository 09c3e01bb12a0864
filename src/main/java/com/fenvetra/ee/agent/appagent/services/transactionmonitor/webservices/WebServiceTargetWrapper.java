/*
 * Reaches into a wrapped service object by reflection to expose text values through NameAccessor.
 * The constructor calls two no-argument methods, wrapperField and then targetField, to find the
 * inner target, and each getter calls one or two more methods on that target. A reflection failure
 * is logged at warn with its own prefix from strings and turns into an empty result. If the
 * constructor failed, target stays null for every later call, and two members always throw
 * UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceTargetWrapper implements NameAccessor {
  private Object target;
  private Object delegate;

  /**
   * Names of methods called reflectively with no arguments, not fields read directly; each is
   * filled once in the static block.
   */
  public static final String stringField;
  public static final String valueField;
  public static final String nameField;
  
  public static final String targetField;
  public static final String nestedField;
  public static final String hostField;
  public static final String wrapperField;
  
  private static final Logger logger;
  /**
   * Five warn-message prefixes, one for each reflective path: the constructor and four getters.
   */
  private static final String[] strings;
  static {
    String[] strs = new String[5];
    strs[0] = decode(toChars(""));
    strs[1] = decode(toChars(""));
    strs[2] = decode(toChars(""));
    strs[3] = decode(toChars(""));
    strs[4] = decode(toChars(""));
    ;
    stringField = decode(toChars(""));
    valueField = decode(toChars(""));
    nameField = decode(toChars(""));
    targetField = decode(toChars(""));
    nestedField = decode(toChars(""));
    hostField = decode(toChars(""));
    wrapperField = decode(toChars(""));
    strings = strs;
    logger = Logger.getLogger(decode(toChars("")));
  };

  public WebServiceTargetWrapper(final Object wrapperService) {
    try {
      final Object wrapper = ReflectionHelper.invokeNoArgMethod(wrapperService,
          wrapperField);

      // Runs only if the first call succeeded; its result is the object every getter reads.
      this.target = ReflectionHelper.invokeNoArgMethod(wrapper,
          targetField);
    } catch (com.fenvetra.ee.agent.util.reflect.ReflectionException2 e) {
      if (!e.isLoggable()) {
        logger.warn(strings[2] + e.getMessage(), e);
      }
    }
  }

  public String stagePending() {
    try {
      // Reads the same string as applyPending(): this method keeps the text after the first
      // separator match, and applyPending() keeps the text before it.
      final Object name = ReflectionHelper.invokeNoArgMethod(
          this.target, nestedField);
      final String host = (String) ReflectionHelper.invokeNoArgMethod(name,
          stringField);

      return host.substring(host.indexOf("") + 1, host.length());
    } catch (com.fenvetra.ee.agent.util.reflect.ReflectionException2 e) {
      if (!e.isLoggable()) {
        logger.warn(strings[0] + e.getMessage(), e);
      }

      return "";
    }
  }

  public String syncRules() {
    try {

      // Two hops: hostField on the target, then nameField on that result, cast to String.
      final Object host = ReflectionHelper.invokeNoArgMethod(this.target,
          hostField);
      return (String) ReflectionHelper.invokeNoArgMethod(host, nameField);
    } catch (com.fenvetra.ee.agent.util.reflect.ReflectionException2 e) {
      if (!e.isLoggable()) {
        logger.warn(strings[3] + e.getMessage(), e);
      }

      return "";
    }
  }

  public String applyPending() {
    try {
      final Object val = ReflectionHelper.invokeNoArgMethod(this.target,
          nestedField);
      final String value = (String) ReflectionHelper.invokeNoArgMethod(val,
          stringField);

      return value.substring(0, value.indexOf(""));
    } catch (com.fenvetra.ee.agent.util.reflect.ReflectionException2 e) {
      if (!e.isLoggable()) {
        logger.warn(strings[4] + e.getMessage(), e);
      }
    }
    return "";
  }

  public String pendingCount() {
    // Any call throws, so code using this class as a NameAccessor must not call it.
    throw new UnsupportedOperationException();
  }

  public String getJmxService() {
    // On a reflection failure this initial value is returned instead of null.
    String ds = "";
    try {
      ds = (String) ReflectionHelper.invokeNoArgMethod(this.target, valueField);
      return ds;
    } catch (com.fenvetra.ee.agent.util.reflect.ReflectionException2 e) {
      if (!e.isLoggable()) {
        logger.warn(strings[1] + e.getMessage(), e);
      }
    }
    return ds;
  }

  public String getPendingRules() {
    throw new UnsupportedOperationException();
  }

  // Prepares an encoded string constant for decode(char[]).
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      // Only one-character inputs get this mask before decode's position key is applied.
      chars[0] ^= 0x78;
    }
    return chars;
  }

  // Decodes a string constant with a repeating five-value XOR key.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Index 8 takes the case-3 key because 8 % 5 = 3.
      switch (i % 5) {
        case 0:
          key = 22;
          break;
        case 1:
          key = 24;
          break;
        case 2:
          key = 89;
          break;
        case 3:
          key = 84;
          break;
        default:
          key = 120;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
