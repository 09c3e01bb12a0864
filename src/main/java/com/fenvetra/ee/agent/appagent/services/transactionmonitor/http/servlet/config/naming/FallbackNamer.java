/*
 * Names a transaction by its URL or by the request's short name: a URL ending in the suffix
 * constant is used whole, else a non-null short name wins, and the URL is the last resort. Any
 * exception along the way is logged at debug level and also yields the URL, so resolve returns
 * null only when getUrl does.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class FallbackNamer extends AbstractServletNamer
{
  private static final Logger logger = Logger.getLogger(decode(toChars("")));
  private static final String suffix = decode(toChars(""));
  private static final String[] messages = { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };

  @Override
  public String resolve(TransactionContext3 context, Map<String, String> properties)
  {
    HttpRequestInfo request = (HttpRequestInfo)context;
    try
    {
      // getUrl is called afresh on every path; a null URL throws here and the catch then returns
      // that same null.
      if (request.getUrl().endsWith(suffix)) {
        return request.getUrl();
      }

      String shortName = request.getShortName();
      if (shortName != null)
      {
        if (logger.isDebugEnabled())
          logger.debug(messages[0] + shortName + messages[2]);
        return shortName;
      }
      if (logger.isDebugEnabled())
        logger.debug(messages[1] + request.getUrl() + "");
      return request.getUrl();
    } catch (Exception ex) {
      if (logger.isDebugEnabled()) {
        logger.debug(messages[3] + request.getUrl() + "", ex);
      }

      return request.getUrl();
    }
  }

  // String constants are stored encoded and decoded when the class loads.
  private static char[] toChars(String value)
  {
    // A one-character value gets an extra XOR with its own key before decode runs.
    char[] chars = value.toCharArray();
    if (chars.length == 1)
    {
      chars[0] ^= 0x37;
    }
    return chars;
  }

  private static String decode(char[] chars) {
    for (int j = 0; j < chars.length; j++)
    {
      int key;
      switch (j % 5)
      {
      case 0:
        key = 60;
        break;
      case 1:
        key = 64;
        break;
      case 2:
        key = 98;
        break;
      case 3:
        key = 97;
        break;
      default:
        key = 55;
        break;
      }
      chars[j] = (char)(chars[j] ^ key);
    }
    return new String(chars).intern();
  }
}
