/*
 * Accepts a class for instrumentation unless its name ends with one fixed suffix or equals one
 * fixed name, both held in strings. All instances compare equal and share a hash code, so a set
 * keeps at most one of them whatever their owner.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransactionMatcher;

class ExcludedNameFilter extends TransactionMatcher {
  private static final String[] strings;
  
  final ServiceMonitorConfigurer owner;
  
  ExcludedNameFilter(ServiceMonitorConfigurer service) {
    this.owner = service;
  }
  
  @Override
  public boolean matches(ClassContext ctx) {
    String targetName = ctx.getClassName();
    return !targetName.endsWith(strings[1]) && !targetName.equals(strings[0]);
  }
  
  @Override
  public boolean equals(Object obj) {
    // Equality is by exact runtime class, so a subclass instance never equals this one, and the
    // owner field plays no part.
    return (obj != null && obj.getClass().equals(getClass()));
  }
  
  @Override
  public int hashCode() {
    return getClass().hashCode();
  }
  
  /**
   * Uses the same in-place XOR cycle of five keys by index mod 5, with no single-char step before
   * it.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0, length = chars.length; i < length; i++) {
      switch (i % 5) {
        case 0:
          chars[i] = (char)(chars[i] ^ 0x3);
          break;
        case 1:
          chars[i] = (char)(chars[i] ^ 0x1C);
          break;
        case 2:
          chars[i] = (char)(chars[i] ^ 0xA);
          break;
        case 3:
          chars[i] = (char)(chars[i] ^ 0x6C);
          break;
        default:
          chars[i] = (char)(chars[i] ^ 0x75); break;
      } 
    } 
    return (new String(chars)).intern();
  }
  
  static {
    String[] values = new String[2];
    values[0] = decode("");
    values[1] = decode("");
    strings = values;
  }
}
