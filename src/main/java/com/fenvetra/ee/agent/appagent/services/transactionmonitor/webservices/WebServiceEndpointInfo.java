/*
 * Reads an endpoint's name and request address from a source object through chains of no-argument
 * reflective calls. getSimpleName and getClassName follow the same PRIMARY_METHOD then
 * VALUE_METHOD chain. getRequestUri follows ALT_METHOD, SECONDARY_METHOD, then VALUE_METHOD. A
 * ReflectionException2 becomes an empty string plus a warning unless it is silent. The host,
 * operation and target names are not provided.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceEndpointInfo implements NameAccessor {
  private static final Logger logger;

  public static final String SUFFIX;
  public static final String SECONDARY_METHOD;
  public static final String DEFAULT_VALUE;
  public static final String ALT_METHOD;
  public static final String PRIMARY_METHOD;
  public static final String VALUE_METHOD;
  private Object source;

  private static final String[] strings;

  static {
    String[] strs = new String[3];
    SUFFIX = decode(toChars(""));
    SECONDARY_METHOD = decode(toChars(""));
    DEFAULT_VALUE = decode(toChars(""));
    ALT_METHOD = decode(toChars(""));
    PRIMARY_METHOD = decode(toChars(""));
    VALUE_METHOD = decode(toChars(""));
    strs[0] = decode(toChars(""));
    strs[1] = decode(toChars(""));
    strs[2] = decode(toChars(""));
    strings = strs;
    logger = Logger.getLogger(decode(toChars("")));
  }

  public WebServiceEndpointInfo(Object source) {
    this.source = source;
  }

  public String getSimpleName() {
    try {
      // PRIMARY_METHOD gives an intermediate object whose VALUE_METHOD result is converted to text
      // by WebServiceReflector.getValueString.
      Object endpointInfo = ReflectionHelper.invokeNoArgMethod(source, PRIMARY_METHOD);
      Object localPartObj = ReflectionHelper.invokeNoArgMethod(endpointInfo, VALUE_METHOD);
      return WebServiceReflector.getValueString(localPartObj);
    } catch (ReflectionException2 ex) {
      if(!ex.isSilent())
        logger.warn(strings[1] + ex.getMessage(), ex);
      return "";
    }
  }

  public String getClassName() {
    try {
      Object endpointInfo = ReflectionHelper.invokeNoArgMethod(source, PRIMARY_METHOD);
      Object str = ReflectionHelper.invokeNoArgMethod(endpointInfo, VALUE_METHOD);
      // Repeats getSimpleName's chain and appends SUFFIX; on failure the result is an empty
      // string, not SUFFIX alone.
      return WebServiceReflector.getValueString(str) + SUFFIX;
    } catch (ReflectionException2 ex) {
      if(!ex.isSilent())
        logger.warn(strings[0], ex);
      return "";
    }
  }

  public String getRequestUri() {
    try {
      // Three hops, each on the previous result. Only ReflectionException2 is caught, so a
      // non-String final value ends in ClassCastException.
      Object altObj = ReflectionHelper.invokeNoArgMethod(source, ALT_METHOD);
      Object port = ReflectionHelper.invokeNoArgMethod(altObj, SECONDARY_METHOD);
      Object key = ReflectionHelper.invokeNoArgMethod(port, VALUE_METHOD);
      return (String)key;
    } catch(ReflectionException2 ex) {
      if(!ex.isSilent())
        logger.warn(strings[2] + ex.getMessage(), ex);
      return "";
    }
  }

  /**
   * These three accessors always throw, so callers must not use them on this type.
   */
  public String getHostName() {
    throw new UnsupportedOperationException();
  }

  public String getOperationName() {
    throw new UnsupportedOperationException();
  }

  public String getTargetName() {
    throw new UnsupportedOperationException();
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 'T';
    }

    return chars;
  }

  /**
   * XORs each character with a key chosen by index modulo 5, then interns the result.
   */
  private static String decode(char[] input) {
    for (int i = 0, l = input.length; l > i; ++i) {
      int dl;
      switch (i % 5) {
        case 0:
          dl = 5;
          break;
        case 1:
          dl = 'v';
          break;
        case 2:
          dl = '4';
          break;
        case 3:
          dl = 'o';
          break;
        default:
          dl = 'T';
      }
      input[i] ^= (char) dl;
    }
    return new String(input).intern();
  }

}
