/*
 * Client-side web-service exit call that reuses AbstractWebServiceExitCall's behavior and only
 * supplies a vendor name. That name is built once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Interceptor for "client side" of web service methods
 */
public class WebServiceTransactionInterceptor extends AbstractWebServiceExitCall {


  public WebServiceTransactionInterceptor(MethodExecutionEnvironment env, WebServiceCallInfo exitCallContext) {
    super(env, exitCallContext);
  }

  @Override
  protected String getVendorName() {
    return vendorName;
  }

  private static final String vendorName;

  static {
    // Builds vendorName by XORing each character with a key picked by index modulo 5, then interns
    // it so every caller of getVendorName shares one String.
    char[] chars = "".toCharArray();
    int length;
    int i = 0;
    for (length = chars.length; length > i; ++i) {
      int dl;
      switch (i % 5) {
        case 0:
          dl = 40;
          break;
        case 1:
          dl = 49;
          break;
        case 2:
          dl = 3;
          break;
        case 3:
          dl = 58;
          break;
        default:
          dl = 114;
      }
      chars[i] ^= (char) dl;
    }
    vendorName = new String(chars).intern();
  }

}
