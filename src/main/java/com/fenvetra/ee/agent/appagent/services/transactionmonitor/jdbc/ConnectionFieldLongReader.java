/*
 * Supplies a long-valued connection metric: computeValue follows the reflective path held in
 * strings[1] from the given Connection and converts the result with the inherited toLong, while
 * getMetricName reports strings[0]. Both strings are fixed once in the static initializer, which
 * runs before any instance can exist.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

import java.sql.Connection;

public final class ConnectionFieldLongReader
  extends ConnectionMetricProvider
{
  private static final String[] strings;
  
  @Override
  protected long computeValue(Connection connection)
    throws ReflectionException2
  {
    return toLong(ReflectionHelper.getPathValue(connection, strings[1]));
  }
  
  @Override
  protected String getMetricName()
  {
    return strings[0];
  }
  
  static
  {
    String[] arrayOfString = new String[2];
    char[] chars = "".toCharArray();
    for (int j = 0; j < chars.length; j++) {
        // Each character is XORed with a key chosen by its index modulo 5, so index 7 uses the
        // third key value.
        chars[j] = ((char)(chars[j] ^ (j % 5 == 0 ? '6' : j % 5 == 1 ? '%' : j % 5 == 2 ? '.' : j % 5 == 3 ? 'o' : '0')));
    }
    arrayOfString[0] = new String(chars).intern();
    chars = "".toCharArray();
    for (int j = 0; j < chars.length; j++) {
        chars[j] = ((char)(chars[j] ^ (j % 5 == 0 ? '6' : j % 5 == 1 ? '%' : j % 5 == 2 ? '.' : j % 5 == 3 ? 'o' : '0')));
    }
    arrayOfString[1] = new String(chars).intern();
    strings = arrayOfString;
  }
}
