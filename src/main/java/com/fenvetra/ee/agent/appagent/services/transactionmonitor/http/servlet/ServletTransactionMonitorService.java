/*
 * Servlet variant of the transaction monitor service. Configuration is split between two helpers:
 * a ServletTransactionMonitor that holds match rules and service endpoints, and a
 * ServiceConfigurator that receives the engine and registers interceptors. initialize starts both
 * only when the transaction config is enabled. Later updates to config, endpoints or match points
 * are forwarded to the monitor and re-run with execute, but only while the service is active.
 * Entry-point detection uses a BaseMatchPointRule and a ServletEntryPointDetector bound to the
 * shared context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.matchrule.BaseMatchPointRule;
import com.fenvetra.matchrule.EntryPointDetector;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigUpdate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DiscoveryStrategyResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ServletNamingConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionKey;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ServletTransactionMonitorService extends AbstractTransactionMonitorService
{
  private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

  /**
   * Receives every rule and endpoint change; each forwarded change except a clear is followed by
   * execute so that it takes effect.
   */
  private final ServletTransactionMonitor matchHandler = new ServletTransactionMonitor();

  /**
   * Gets its config in configure and its engine in initialize, and registers interceptors only
   * after both have run.
   */
  private final ServiceConfigurator dataHandler = new ServiceConfigurator();

  /**
   * Returned as-is by getStrategyResolver, so callers share this one mutable instance.
   */
  private ServletNamingConfig namingConfig = new ServletNamingConfig();

  private static final String[] constants = { xorDecode(toXorChars("")), xorDecode(toXorChars("")) };

  @Override
  public void configure(ConfigData configData, IConfigManager iConfigManager)
  {
    // Both helpers get the same config data and manager, so configure is expected to run before
    // initialize.
    this.matchHandler.configure(configData, iConfigManager);
    this.dataHandler.initialize(configData, iConfigManager);
  }

  @Override
  protected EntryPointDetector createEntryPointDetector()
  {
    return new BaseMatchPointRule();
  }

  @Override
  public DiscoveryStrategyResolver getStrategyResolver()
  {
    return this.namingConfig;
  }

  @Override
  protected void registerEntryPointDetector()
  {
    this.entryPointRegistry.register(new ServletEntryPointDetector(this.context));
  }

  @Override
  public void onConfigUpdate(ConfigUpdate c) throws TransactionKey
  {
    // The base class handles the update first, so getTransactionConfig below reads the state left
    // by that call.
    super.onConfigUpdate(c);
    if (this.isActive())
    {
      this.matchHandler.updateConfig(getTransactionConfig());
      this.matchHandler.execute();
    }
  }

  @Override
  public void setServiceEndpointDefinitions(List<ServiceEndpointDefinition> excludedData)
  {
    // Stores the definitions in the base class first, so getServiceEndpoints returns the merged
    // endpoints that are then passed to the monitor.
    super.setServiceEndpointDefinitions(excludedData);
    if (this.isActive())
    {
      this.matchHandler.setServiceEndpoints(this.getServiceEndpoints());
      this.matchHandler.execute();
    }
  }

  @Override
  public void setServiceEndpointMatchConfigs(List<ServiceEndpointMatchConfig> class_configs)
  {
    super.setServiceEndpointMatchConfigs(class_configs);
    if (this.isActive())
    {
      this.matchHandler.setServiceEndpoints(this.getServiceEndpoints());
      this.matchHandler.execute();
    }
  }

  @Override
  public void updateMatchPointConfig(TransactionMatchPointConfig config)
  {
    if (this.isActive())
    {
      this.matchHandler.updateConfig(config);
      this.matchHandler.execute();
    }
  }

  @Override
  public void clearMatchPointConfig()
  {
    if (this.isActive())
    {
      // Clearing passes null and, unlike the other update methods, does not call execute.
      this.matchHandler.updateConfig((TransactionMatchPointConfig) null);
    }
  }

  @Override
  protected String getServiceName()
  {
    return constants[0];
  }

  @Override
  public void initialize(InstrumentationContext insteadOfSystemProperties, SnapshotContext snapshotContext)
  {
    // The monitor gets the current transaction config and endpoints here, before the enabled
    // check, so it holds them even when monitoring starts disabled.
    this.matchHandler.initialize(insteadOfSystemProperties, snapshotContext, getTransactionConfig(), this.getServiceEndpoints());
    this.dataHandler.setEngine(insteadOfSystemProperties);

    boolean enabled = this.getTransactionConfig().isEnabled();
    logger.info(constants[1] + enabled);
    // When the config is disabled, nothing executes and no interceptors are registered until a
    // later update arrives while the service is active.
    if (enabled)
    {
      this.matchHandler.execute();
      this.dataHandler.registerInterceptors();
    }
  }

  @Override
  public void stop()
  {
    // Stopping is not supported, so any caller gets an UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  private static char[] toXorChars(String input)
  {
    char[] result = input.toCharArray();
    // Only a one-character input is XORed here first; all other inputs pass straight to xorDecode.
    if (result.length == 1) {
      result[0] = (char) (result[0] ^ '\006');
    }
    return result;
  }

  private static String xorDecode(char[] encoded) {
    // Each character is XORed with a 5-character repeating key, and the result is interned.
    for (int i = 0; i < encoded.length; i++) {
      encoded[i] = (char) (encoded[i] ^ "\015\026N\036\006".charAt(i % 5));
    }
    return new String(encoded).intern();
  }
}
