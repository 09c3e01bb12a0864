/*
 * Holds shared string constants that are XOR-decoded once at class load. Each construction also
 * sets the HeaderBuilder name and can flip the interceptor-wide state flag that other HTTP classes
 * read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;

public class HttpStrings extends HeaderBuilder
{
  public static final String baseKey = "";
  public static final String keyA = decodeString("");
  public static final String keyD = decodeString("");
  public static final String keyC = decodeString("");
  public static final String keyB = decodeString("");

  public HttpStrings()
  {
    super();
    // The flag is read once. When it is set, each new instance inverts
    // AFastMethodInterceptor.stateFlag, so two constructions in a row restore its earlier value.
    boolean toggleFlag = HttpAgentFlags.enabled;
    name = "";
    if (toggleFlag) {
      AFastMethodInterceptor.stateFlag = !AFastMethodInterceptor.stateFlag;
    }
  }

  // XOR with a repeating five-value key.
  @SuppressWarnings("all")
private static String decodeString(String payload)
  {
    char[] payloadChars = payload.toCharArray();
    for (int i = 0; i < payloadChars.length; i++) {
      int key;
      // Position modulo 5 picks the key: index 6 gives 6 % 5 = 1 and uses 53.
      switch (i % 5) {
        case 0:
          key = 122;
          break;
        case 1:
          key = 53;
          break;
        case 2:
          key = 21;
          break;
        case 3:
          key = 50;
          break;
        default:
          key = 58;
          break;
      }
      payloadChars[i] = (char)(payloadChars[i] ^ key);
    }
    return new String(payloadChars).intern();
  }
}
