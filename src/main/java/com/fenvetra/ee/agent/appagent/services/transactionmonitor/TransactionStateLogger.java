/*
 * Writes the thread context and the transaction state of an AgentContext to the given logger at
 * info level, one line each, with the thread context first. Each line carries the caller's prefix,
 * a label from strings and the value's string form. For a non-null value it also carries the hash
 * code, so lines from separate calls can be matched to the same object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionState;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionStateLogger
{
  public static boolean debugEnabled;

  /**
   * Decoded once at class load. Index 0 labels the transaction state and index 1 the thread
   * context. Index 2 comes before the hash code, and index 3 separates the prefix from the label.
   */
  private static final String[] strings = { decode(""), decode(""), decode(""), decode("") };

  public static void logState(Logger logger, String logPrefix, AgentContext agentContext)
  {
    boolean debugEnabled = TransactionStateLogger.debugEnabled;
    ThreadContext threadContext = agentContext.getThreadContext();
    TransactionState transactionState = agentContext.getTransactionState();

    logEntry(logger, threadContext, logPrefix, strings[1]);
    logEntry(logger, transactionState, logPrefix, strings[0]);

    if (debugEnabled) {
      AFastMethodInterceptor.controlFlag = AFastMethodInterceptor.controlFlag ^ true;
    }
  }

  /**
   * Generic, so any value goes through StringBuilder.append(Object), which writes "null" for a
   * null value.
   */
  private static <T> void logEntry(Logger logger, T value, String logPrefix, String key) {
    StringBuilder msg = new StringBuilder();
    msg.append(logPrefix).append(strings[3]).append(key).append(strings[3])
      .append(key).append("").append(value);
    // Skipped for a null value, since calling hashCode on null would throw NullPointerException.
    if (value != null) {
      msg.append(strings[2] + value.hashCode());
    }
    logger.info(msg);
  }

  // XOR-decodes an obfuscated string constant with a repeating five-value key.
  private static String decode(String value)
  {
    char[] chars = value.toCharArray();
    for (int pos = 0; pos < chars.length; pos++) {
      int key;
      switch (pos % 5) {
      case 0:
        key = 45; break;
      case 1:
        key = 23; break;
      case 2:
        key = 47; break;
      case 3:
        key = 94; break;
      default:
        key = 63; break;
      }
      chars[pos] = (char) (chars[pos] ^ key);
    }

    return new String(chars).intern();
  }
}
