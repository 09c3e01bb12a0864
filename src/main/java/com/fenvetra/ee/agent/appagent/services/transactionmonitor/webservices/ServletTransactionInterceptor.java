/*
 * Entry-point interceptor that reports the registry ordinal of the Axis2 service interceptor
 * constant and returns one shared Axis2ServiceHandlerFactory. It also exposes a name and
 * description, built once at class load by XORing each character with a five-value key chosen by
 * its index modulo 5.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class ServletTransactionInterceptor extends AbstractWebServiceEntryPoint
{

  /**
   * Because this is an ordinal, it depends on the declaration order of the enum constants.
   */
  private static final int interceptorId =
    FastInterceptorClassRegistry.Id.Axis2ServiceInterceptor.ordinal();

  private static Axis2ServiceHandlerFactory handler = new Axis2ServiceHandlerFactory();

  public static int registeredCount;

  public static int controlState;

  private static final String name =
    decode("");

  private static final String description =
    decode("");

  @Override
  public int getInterceptorId()
  {
    return interceptorId;
  }

  @Override
  protected InterceptorFactory createHandler()
  {
    return handler;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  private static String decode(final String s)
  {
    final char[] chars = s.toCharArray();
    for (int loop = 0, n = chars.length; loop < n; loop++)
    {
      chars[loop] = (char)(chars[loop]^((loop%5)==0?1:((loop%5)==1?11:((loop%5)==2?86:((loop%5)==3?48:47)))));
    }
    return (new String(chars).intern());
  }
}
