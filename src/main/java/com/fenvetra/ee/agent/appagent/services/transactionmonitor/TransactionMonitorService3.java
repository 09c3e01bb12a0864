/*
 * Concrete transaction monitor that fills AbstractTransactionMonitor2's hooks with a fixed service
 * name, a DefaultTransactionMonitorHandler detector, a DefaultTransactionMonitorConfig and one
 * scheduled TransactionMonitorTask. The name is built once in the static block by position-keyed
 * XOR. The constructor and registerTasks also adjust the shared static values
 * TransactionMonitorTask.mode and AFastMethodInterceptor.flipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DiscoveryStrategyResolver;
import com.fenvetra.matchrule.DefaultTransactionMonitorHandler;
import com.fenvetra.matchrule.EntryPointDetector;

public class TransactionMonitorService3 extends AbstractTransactionMonitor2
{
  /**
   * Created with the instance; getConfig returns this same object on every call.
   */
  private DefaultTransactionMonitorConfig config = new DefaultTransactionMonitorConfig();

  private static final String serviceName;

  static
  {
    char[] chars = "".toCharArray();
    int i = chars.length;
    char[] buffer = chars;
    int j = 0;
    // Each character is XORed with one of five keys chosen by index mod 5, so index 7 uses the
    // third key, 'C'.
    while (i > j) {
      char c = buffer[j];
      char key;
      switch (j % 5)
      {
        case 0:
          key = '|';
          break;
        case 1:
          key = '\001';
          break;
        case 2:
          key = 'C';
          break;
        case 3:
          key = '\004';
          break;
        default:
          key = '\005';
      }

      buffer[j] = (char)(c ^ key);
      j++; i = buffer.length;
    }
    String decoded = new String(buffer).intern(); serviceName = decoded; int decodedLength = j; 
  }

  public TransactionMonitorService3()
  {
    int i = TransactionMonitorTask.mode;
    // When flipped is set, each constructed instance raises TransactionMonitorTask.mode by one.
    if (AFastMethodInterceptor.flipped)
    {
      i++;
      TransactionMonitorTask.mode = i;
    }
  }

  @Override
  protected String getServiceName()
  {
    return serviceName;
  }

  @Override
  protected EntryPointDetector createEntryPointDetector()
  {
    // A new handler is created on each call.
    return new DefaultTransactionMonitorHandler();
  }

  @Override
  public DiscoveryStrategyResolver getConfig()
  {
    return config;
  }

  @Override
  protected void registerTasks()
  {
    int i = TransactionMonitorTask.mode;
    // Schedules one task bound to monitorContext; a non-zero mode read before scheduling toggles
    // flipped afterwards.
    scheduler.schedule(new TransactionMonitorTask(monitorContext));
    if (i != 0)
      AFastMethodInterceptor.flipped = !AFastMethodInterceptor.flipped;
  }
}
