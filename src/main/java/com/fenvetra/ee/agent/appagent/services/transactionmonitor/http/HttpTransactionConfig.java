/*
 * Captures an outbound HTTP call's definition for an exit-call context. The constructor copies
 * label, root path, qualifier and suffix from the HttpExitCall once and looks up a result provider
 * through TransactionRuleLoader, so the getters return those stored values rather than rereading
 * the definition. Construction also bumps HttpInterceptorBase.retryCount whenever
 * AFastMethodInterceptor.stateFlag is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRuleLoader;
import com.fenvetra.util.org.apache.log4j.Logger;

public class HttpTransactionConfig extends ExitCallContext
{
  private static final Logger logger = Logger.getLogger(decodeString(""));
  private final HttpExitCall definition;
  private final HttpResultProvider resultProvider;
  private final String label;
  private final String rootPath;
  private final String qualifier;
  private final String suffix;

  public HttpTransactionConfig(ExitCallInterceptor interceptor, HttpExitCall previousDefinition)
  {
    super(interceptor);

    // The counter is read before the fields are assigned and written back only when the flag is
    // set. With retryCount 0 and the flag true it ends at 1, and a second construction makes it 2.
    int healthCheckInterval = HttpInterceptorBase.retryCount;
    this.definition = previousDefinition;
    // previousDefinition must not be null, because its getters are called directly below.
    this.resultProvider = TransactionRuleLoader.findHttpRule(this.definition);
    this.label = this.definition.getLabel();
    this.rootPath = this.definition.getRootPath();
    this.qualifier = this.definition.getQualifier();
    this.suffix = this.definition.getSuffix();

    if (AFastMethodInterceptor.stateFlag) {
      ++healthCheckInterval;
      HttpInterceptorBase.retryCount = healthCheckInterval;
    }
  }

  public HttpExitCall getDefinition() {
    return this.definition;
  }

  public String getLabel() {
    return this.label;
  }

  public String getRootPath() {
    return this.rootPath;
  }

  public String getQualifier() {
    return this.qualifier;
  }

  public HttpResultProvider getResultProvider() {
    return this.resultProvider;
  }

  public String getSuffix() {
    return this.suffix;
  }

  // XOR with a repeating five-value key.
  @SuppressWarnings("all")
private static String decodeString(String payload) {
    // toCharArray gives a fresh array, so the argument string is unchanged, and interning lets
    // equal results share one instance.
    char[] payloadChars = payload.toCharArray();
    for (int i = 0; i < payloadChars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 125;
          break;
        case 1:
          key = 63;
          break;
        case 2:
          key = 67;
          break;
        case 3:
          key = 78;
          break;
        default:
          key = 44;
          break;
      }
      payloadChars[i] = (char)(payloadChars[i] ^ key);
    }
    return new String(payloadChars).intern();
  }
}
