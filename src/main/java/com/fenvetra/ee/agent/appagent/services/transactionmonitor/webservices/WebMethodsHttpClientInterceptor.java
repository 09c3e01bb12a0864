/*
 * Adds correlation to outbound HTTP calls made through an intercepted client object.
 * createExitCall() turns the intercepted method's first argument into a URL-based HttpExitCall.
 * addCorrelationHeader() builds a header from the transaction context and sets it on the client
 * object by reflectively calling a method that takes two Strings. Header injection is always
 * reported as enabled, and the interceptor identifies itself by a registry ordinal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpInterceptorBase;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class WebMethodsHttpClientInterceptor extends HttpInterceptorBase {
  /**
   * One builder per interceptor instance, reused for every call.
   */
  private final CorrelationHeaderBuilder2 correlationBuilder = new CorrelationHeaderBuilder2();
  /**
   * Parameter types for the reflective setter lookup: header name and header value, both String.
   */
  public static final Class[] setterParamTypes;

  private static final int interceptorId;
  private static final String[] strings;

  static {
    String[] strs = new String[7];
    strs[0] = decode(toChars(""));
    strs[1] = decode(toChars(""));
    strs[2] = decode(toChars(""));
    strs[3] = decode(toChars(""));
    strs[4] = decode(toChars(""));
    strs[5] = decode(toChars(""));
    strs[6] = decode(toChars(""));
    ;
    description = decode(toChars(""));
    setterMethodName = decode(toChars(""));
    strings = strs;
    // Read once from the registry enum's ordinal, so the value follows the position of that
    // constant in the enum.
    interceptorId = FastInterceptorClassRegistry.Id.WebMethodsHTTPClientInterceptor.ordinal();
    logger = Logger.getLogger(decode(toChars("")));
    setterParamTypes = new Class[] { java.lang.String.class, java.lang.String.class };
  }

  @Override
  protected void addCorrelationHeader(Object exitCallObject, String className, String method, Object[] args, Throwable throwable,
  Object returnObject, TransactionContext2 transactionContext, int methodCallNumber) {
    boolean debugLog = logger.isDebugEnabled();

    if (debugLog) {
      logger.debug(strings[3] + transactionContext);
    }
    try {
      // The header name is strings[2] and the value comes from the builder. A ReflectionException2
      // does not leave this method and is logged as an error only when isLoggable() is false.
      String header = this.correlationBuilder.buildHeader(transactionContext);
      ReflectionHelper.invokeMethodChecked(
        exitCallObject,
        setterMethodName,
        setterParamTypes,
        new Object[] { strings[2], header });
      if (debugLog)
        logger.debug(strings[0] + header + "");
    } catch (ReflectionException2 ex) {
      if (!ex.isLoggable())
        logger.error(strings[1], ex);
    }
  }

  @Override
  protected HttpExitCall createExitCall(Object exitCallObject, String className, String method, Object[] args)
  {
    // Reads args[0], so the intercepted method must pass at least one argument. A null client
    // object returns null, a null first argument is logged at info and returns null, and an
    // unparsable URL is logged at debug and returns null.
    if (exitCallObject != null) {
      if (args[0] != null) {
        try {
          return HttpExitCallFactory.fromUrl(new URL(args[0].toString()));
        } catch (MalformedURLException e) {
          if (logger.isDebugEnabled()) {
            logger.debug(strings[5] + args[0], e);
          }
          return null;
        }

      }

      logger.info(strings[6]);
    }

    return null; }

  @Override
  protected boolean isHeaderInjectionEnabled() {
    // Always true, for every call this interceptor handles.
    return true;
  }

  @Override
  public String getName() {
    return strings[4];
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public int getInterceptorId() {
    return interceptorId;
  }

  // Prepares an encoded string constant for decode(char[]).
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    // Only one-character inputs get this mask; decode then applies its position key on top.
    if (chars.length == 1) {
      chars[0] ^= 0x26;
    }
    return chars;
  }

  // Decodes a string constant with a repeating five-value XOR key.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Index 5 uses the case-0 key since 5 % 5 = 0, so the key pattern repeats every five
      // characters.
      switch (i % 5) {
        case 0:
          key = 57;
          break;
        case 1:
          key = 74;
          break;
        case 2:
          key = 44;
          break;
        case 3:
          key = 10;
          break;
        default:
          key = 38;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public static final Logger logger;
  public static final String description;
  public static final String setterMethodName;
}
