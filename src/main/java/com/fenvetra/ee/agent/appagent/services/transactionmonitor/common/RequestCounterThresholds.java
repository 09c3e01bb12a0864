/*
 * Holds the primary and secondary limits for each request counter type in a static map, read
 * through two package-private getters. initThresholds builds a complete new map from
 * TransactionMonitorBase's current values and publishes it with one volatile write, so readers see
 * either the old map or the new one, never a partly filled map. The static initializer runs it
 * once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class RequestCounterThresholds
{
  private static final Logger logger;
  private static volatile Map<RequestCounter.Type, ThresholdPair> thresholds;
  /**
   * Declared before the static block, so it is already set when initThresholds logs with it at
   * class load.
   */
  private static final String logPrefix = decodeString(decodeChars(""));
  
  // Decodes the XOR-obfuscated string constants
  private static char[] decodeChars(String encoded)
  {
    char[] chars = encoded
      .toCharArray();
    if (chars.length == 1)
    {
      chars[0] = ((char)(chars[0] ^ 0x1a));
    }
    return chars;
  }
  
  /**
   * logger must be assigned before initThresholds runs, because initThresholds reads it for its
   * debug check.
   */
  static
  {
    logger = Logger.getLogger(decodeString(decodeChars("")));
    
    thresholds = new java.util.HashMap();
    initThresholds();
  }
  
  public static void initThresholds()
  {
    Map<RequestCounter.Type, ThresholdPair> newThresholds = new java.util.HashMap();
    
    newThresholds.put(RequestCounter.Type.SLOW, new ThresholdPair(TransactionMonitorBase.getSlowPrimary(), TransactionMonitorBase.getSlowSecondary()));
    newThresholds.put(RequestCounter.Type.STALL, new ThresholdPair(TransactionMonitorBase.getStallPrimary(), TransactionMonitorBase.getStallSecondary()));
    // ABANDONED reuses the stall limits rather than having its own.
    newThresholds.put(RequestCounter.Type.ABANDONED, new ThresholdPair(TransactionMonitorBase.getStallPrimary(), TransactionMonitorBase.getStallSecondary()));
    
    newThresholds.put(RequestCounter.Type.DIAGNOSTIC, new ThresholdPair(TransactionMonitorBase.getDiagnosticPrimary(), TransactionMonitorBase.getDiagnosticSecondary()));
    newThresholds.put(RequestCounter.Type.ERROR, new ThresholdPair(TransactionMonitorBase.getErrorPrimary(), TransactionMonitorBase.getErrorSecondary()));
    newThresholds.put(RequestCounter.Type.THROWABLE, new ThresholdPair(TransactionMonitorBase.getThrowablePrimary(), TransactionMonitorBase.getThrowableSecondary()));
    
    newThresholds.put(RequestCounter.Type.HOTSPOT, new ThresholdPair(TransactionMonitorBase.getHotspotPrimary(), TransactionMonitorBase.getHotspotSecondary()));
    if (logger.isDebugEnabled()) {
      logger.debug(logPrefix + newThresholds);
    }
    thresholds = newThresholds;
  }
  
  private RequestCounterThresholds() {}
  
  /**
   * Only the seven types put in initThresholds have entries; any other type makes the lookup
   * return null and the getPrimary call throw NullPointerException.
   */
  static int getPrimaryThreshold(RequestCounter.Type counterType)
  {
    return ((ThresholdPair)thresholds.get(counterType)).getPrimary();
  }
  
  static int getSecondaryThreshold(RequestCounter.Type counterType)
  {
    return ((ThresholdPair)thresholds.get(counterType)).getSecondary();
  }
  
  /**
   * Each character is XORed in place with a key chosen by its index modulo 5, and the result is
   * interned.
   */
  private static String decodeString(char[] chars)
  {
    int length = chars.length;
    char current;
    char key;
    for (int i = 0; i < length; i++)
    {
      current = chars[i];
      switch (i % 5)
      {
      case 0: 
        key = '?';
        break;
      case 1: 
        key = ';';
        break;
      case 2: 
        key = '!';
        break;
      case 3: 
        key = '\022';
        break;
      default: 
        key = '\032';
      }
      chars[i] = ((char)(current ^ key));
    }
    return new String(chars).intern();
  }
}
