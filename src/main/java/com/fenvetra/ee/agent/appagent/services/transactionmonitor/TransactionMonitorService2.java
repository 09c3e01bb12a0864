/*
 * A concrete transaction monitor service that supplies its name, a DefaultEntryPointDetector as
 * its monitor and its own ServiceConfig as configuration. On initialize it registers a
 * ContinuingTransaction built on the inherited monitor context. The constructor and initialize
 * also read and update static state shared with ContinuingTransaction and AFastMethodInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DiscoveryStrategyResolver;
import com.fenvetra.matchrule.DefaultEntryPointDetector;
import com.fenvetra.matchrule.EntryPointDetector;

public class TransactionMonitorService2 extends AbstractTransactionMonitor2
{
  private ServiceConfig config = new ServiceConfig();
  private static final String name = decodeChars("".toCharArray());

  public TransactionMonitorService2()
  {
    super();
    // The counter is bumped only when AFastMethodInterceptor.controlFlag is set.
    int counter = ContinuingTransaction.flowCounter;
    if (AFastMethodInterceptor.controlFlag) {
      counter++;
      ContinuingTransaction.flowCounter = counter;
    }
  }

  @Override
  protected String getName() { return name; }

  @Override
  protected EntryPointDetector createMonitor()
  {
    return new DefaultEntryPointDetector();
  }

  @Override
  public DiscoveryStrategyResolver getConfig() {
    return this.config;
  }

  @Override
  protected void initialize() {
    // The counter is read before registration, so the flag toggle below depends on its value at
    // that point.
    int counter = ContinuingTransaction.flowCounter;
    // registry and monitorContext are inherited.
    registry.register(new ContinuingTransaction(this.monitorContext));
    if (counter != 0) {
      AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
    }
  }

  // Decodes an obfuscated string constant with a repeating five-character XOR key.
  private static String decodeChars(char[] value) {
    int m = value.length; for (int i = 0; m > i; i++) { value[i] = (char)(value[i] ^ new char[] { ';', 'W', '\\', '\030', 'z' }[(i % 5)]); } return new String(value).intern();
  }
}
