/*
 * Specializes the shared transaction service for ASP.NET entry points. It supplies an
 * AspRuleStateHolder as the detection context, a ConfigHolder as its discovery strategy resolver,
 * and a MonitorListener bound to that context. applyNamingScheme picks a naming scheme from
 * NamingSchemeRegistry. It writes the scheme into the live discovery config when one exists, or
 * parks it in a static field. applyConfig then lays any parked scheme over each new config after
 * the superclass has applied it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.AspRuleStateHolder;
import com.fenvetra.matchrule.EntryPointDetector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigUpdate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DiscoveryStrategyResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AspDotNetTransactionService extends AbstractTransactionService
{
  private static final Logger logger;
  /**
   * Decoded once at class load. Indexes 0 and 1 are the keys applyNamingScheme passes to
   * NamingSchemeRegistry.find, with 1 used when isAlternative is true. Index 2 is the agent name.
   */
  private static final String[] strings = { decode(xorChars("")), decode(xorChars("")), decode(xorChars("")) };

  static {
    logger = Logger.getLogger(decode(xorChars("")));
  }

  @Override
  protected String getAgentName()
  {
    return strings[2];
  }

  /**
   * Returned by getMonitorConfig, so it serves as this service's DiscoveryStrategyResolver; each
   * service object has its own.
   */
  private ConfigHolder monitorConfig = new ConfigHolder();

  @Override
  protected EntryPointDetector createContext()
  {
    return new AspRuleStateHolder();
  }

  @Override
  public DiscoveryStrategyResolver getMonitorConfig() {
    return this.monitorConfig;
  }

  @Override
  protected void registerListeners()
  {
    int counter = NamingSchemeRegistry.counter;
    // The listener is built from the context held by this service, so it sees the detector that
    // createContext supplied.
    this.listenerRegistry.addListener(new MonitorListener(this.context));
    if (counter != 0){
       AFastMethodInterceptor.controlFlag = AFastMethodInterceptor.controlFlag ^ true;
    }
  }

  @Override
  public void applyConfig(ConfigUpdate groupEntry)
    throws TransactionKey
  {
    // The superclass runs first, then the pending scheme is written over the discovery config. The
    // field is not cleared here, so the same scheme is reapplied on every later update until
    // applyNamingScheme resets it.
    super.applyConfig(groupEntry);
    if (namingScheme != null)
      getTransactionConfig().getDiscoveryConfig().setNamingScheme(namingScheme);
  }

  /**
   * Pending naming scheme. It is static, so it is shared by all instances; null means there is
   * nothing to reapply in applyConfig.
   */
  private static com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme namingScheme = null;

  /**
   * Finds the registered ASP.NET service and returns at once if there is none. It then looks up
   * the scheme keyed by strings[1] when isAlternative is true and by strings[0] otherwise.
   */
  public static void applyNamingScheme(boolean isAlternative)
  {
    int counter = NamingSchemeRegistry.counter;
    AspDotNetTransactionService transactionService = (AspDotNetTransactionService)TransactionMonitorService.getEntryPointDemarcator(
      TransactionEntryPointType.ASP_DOTNET);
    if (transactionService == null) {
      return;
    }
    // Cleared before the lookup, so a failed lookup or a null result leaves no stale scheme for
    // applyConfig to reapply.
    namingScheme = null;
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme nscheme = NamingSchemeRegistry.find(isAlternative ? strings[1] : strings[0]);
    if (nscheme == null) {
      return;
    }
    // When there is no transaction config or discovery config yet, the scheme is only parked for
    // applyConfig. Otherwise it is applied to the live config at once.
    if ((transactionService.getTransactionConfig() == null) || (transactionService.getTransactionConfig().getDiscoveryConfig() == null))
    {
      namingScheme = nscheme;
    }
    else {
      transactionService.getTransactionConfig().getDiscoveryConfig().setNamingScheme(nscheme);
      if (counter != 0) {
        namingScheme = nscheme;
      }
    }
    if (AFastMethodInterceptor.controlFlag) {
      counter++;
      NamingSchemeRegistry.counter = counter;
    }
  }

  /**
   * Only a one-character input is altered here, by XOR with 103, before decode applies its
   * per-position keys; longer input passes through unchanged.
   */
  private static char[] xorChars(String target)
  {
    char[] enc_chars = target.toCharArray();
    if (enc_chars.length == 1) {
      enc_chars[0] ^= 103;
    }

    return enc_chars;
  }

  // XOR-decodes an obfuscated string constant with a repeating five-value key.
  private static String decode(char[] enc_chars)
  {
    for (int pos = 0, size = enc_chars.length; pos < size; pos++)
    {
      int key;
      switch (pos % 5) {
      case 0:
        key = 116; break;
      case 1:
        key = 123; break;
      case 2:
        key = 61; break;
      case 3:
        key = 94; break;
      default:
        key = 103; break;
      }
      enc_chars[pos] = (char) (enc_chars[pos] ^ key);
    }

    // intern returns the pooled canonical instance, so equal decoded constants share one String
    // object.
    return new String(enc_chars).intern();
  }
}
