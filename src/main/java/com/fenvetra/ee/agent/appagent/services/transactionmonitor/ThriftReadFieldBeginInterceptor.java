/*
 * Acts after a Thrift field-begin read returns: when the field's id equals
 * ServiceMonitorConfigurer.defaultShortValue, it resets ResponseBufferInterceptor state.
 * onMethodEnd acts only on a non-null state object and treats it as the field. It reads the id
 * either through the IThriftProtocolTField interface or by reflection on the field named by
 * STRINGS[1]. A failed interface cast switches the class to reflection for all later calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.boot.intf.IThriftProtocolTField;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ThriftReadFieldBeginInterceptor extends AbstractBciInterceptor
{
  private static final Logger LOG;
  private static final String NAME;
  private static final String DESCRIPTION;
  private static final int INTERCEPTOR_ID;

  /**
   * Starts from a property read in the static block, false unless that property sets it. It
   * becomes true after the first ClassCastException and is never set back to false; it is a plain
   * static shared by all instances.
   */
  private static boolean useReflection;

  private static final String[] STRINGS;

  @Override
  public Object onMethodBegin(Object obj, String className, String methodName, Object[] params, int ordinal)
  {
    // Nothing is recorded before the call.
    return null;
  }

  @Override
  public void onMethodEnd(Object obj, Object returnValue, String className, String methodName, Object[] params, Throwable throwable, Object state, int ordinal)
  {
    if (state != null) {
      Object tField = state;
      try {
        short id = 0;
        try
        {
          if (useReflection) {
            id = ((Short)ReflectionHelper.getFieldValue(tField, STRINGS[1], true)).shortValue();
            // When ServiceMonitorConfigurer.flowFlag is set, the interface read replaces the
            // reflected id, even in reflection mode.
            if (ServiceMonitorConfigurer.flowFlag) {
              id = ((IThriftProtocolTField)tField).getId();
            }
          } else {
            id = ((IThriftProtocolTField)tField).getId();
          }
        } catch (ClassCastException che) {
          id = ((Short)ReflectionHelper.getFieldValue(tField, STRINGS[1], true)).shortValue();
          useReflection = true;
        }

        // Compares boxed Short values with equals, so the match is by numeric value, not by
        // identity.
        if (ServiceMonitorConfigurer.defaultShortValue.equals(Short.valueOf(id))) {
          ResponseBufferInterceptor.resetState();

          if (LOG.isDebugEnabled())
            LOG.debug(STRINGS[2]);
        }
      }
      catch (ReflectionException e) {
        // Silent reflection errors are dropped and others are logged; in both cases no reset
        // happens.
        if (!e.isSilent())
          LOG.error(STRINGS[0], e);
      }
    }
  }

  @Override
  public int getInterceptorId()
  {
    return INTERCEPTOR_ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public boolean shouldCallOnMethodEnd() {
    // Both hooks return true, so the end hook runs and receives the call's return value.
    return true;
  }

  @Override
  public boolean shouldPassReturnValueToOnMethodEnd() {
    return true;
  }

  // First step of decoding an obfuscated string constant.
  private static char[] xorToChars(String s)
  {
    // A one-character input gets an extra XOR with 0x15 first; other lengths are left unchanged
    // here.
    char[] charArray = s.toCharArray();

    if (charArray.length == 1) {
      charArray[0] ^= 0x15;
    }
    return charArray;
  }

  // XORs each character with a repeating five-value key.
  private static String xorToString(char[] chars)
  {
    // Key is chosen by index modulo 5 and applied in place, and the result is interned.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 11;
          break;
        case 1:
          key = 19;
          break;
        case 2:
          key = 114;
          break;
        case 3:
          key = 104;
          break;
        default:
          key = 21;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }

    return new String(chars).intern();
  }

  static
  {
    String[] strings = new String[3];

    DESCRIPTION = xorToString(xorToChars(""));

    NAME = xorToString(xorToChars(""));

    strings[0] = xorToString(xorToChars(""));

    strings[1] = xorToString(xorToChars(""));

    strings[2] = xorToString(xorToChars(""));

    STRINGS = strings;

    LOG = Logger.getLogger(xorToString(xorToChars("")));

    // Taken from the registry enum's ordinal once, at class load.
    INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.ThriftReadFieldBeginInterceptor.ordinal();

    // The second argument is the default for StringUtil.toBoolean, so reflection mode stays off
    // unless the property turns it on.
    useReflection = StringUtil.toBoolean(PropertyUtil.getProperty(xorToString(xorToChars(""))), false);
  }
}
