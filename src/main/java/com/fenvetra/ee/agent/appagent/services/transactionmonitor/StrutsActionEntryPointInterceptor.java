/*
 * Names transactions that start at a framework action entry point. buildRequestInfo checks whether
 * the intercepted object is a subclass of a class looked up by name, and picks one of two resolver
 * calls on the call arguments accordingly. onTransactionStarted then registers the entry point
 * under the resolved name. The looked-up class and the flag that turns the lookup off are static,
 * so every instance and thread shares them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class StrutsActionEntryPointInterceptor extends EntryPointInterceptorBase {
  private static final String[] strings;
  
  private static final int interceptorId;
  
  private static Logger LOG8;
  
  private static final String interceptorName;
  
  private static final String interceptorDescription;
  
  /**
   * Loaded once through the class loader of the first intercepted object, then reused for all
   * later objects.
   */
  private static Class cachedActionClass;
  
  private static boolean strutsClassLookupEnabled;

  @Override
  public int getInterceptorId() {
    return interceptorId;
  }
  
  @Override
  protected TransactionContext3 buildRequestInfo(InterceptionContext interceptionContext, Object impl, String base, String sub, Object[] callArgs, int metricFrameId) {
    if (LOG8.isDebugEnabled())
      LOG8.debug(strings[4] + impl.getClass().getName()); 
    // Once the lookup has failed, this check is skipped and every call takes the fallback resolver
    // below.
    if (strutsClassLookupEnabled)
      try {
        Class strutsActionClass = impl.getClass();
        if (cachedActionClass == null)
          cachedActionClass = Class.forName(strings[1], true, strutsActionClass.getClassLoader()); 
        // For a subclass, the name is resolved from the class of the third argument and the value
        // of the fifth, so callArgs must hold at least five entries.
        if (cachedActionClass.isAssignableFrom(strutsActionClass)) {
          if (LOG8.isDebugEnabled())
            LOG8.debug(strings[3] + base + strings[5]); 
          TransactionNameResolver txnNameResolver = (TransactionNameResolver)interceptionContext.getComponent(TransactionNameResolver.class);
          return txnNameResolver.resolveFromPath(callArgs[2].getClass(), callArgs[4]);
        } 
      } catch (ClassNotFoundException e) {
        LOG8.error(e.getMessage(), e);
        strutsClassLookupEnabled = false;
      }  
    if (LOG8.isDebugEnabled())
      LOG8.debug(strings[2] + base + strings[5]); 
    // Fallback path: resolves from the class of the second argument and the value of the third,
    // with the flag passed as true.
    TransactionNameResolver resolver = (TransactionNameResolver)interceptionContext.getComponent(TransactionNameResolver.class);
    return resolver.resolveWithContext(callArgs[1].getClass(), callArgs[2], Boolean.valueOf(true));
  }
  
  @Override
  protected void onTransactionStarted(InterceptionContext interceptionContext, String dataCenterId, TransactionContext3 ctx) {
    // The context is assumed to be the resolver returned by buildRequestInfo. Nothing is
    // registered when it or its resolved name is null, and the registered name is the resolved
    // name prefixed with strings[0].
    TransactionNameResolver txnNameResolver = (TransactionNameResolver)ctx;
    if (txnNameResolver != null && txnNameResolver.getResolvedName() != null)
      ComponentIdentity.getTransactionMonitor().getEntryPointRegistry().registerEntryPoint(txnNameResolver.getTargetClassName(), CallType.STRUTS_ACTION, strings[0] + txnNameResolver.getResolvedName()); 
  }
  
  @Override
  public TransactionEntryPointType getEntryPointType() {
    return TransactionEntryPointType.STRUTS_ACTION;
  }
  
  @Override
  public String getName() {
    return interceptorName;
  }
  
  @Override
  public String getDescription() {
    return interceptorDescription;
  }
  
  private static char[] prepare(String encoded) {
    char[] chars = encoded.toCharArray();
    if ((chars.length == 1)) {
      chars[0] = (char)(chars[0] ^ 0x1A);
    } 
    return chars;
  }
  
  private static String decode(char[] chars) {
    for (int i = 0, length = chars.length; i < length; i++) {
      switch (i % 5) {
        case 0:
          chars[i] = (char)(chars[i] ^ 0x2B);
          break;
        case 1:
          chars[i] = (char)(chars[i] ^ 0x7E);
          break;
        case 2:
          chars[i] = (char)(chars[i] ^ 0x79);
          break;
        case 3:
          chars[i] = (char)(chars[i] ^ 0x2D);
          break;
        default:
          chars[i] = (char)(chars[i] ^ 0x1A); break;
      } 
    } 
    return (new String(chars)).intern();
  }
  
  static {
    String[] values = new String[6];
    interceptorName = decode(prepare(""));
    interceptorDescription = decode(prepare(""));
    values[0] = decode(prepare(""));
    values[1] = decode(prepare(""));
    values[2] = decode(prepare(""));
    values[3] = decode(prepare(""));
    values[4] = decode(prepare(""));
    values[5] = decode(prepare(""));
    strings = values;
    interceptorId = FastInterceptorClassRegistry.Id.StrutsActionInterceptor.ordinal();
    LOG8 = Logger.getLogger(decode(prepare("")));
    // Lookup starts enabled with no cached class, so the first call performs the load.
    cachedActionClass = null;
    strutsClassLookupEnabled = true;
  }
}
