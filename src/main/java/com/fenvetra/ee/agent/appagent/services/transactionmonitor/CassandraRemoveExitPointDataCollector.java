/*
 * Identifies one exit-call interceptor to the agent and picks which call arguments are recorded as
 * properties. The id is the ordinal of a registry enum constant, and the name, description and
 * logger name are built once in static initialisation by prepare and decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraRemoveExitPointDataCollector extends ThriftExitCallInterceptor {
  private static final String interceptorName;
  
  private static final String interceptorDescription = decode(prepare(""));
  
  private static final Logger LOG7;
  
  private static final int interceptorId;
  
  @Override
  protected void addProperties(Object object, Object[] params, List<NameValuePair> props) {
    // Records the first argument as a raw value, the second by its named fields and the fourth as
    // a string. The third argument is skipped, and params must hold at least four entries or
    // indexing throws.
    addRawValue(params[0], props);
    addNamedFields(params[1], props);
    addStringProperty(params[3], props);
  }
  
  @Override
  public int getInterceptorId() {
    return interceptorId;
  }
  
  @Override
  public String getName() {
    return interceptorName;
  }
  
  @Override
  public String getDescription() {
    return interceptorDescription;
  }
  
  private static char[] prepare(String s) {
    char[] chars = s.toCharArray();
    if ((chars.length == 1)) {
      chars[0] = (char)(chars[0] ^ 0x6A);
    } 
    return chars;
  }
  
  /**
   * XORs each char in place with one of five keys chosen by index mod 5, then returns the interned
   * string.
   */
  private static String decode(char[] chars) {
    for (int i = 0, length = chars.length; i < length; i++) {
      switch (i % 5) {
        case 0:
          chars[i] = (char)(chars[i] ^ 0x1A);
          break;
        case 1:
          chars[i] = (char)(chars[i] ^ 0x46);
          break;
        case 2:
          chars[i] = (char)(chars[i] ^ 0x1F);
          break;
        case 3:
          chars[i] = (char)(chars[i] ^ 0x1E);
          break;
        default:
          chars[i] = (char)(chars[i] ^ 0x6A); break;
      } 
    } 
    return (new String(chars)).intern();
  }
  
  static {
    interceptorName = decode(prepare(""));
    LOG7 = Logger.getLogger(decode(prepare("")));
    interceptorId = FastInterceptorClassRegistry.Id.CassandraRemoveExitPointInterceptor.ordinal();
  }
}
