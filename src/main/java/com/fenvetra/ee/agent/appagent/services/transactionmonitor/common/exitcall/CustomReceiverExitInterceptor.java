/*
 * Registers a received-message key for instrumented receiver methods and then hands the call to
 * the base interceptor's handling. `intercept` looks up a `MessageReceiverDefinition` for the
 * method being executed and reads the argument at that definition's parameter index. It passes the
 * argument to `ReceiverKeyExtractor` and records the resulting key with the transaction monitor.
 * Each missing piece (no definition, index out of range, null argument, null key) ends the call
 * with false. Any exception or error is logged as a warning and also yields false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomReceiverExitInterceptor extends AbstractInterceptor
{
  /**
   * Fixed for the class from the registry enum's ordinal, so every instance reports the same id
   * through `getInterceptorId`.
   */
  private static final int interceptorId = FastInterceptorClassRegistry.Id.CustomReceiverInterceptor.ordinal();
  private static final Logger log = Logger.getLogger(decode(prepare("")));

  /**
   * Log prefixes used by `intercept`: index 4 precedes the execution environment, 1 the matched
   * definition, 0 the argument, 2 the extracted key, and 3 the failure warning.
   */
  private static final String[] strings = { decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")) };

  private static final String name = decode(prepare(""));
  private static final String description = decode(prepare(""));

  @Override
  public int getInterceptorId()
  {
    return interceptorId;
  }

  @Override
  protected boolean intercept(TransactionContext3 transactionContext, int interceptorId, boolean entryPoint)
  {
    // The log levels are read once so each call makes a consistent choice about what to log.
    boolean debugEnabled = log.isDebugEnabled();
    boolean traceEnabled = log.isTraceEnabled();

    MethodExecutionEnvironment methodEnv = ((InvocationBuilder)transactionContext).getMethodExecutionEnvironment();

    if (traceEnabled) {
      log.trace(strings[4] + methodEnv);
    }
    // Without a matching definition the method is not treated as a receiver, and nothing is
    // registered.
    MessageReceiverDefinition msgReceiverDef = ExitCallDefinitionMatcher.findDefinition(methodEnv);
    if (msgReceiverDef == null) {
      return false;
    }
    if (debugEnabled) {
      log.debug(strings[1] + msgReceiverDef);
    }
    try {
      // The index arrives as a string; for "2" on a method with two arguments, the length check 2
      // <= 2 returns false. A non-numeric value throws and ends in the catch below.
      int paramIndex = Integer.parseInt(msgReceiverDef.getParamIndex());
      if (methodEnv.getParamValues().length <= paramIndex) {
        return false;
      }
      Object param = methodEnv.getParamValues()[paramIndex];
      if (traceEnabled) {
        log.trace(strings[0] + param);
      }
      if (param == null) {
        return false;
      }
      // A null key means the argument yields nothing to register, so the base interceptor is never
      // reached.
      String uri = ReceiverKeyExtractor.extract(param);
      if (traceEnabled) {
        log.trace(strings[2] + uri);
      }
      if (uri == null) {
        return false;
      }

      // Registration comes before the base handling, so the key is recorded whatever
      // `super.intercept` returns.
      TransactionMonitorService.getTransactionMonitor().registerReceivedUri(uri);
      return super.intercept(transactionContext, interceptorId, entryPoint);
    } catch (Throwable e) {
      log.warn(strings[3], e); }
    return false;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  // first step of decoding an obfuscated string constant
  private static char[] prepare(String s)
  {
    // Only a one-character input is altered here; longer or empty input passes to `decode`
    // unchanged.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x7e;
    }
    return chars;
  }

  // xors each character with a rotating five-value key
  private static String decode(char[] chars)
  {
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
      case 0:
        key = 4;
        break;
      case 1:
        key = 31;
        break;
      case 2:
        key = 37;
        break;
      case 3:
        key = 39;
        break;
      default:
        key = 126;
        break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    // Interning makes equal results share one `String` instance.
    return new String(chars).intern();
  }
}
