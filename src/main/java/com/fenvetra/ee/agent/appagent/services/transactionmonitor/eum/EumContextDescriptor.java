/*
 * Renders the current request context as text when toString is called. It looks up the context
 * held by the TransactionMonitor given at construction. Only when that context's name equals the
 * stored name does it reset the context and return its description; otherwise it returns a fixed
 * fallback string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

class EumContextDescriptor {
  @Override
  public String toString() {
    EumRequestContext context = this.context.getRequestContext();

    // equals is called on the stored name, so the constructor's name must not be null. A context
    // whose getName returns null simply takes the fallback branch.
    if (name.equals(context.getName())) {
      context.reset();
      return context.describe((StringBuilder) null).toString();
    } else {
      if (EumLogs.getLogger().isDebugEnabled()) {
        EumLogs.getLogger().debug(strings[1]);
      }
      // Entry 0 is returned as the fallback text, and entry 1 is only used as the debug message.
      return strings[0];
    }
  }

  public EumContextDescriptor(String name, TransactionMonitor context) {
    this.name = name;
    this.context = context;
  }

  private final String name;
  private final TransactionMonitor context;

  private static final String[] strings = {
    decode(""),
    decode("")
  };

  // XOR-decodes an obfuscated string constant
  private static String decode(String s) {
    // Each char is XORed with a key chosen by its position modulo 5. For example, index 6 gives 6
    // % 5 = 1 and key 35. The result is interned.
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 15;
          break;
        case 1:
          key = 35;
          break;
        case 2:
          key = 81;
          break;
        case 3:
          key = 61;
          break;
        default:
          key = 56;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
