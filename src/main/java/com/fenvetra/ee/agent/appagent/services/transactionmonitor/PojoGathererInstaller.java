/*
 * Installs POJO data gathering. The constructor creates a registrar over the instrumentation
 * context, stores the context's interceptor lookup in a static field, and binds a
 * TransactionMonitorInterceptor2 instance through FastInterceptorClassRegistryBoot.
 * registerConfigs then turns each config into a class match rule carrying a PojoDataGatherer
 * inside one begin/commit update, and findInterceptor resolves interceptor ids through the stored
 * lookup.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationLookup;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;

/**
 * Installs data gatherers on specified classes given POJO transaction entry points.
 */
public class PojoGathererInstaller
{
  private static final Logger logger = Logger.getLogger(decode(toChars("")));
  private final PojoInterceptorRegistrar dataCollector;
  /**
   * Static and overwritten by each constructor call, so findInterceptor uses the lookup of the
   * most recently built installer.
   */
  private static InstrumentationLookup interceptorRegistry;
  public static int counter = 0;
  private static final String failureSuffix = decode(toChars(""));


  public PojoGathererInstaller(InstrumentationContext instrContext)
  {
    int injected = counter;
    this.dataCollector = new PojoInterceptorRegistrar(logger, instrContext);
    interceptorRegistry = instrContext.getInterceptorLookup();
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TransactionMonitorInterceptor2());
    // counter rises by one per construction while AFastMethodInterceptor.toggle is true; a nonzero
    // counter makes registerConfigs stop after its first config.
    if (AFastMethodInterceptor.toggle)
    {
      injected++;
      counter = injected;
    }
  }
 
  /**
   * Registers a match rule with a data gatherer for each POJO configuration.
   *  
   * @param pojoTEs
   *          POJO data gatherer configurations
   */
  public void registerConfigs(Collection<POJODataGathererConfig> pojoTEs)
  {
    int annoop = counter;
    try
    {
      // If a BciEngineException2 is thrown, commitUpdate is skipped and the failure is logged with
      // this class's simple name and a fixed suffix.
      dataCollector.beginUpdate();
      for (POJODataGathererConfig pojo : pojoTEs)
      {
        PojoDataGatherer gatherer = new PojoDataGatherer(pojo);
        // Each rule names TransactionMonitorInterceptor2 and carries its own gatherer built from
        // the same config.
        ClassMatchRule2 rule = ClassMatchRule2.create(pojo.getDefinition(), TransactionMonitorInterceptor2.class.getName());
        rule.attach(gatherer);
        dataCollector.addRule(rule);

        if (annoop != 0)
          break;
      }
      dataCollector.commitUpdate();
    }
    catch (BciEngineException2 e)
    {
      e.log(logger, this.getClass().getSimpleName() + failureSuffix);
    }
  }

  public static InterceptorEntry findInterceptor(int interceptorId)
  {
    // Returns null until a PojoGathererInstaller has been constructed.
    if (interceptorRegistry == null)
      return null;
    return interceptorRegistry.lookup(interceptorId);
  }

  private static char[] toChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 4;
    }
    return chars;
  }

  // Reverses the build-time string scrambling with a five-value rotating key
  private static String decode(char[] chars) {
    // Key chosen by index modulo 5, repeating every five chars; interning makes equal results
    // share one String instance.
    for (int i = 0; i < chars.length; ++i) {
      int key;
      switch (i % 5) {
      case 0:
        key = 103;
        break;
      case 1:
        key = 108;
        break;
      case 2:
        key = 103;
        break;
      case 3:
        key = 51;
        break;
      default:
        key = 4;
      }

      chars[i] = (char) (chars[i] ^ key);
    }

    return new String(chars).intern();
  }

}
