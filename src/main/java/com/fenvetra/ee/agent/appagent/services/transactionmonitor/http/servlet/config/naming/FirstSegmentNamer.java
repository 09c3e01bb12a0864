/*
 * Names a transaction by the first of the values the request holds under a name taken from the
 * naming properties under keyName. A null array from getValues gives null, and an empty array also
 * gives null after ArrayIndexOutOfBoundsException is caught and logged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class FirstSegmentNamer extends AbstractServletNamer
{
  private static final Logger logger = Logger.getLogger(decode(toChars("")));
  public static final String keyName = decode(toChars(""));
  private static final String[] messages = { decode(toChars("")), decode(toChars("")), decode(toChars("")) };

  @Override
  public String resolve(TransactionContext3 context, Map<String, String> properties)
  {
    HttpRequestInfo request = (HttpRequestInfo)context;
    // A missing key gives a null name, which is still passed to getValues.
    String name = properties.get(keyName);
    if (logger.isDebugEnabled())
      logger.debug(messages[1] + name + "");
    String[] values = request.getValues(name);
    if (values != null)
    {
      if (logger.isDebugEnabled()) {
        logger.debug(messages[0] + name + "");
      }
      try
      {
        // Only the first value counts: values {"a", "b"} name the transaction "a".
        return values[0];
      }
      catch (ArrayIndexOutOfBoundsException ex)
      {
        // Logged at debug without the isDebugEnabled guard used elsewhere.
        logger.debug(messages[2] + name + ""); }
    }
    return null;
  }

  // String constants are stored encoded and decoded when the class loads.
  private static char[] toChars(String value)
  {
    char[] chars = value.toCharArray();
    if (chars.length == 1)
    {
      chars[0] ^= 0x12;
    }
    return chars;
  }

  /**
   * Index 12 takes the third of five keys, since 12 % 5 = 2.
   */
  private static String decode(char[] chars) {
    for (int j = 0; j < chars.length; j++)
    {
      int key;
      switch (j % 5)
      {
      case 0:
        key = 19;
        break;
      case 1:
        key = 79;
        break;
      case 2:
        key = 27;
        break;
      case 3:
        key = 75;
        break;
      default:
        key = 18;
        break;
      }
      chars[j] = (char)(chars[j] ^ key);
    }
    return new String(chars).intern();
  }
}
