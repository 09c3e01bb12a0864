/*
 * Exposes request values read through RequestValueReader as an HttpRequestBase. The single value
 * and the name-to-value map are read lazily and kept until reset. The connection getters return
 * empty strings or -1 instead of real connection data.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestBase;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class RequestPropertyMap extends HttpRequestBase
{
   private static final Logger LOG = Logger.getLogger(xorToString("".toCharArray()));

  private Map<String, String> cachedValues = null;

  @Override
  public void reset() {
    // Clearing keeps the map object rather than nulling it; loadValues treats an empty map as not
    // loaded and reads it again on next use.
    if (this.cachedValues != null) {
      this.cachedValues.clear();
    }
    super.reset();
  }

  @Override
  public String getCachedValue()
  {
    // Read once and then reused, but a null result is not cached, so the reader is called again on
    // every call until it returns a value.
    if (this.cachedValue == null) {
      this.cachedValue = RequestValueReader.readValue(LOG, source);
    }
    return this.cachedValue;
  }

  @Override
  public String getValue(String name)
  {
    // Yields null for a name the map does not contain.
    return (String)loadValues().get(name);
  }

  private Map<String, String> loadValues() {
    // An empty map counts as not loaded, so a request that has no values is read again on every
    // lookup.
    if ((this.cachedValues == null) || (this.cachedValues.isEmpty())) {
      this.cachedValues = RequestValueReader.readValues(LOG, source);
    }
    return this.cachedValues;
  }

  @Override
  public String getRemoteAddress()
  {
    return "";
  }

  @Override
  public String getRemoteHost()
  {
    return "";
  }

  @Override
  public String getServerName()
  {
    return "";
  }

  @Override
  public int getServerPort()
  {
    return -1;
  }

  @Override
  public int getRemotePort()
  {
    return -1;
  }

  // Decodes an obfuscated string constant by XOR with a repeating five-value key.
  private static String xorToString(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 49;
          break;
        case 1:
          key = 83;
          break;
        case 2:
          key = 10;
          break;
        case 3:
          key = 98;
          break;
        default:
          key = 96;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }

    return new String(chars).intern();
  }
}
