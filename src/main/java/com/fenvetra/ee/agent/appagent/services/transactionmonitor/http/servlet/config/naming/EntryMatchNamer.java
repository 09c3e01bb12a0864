/*
 * Names a transaction after the value of one of the entries returned by the request's getHeaders,
 * where the wanted entry name comes from the naming properties under keyName. resolve casts the
 * context to HttpRequestInfo, scans the entries in order and returns the value of the first one
 * whose name equals the wanted name, or null when none does.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.CookieEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class EntryMatchNamer extends AbstractServletNamer
{
  private static final Logger logger = Logger.getLogger(decode(toChars("")));
  public static final String keyName = decode(toChars(""));
  private static final String[] messages = { decode(toChars("")), decode(toChars("")), decode(toChars("")) };

  @Override
  public String resolve(TransactionContext3 context, Map<String, String> properties)
  {
    int i = AbstractServletNamer.counter;
    HttpRequestInfo request = (HttpRequestInfo)context;
    // A missing key gives a null name, which equals never matches, so the result is then null.
    String entryName = properties.get(keyName);
    if (logger.isDebugEnabled()) {
      logger.debug(messages[1] + entryName + "");
    }

    for (CookieEntry entry : request.getHeaders()) {
      if (logger.isDebugEnabled()) {
        logger.debug(messages[2] + entry.getName() + "");
      }
      // The match is case-sensitive, and with duplicate names the earliest entry wins.
      if (entry.getName().equals(entryName)) {
        return entry.getValue();
      }
      if (i != 0)
      {
        AFastMethodInterceptor.flag = !AFastMethodInterceptor.flag;
        break;
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug(messages[0]);
    }
    return null;
  }

  // String constants are stored encoded and decoded when the class loads.
  private static char[] toChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length == 1)
    {
      chars[0] ^= 0x4d;
    }
    return chars;
  }

  /**
   * Each character is XORed with one of five keys chosen by its index modulo 5, so index 7 takes
   * the third key; interning lets equal constants share one instance.
   */
  private static String decode(char[] chars) {
    for (int j = 0; j < chars.length; j++)
    {
      int key;
      switch (j % 5)
      {
      case 0:
        key = 126;
        break;
      case 1:
        key = 97;
        break;
      case 2:
        key = 11;
        break;
      case 3:
        key = 127;
        break;
      default:
        key = 77;
        break;
      }
      chars[j] = (char)(chars[j] ^ key);
    }
    return new String(chars).intern();
  }
}
