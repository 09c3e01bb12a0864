/*
 * Turns an intercepted web-service call, described by a WebServiceCallInfo, into a backend
 * identity for transaction monitoring. configure() installs the shared rule collection and
 * precomputes hasBackendCondition. For each call, createExitCall() picks a name and a backend
 * rule. getProperties() and formatProperties() later read the rule it stored in backendConfig, so
 * createExitCall() must run first on the same instance. When the collection uses its default
 * backend, properties come from the service name, transport URL and vendor name instead of a rule,
 * and subclasses supply only the vendor name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCollection;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractWebServiceExitCall extends AbstractExitCallInterceptor2 {
  private static final Logger logger;
  /**
   * Shared by every instance and replaced whole by configure(); volatile so interceptor threads
   * see the new collection without locking.
   */
  private static volatile ExitCallCollection exitCallConfig;
  /**
   * Log messages and rule-identity names, filled once in the static block; index 8 is the identity
   * name that formatParameter maps to the operation name.
   */
  private static final String[] strings;
  
  /**
   * Rule chosen by createExitCall() for this call; it stays null in default-backend mode unless
   * the entry-point flag is set, and outside that mode getProperties() throws while it is null.
   */
  private BackendDefinition backendConfig = null;
  
  /**
   * Recomputed on every configure() call; true when the scanned rules refer to the strings[8]
   * identity, the one formatParameter resolves to the operation name.
   */
  private static volatile boolean hasBackendCondition = false;
  
  /**
   * Written twice by createExitCall(): first the URL or service-plus-vendor fallback, then the
   * rule-built name.
   */
  String resolvedName = null;

  public AbstractWebServiceExitCall() {}

  @Override
  public boolean isEnabled()
  {
    return exitCallConfig.isEnabled();
  }
  
  public static boolean hasBackendCondition() {
    return hasBackendCondition;
  }
  
  /**
   * The collection is replaced before the flag is computed because computeDiscoveryFlag() reads
   * exitCallConfig; the fixed web-service definition is passed as the collection's default.
   */
  public static void configure(List<BackendDefinition> backends, boolean enabled) {
    exitCallConfig = new ExitCallCollection(enabled, backends, BackendDefinition.getWebServiceBackend());
    hasBackendCondition = computeDiscoveryFlag();
  }
  
  /**
   * Rules are scanned only when a non-default backend is configured or
   * AbstractWebServiceEntryPoint.enabled is set. Without the flag, discovery conditions of matched
   * rules and then enabled identity options of each rule are searched until one names strings[8],
   * stopping at the first hit across all rules. With the flag, each while (!aggressive) loop ends
   * after one pass and the outer loop breaks after one rule, so only the first rule's first
   * condition and first option are checked.
   */
  private static boolean computeDiscoveryFlag() {
    boolean aggressive = AbstractWebServiceEntryPoint.enabled;
    boolean hasDiscovery = false;
    if (!exitCallConfig.useDefaultBackend() || aggressive)
    {
      for (BackendDefinition config : exitCallConfig.getBackends()) {
        if (config.isMatched()) {
          BackendDiscoveryCondition[] conditions = config.getDiscoveryConditions();
          int index = 0;
          do {
            if (index >= conditions.length)
              break;
            if (conditions[index].getIdentityName().equals(strings[8])) {
              hasDiscovery = true;
              
              if (!aggressive)
                break;
            }
            index++;
          } while (!aggressive);
        }
        
        if (!hasDiscovery) {
          BackendIdentityOption[] options = config.getIdentityOptions();
          int index = 0;
          do {
            if (index >= options.length)
              break;
            BackendIdentityOption option = options[index];
            if ((option.isEnabled()) && (option.getName().equals(strings[8]))) {
              hasDiscovery = true;
              
              if (!aggressive)
                break;
            }
            index++;
          } while (!aggressive);
        }
        
        // Equivalent to hasDiscovery || aggressive: in aggressive mode one rule is enough,
        // otherwise the first hit is enough.
        if ((hasDiscovery && !aggressive) || aggressive)
          break;
      }
    }
    return hasDiscovery;
  }



  /**
   * Set by the two-argument constructor; the no-argument constructor leaves it null, while
   * createExitCall, formatParameter and buildDefaultProperties all call methods on it.
   */
  WebServiceCallInfo info = null;
  public AbstractWebServiceExitCall(MethodExecutionEnvironment env, WebServiceCallInfo info)
  {
    super(env);
    this.info = info;
  }
  
  public WebServiceCallInfo getInfo() {
    return this.info;
  }

  @Override
  public BackendKey createExitCall()
  {
    // Provisional name: transport URL if non-empty, else service name directly followed by vendor
    // name, e.g. service "Orders" with vendor "V1" gives "OrdersV1". It is stored in the context
    // before any rule is consulted.
    ExitCallContext txContext = TransactionMonitorService.getTransactionMonitor().getExitCallContext();
    
    this.resolvedName = this.info.getTransportUrl();
    if (StringUtils.isEmpty(resolvedName)) {
      this.resolvedName = (this.info.getServiceName() + getVendorName());
    }
    txContext.setBackendName(resolvedName);

    // With no rules the call is only logged at warn level with the context type, and null is
    // returned instead of a key.
    if ((exitCallConfig.getBackends() == null) || (exitCallConfig.getBackends().isEmpty())) {
      logger.warn(strings[0] + txContext.getType().name());
      return null;
    }
    

    // In default-backend mode the first rule becomes the context's definition; unless the
    // entry-point flag is set, the provisional name is used directly as the key and rule matching
    // is skipped.
    if (exitCallConfig.useDefaultBackend()) {
      txContext.setBackendDefinition((BackendDefinition) exitCallConfig.getBackends().get(0));

      if (!AbstractWebServiceEntryPoint.enabled) {
        return createExitCallForKey(this.resolvedName);
      }
    }
    
    // Sized by the web-service definition's identity-adapter count; the same array is passed to
    // both selectMatchingRule and buildNameFromRule.
    String[] parameterNames = new String[BackendDefinition.getWebServiceBackend().getIdentityAdapters().length];
    
    this.backendConfig = selectMatchingRule(exitCallConfig.getBackends(), parameterNames, txContext, 
      this.environment.getInvokedObject());
    
    this.resolvedName = buildNameFromRule(this.backendConfig, parameterNames, txContext, 
      this.environment.getInvokedObject());
    // The context receives the same rule that this.backendConfig now holds for getProperties() and
    // formatProperties().
    txContext.setBackendDefinition(this.backendConfig);
    
    return createExitCallForKey(this.resolvedName);
  }



  @Override
  public String[] getParameterNames()
  {
    // A fresh all-null array on every call, one slot per identity adapter of the web-service
    // definition.
    String[] hosts = new String[BackendDefinition.getWebServiceBackend().getIdentityAdapters().length];
    return hosts;
  }



  @Override
  protected TransactionExitPointType getExitPointType()
  {
    return TransactionExitPointType.WEB_SERVICE;
  }



  @Override
  public String formatParameter(BackendNamingStrategy strategy, ExitCallContext txContext, Object invokedObject)
  {
    // Maps a strategy name to a value of this call: strings[4] to service name, [5] to transport
    // URL, [2] to vendor name, each falling back to strings[6] when empty. Names [8] and [7]
    // return operation name and SOAP action with no such fallback. Any other name is logged at
    // debug and raises IllegalStateException.
    if (strategy.getName().equals(strings[4])) {
      String host = this.info.getServiceName();
      if (!StringUtils.isEmpty(host)) return host;
      return strings[6];
    }
    if (strategy.getName().equals(strings[5])) {
      String uri = this.info.getTransportUrl();
      if (!StringUtils.isEmpty(uri)) return uri;
      return strings[6];
    }
    if (strategy.getName().equals(strings[2])) {
      if (!StringUtils.isEmpty(getVendorName())) return getVendorName();
      return strings[6];
    }
    if (strategy.getName().equals(strings[8])) {
      return this.info.getOperationName();
    }
    if (strategy.getName().equals(strings[7])) {
      return this.info.getSoapAction();
    }
    
    logger.debug(strings[3] + strategy.getName());
    throw new IllegalStateException(strings[1] + strategy.getName() + strings[9]);
  }










  @Override
  protected Map<String, String> getProperties(ExitCallContext txContext)
    throws Exception
  {
    // Default-backend mode always uses buildDefaultProperties(); otherwise the rule from
    // createExitCall() extracts the values through a fresh adapter-sized array. Reaching the throw
    // means backendConfig is still null.
    if (exitCallConfig.useDefaultBackend()) {
      return buildDefaultProperties();
    }
    if (this.backendConfig != null) {
      if (logger.isDebugEnabled())
        logger.debug(strings[10] + this.backendConfig.getName() + strings[12]);
      String[] parameterNames = new String[BackendDefinition.getWebServiceBackend().getIdentityAdapters().length];
      
      return extractParameters(parameterNames, this.backendConfig, txContext, this.environment
        .getInvokedObject());
    }
    throw new IllegalStateException(strings[11]);
  }


  /**
   * Six keys: one string constant followed by the names of five WebServiceExitCallConstants
   * values; configValues is a parallel array of the same length passed with it to composeName.
   */
  private static final String[] configKeys = { decode(toChars("")),
  WebServiceExitCallConstants.SERVICE_NAME.name(),
  WebServiceExitCallConstants.OPERATION_NAME.name(),
  WebServiceExitCallConstants.SOAP_ACTION.name(),
  WebServiceExitCallConstants.VENDOR_NAME.name(),
  WebServiceExitCallConstants.TRANSPORT_URL.name() };
  


  /**
   * Every slot starts null; one array shared by all instances through the static field.
   */
  private static final String[] configValues = new String[configKeys.length];
  




  protected Map<String, String> buildDefaultProperties()
    throws Exception
  {
    // Builds at most three entries. Without the entry-point flag it stops at the first non-empty
    // source: service name cut to 50 chars, else transport URL cut to 100, else vendor name cut to
    // 50, so service "Orders" yields a single SERVICE_NAME entry. With the flag each non-empty
    // source is added and the vendor entry is always added.
    boolean aggressive = AbstractWebServiceEntryPoint.enabled;
    Map<String, String> object = new HashMap();
    String name = this.info.getServiceName();
    if (!StringUtils.isEmpty(name)) {
      object.put(EnumUtils.enumName(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME), StringUtils.truncate(name, 50));
      if (!aggressive) return object;
    }
    String host = this.info.getTransportUrl();
    if (!StringUtils.isEmpty(host)) {
      object.put(EnumUtils.enumName(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL), StringUtils.truncate(host, 100));
      if (!aggressive) { return object;
      }
    }
    // Without the flag this is reached only when service name and transport URL are both empty.
    object.put(EnumUtils.enumName(WebServiceExitCallConstants.VENDOR_NAME, WebServiceExitCallConstants.VENDOR_NAME), StringUtils.truncate(getVendorName(), 50));
    return object;
  }
  
  @Override
  protected String formatProperties(Map<String, String> properties, Map<String, String> metadata) {
    String formattedName = null;
    // Default-backend mode ignores any rule and takes the first non-empty property via
    // fallbackValue(). With a rule, non-empty properties are composed into a name, and null or
    // empty properties fall back to the rule's own name; with no rule the result is null.
    if (exitCallConfig.useDefaultBackend()) return fallbackValue(properties, metadata);
    if (this.backendConfig != null) {
      if ((properties != null) && (!properties.isEmpty())) {
        formattedName = composeName(configKeys, configValues, properties, this.backendConfig);
      }
      else
      {
        formattedName = this.backendConfig.getName();
      }
    }
    
    return formattedName;
  }
  
  private String fallbackValue(Map<String, String> properties, Map<String, String> defaultProperties)
  {
    // Same precedence as buildDefaultProperties(): service name, then transport URL, then the
    // vendor name read from the subclass rather than from the map.
    String result = (String)properties.get(EnumUtils.enumName(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME));
    if (StringUtils.isEmpty(result)) {
      result = (String)properties.get(EnumUtils.enumName(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL));
      if (StringUtils.isEmpty(result))
        result = getVendorName();
    }
    return result;
  }
  
  /**
   * Used in the fallback backend name, the default properties and the vendor naming strategy.
   */
  protected abstract String getVendorName();

  // Prepares an encoded string constant for decode(char[]).
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    // Only a one-character input gets this extra XOR, so such a constant passes through two XORs
    // at index 0 once decode applies its key.
    if (chars.length == 1) {
      chars[0] ^= 0x56;
    }
    return chars;
  }

  // Decodes a string constant with a repeating five-value XOR key.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key depends only on position: index 7 takes the case-2 key because 7 % 5 = 2, and
      // index 10 wraps back to case 0.
      switch (i % 5) {
        case 0:
          key = 41;
          break;
        case 1:
          key = 102;
          break;
        case 2:
          key = 122;
          break;
        case 3:
          key = 99;
          break;
        default:
          key = 86;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning makes every decode of equal text return the same String instance.
    return new String(chars).intern();
  }
  
  static
  {
    // Runs after earlier static initializers such as configKeys, which call decode directly; the
    // message table is filled before the logger is created.
    String[] strs = new String[13];
    strs[0] = decode(toChars(""));
    strs[1] = decode(toChars(""));
    strs[2] = decode(toChars(""));
    strs[3] = decode(toChars(""));
    strs[4] = decode(toChars(""));
    strs[5] = decode(toChars(""));
    strs[6] = decode(toChars(""));
    strs[7] = decode(toChars(""));
    strs[8] = decode(toChars(""));
    strs[9] = decode(toChars(""));
    strs[10] = decode(toChars(""));
    strs[11] = decode(toChars(""));
    strs[12] = decode(toChars(""));
    strings = strs;
    
    logger = Logger.getLogger(decode(toChars("")));
    

    // Makes exitCallConfig non-null before configure() is first called, so isEnabled() can read
    // it.
    exitCallConfig = new ExitCallCollection();
  }
}
