/*
 * Runs on method entry only and reaches the EUM request context through TransactionMonitorService.
 * When that context is enabled and a third argument is present, it calls a (String, Object) method
 * on that argument twice, once with the context key and once with the context's text description.
 * Every other case just logs at trace or debug level, depending on what is enabled.
 * EumRuleRegistrar attaches this interceptor through its feature-flag bindings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Binds the EUM request key and description as attributes on the third argument of the intercepted method
 * while the EUM request context is enabled.
 */
public class EumVelocityAttributeBindInterceptor
    extends com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor {

  private static final Logger logger = Logger.getLogger(decode(prepare("")));

  @Override
  public Object onMethodBegin(Object subject, String signature, String returnType, Object[] params, int sequence) {
    try {
      final EumRequestContext rb = TransactionMonitorService.getTransactionMonitor().getRequestContext();
      if (rb.isEnabled()) {
        // params[2] is read without a length check, so the intercepted method must take at least
        // three parameters. A null third argument falls through to the logging branches.
        if (params != null && params[2] != null) {
          if (logger.isDebugEnabled()) {
            logger.debug(strings[8] + signature + "" + returnType);
          }
          bindAttribute(params[2], strings[2], rb.getKey());
          bindAttribute(params[2], strings[7], rb.describe((StringBuilder) null).toString());
        } else if (logger.isTraceEnabled()) {
          logger.trace(strings[6] + ThreadUtils.describeThread(Thread.currentThread()));
        } else if (logger.isDebugEnabled()) {
          logger.info(strings[4]);
        }
      } else {
        // A disabled context gets the same trace-or-debug choice, with its own messages.
        if (logger.isTraceEnabled()) {
          logger.trace(strings[5] + ThreadUtils.describeThread(Thread.currentThread()));
        } else if (logger.isDebugEnabled()) {
          logger.info(strings[3]);
        }

      }
    } catch (ReflectionException e) {
      // Only failures reported as not recoverable are logged. Recoverable ones are dropped
      // silently, and the method still returns null.
      if (!e.isRecoverable()) {
        logger.error(strings[9]);
      }
    }
    return null;
  }

  private void bindAttribute(Object context, String name, Object value) throws ReflectionException {
    // The method named by strings[0], with parameter types (String, Object), is looked up on the
    // argument's runtime object and invoked. Any failure surfaces as ReflectionException.
    ReflectionUtils.invokeMethodChecked(context,
                         strings[0],
                         new Class[] { String.class, Object.class },
                         new Object[] { name, value });
  }


  @Override
  public boolean shouldPassParamsToOnMethodBegin() {
    // onMethodBegin depends on the params array to reach the third argument.
    return true;
  }

  @Override
  public boolean shouldCallOnMethodEnd() {
    return false;
  }

  @Override
  public void onMethodEnd(Object caller, Object returnValue, String signature, String returnType, Object[] params,
                          Throwable throwable, Object object, int sequence) {
    // not used
  }


  @Override
  public int getInterceptorId() {
    // Like the other interceptors, this id is an enum ordinal, so it follows the order of the Id
    // constants.
    return FastInterceptorClassRegistry.Id.EUMVelocityAttributeBindInterceptor.ordinal();
  }

  @Override
  public String getName() {
    return strings[10];
  }

  @Override
  public String getDescription() {
    return strings[1];
  }


  /**
   * Index 10 serves as the name, index 1 as the description, and index 0 as the reflective method
   * name. The remaining entries are log prefixes.
   */
  private static final String[] strings = {
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare("")),
      decode(prepare(""))
  };

  // first step of decoding an obfuscated string constant
  private static char[] prepare(String s) {
    // A one-char input is XORed with 6 before decode; inputs of any other length are returned as
    // their char array unchanged.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 6;
    }
    return chars;
  }

  // XOR-decodes an obfuscated string constant
  private static String decode(char[] chars) {
    // For example, index 2 gives 2 % 5 = 2 and key 62. Each char is XORed with its key, and the
    // result is interned.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 35;
          break;
        case 1:
          key = 21;
          break;
        case 2:
          key = 62;
          break;
        case 3:
          key = 7;
          break;
        default:
          key = 6;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
