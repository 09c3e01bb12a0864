/*
 * Supplies the controller connection settings that AbstractControllerSettings asks for, reading
 * them from an AgentConfiguration injected through setConfig. Until a configuration is set, the
 * host, port and machine id lookups throw IllegalStateException, the agent reports itself
 * disabled, and the node id is null. Starting runs the superclass start, then registers this
 * instance with the kernel, and change notifications are handed to RequestLogger as a request
 * pair.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.RequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AgentConfiguration;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.commonservices.AbstractControllerSettings;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ControllerSettings
  extends AbstractControllerSettings
{
  public static final int UPDATE_INTERVAL_MILLIS = 300000;
  /**
   * Volatile so that a configuration set by one thread is seen by getters on another thread; it
   * stays null until setConfig is called.
   */
  private volatile AgentConfiguration config;
  /**
   * Built once with the 300000 ms (five-minute) interval, and getInterval returns this same
   * instance on every call.
   */
  private final Counter interval = new CounterState(UPDATE_INTERVAL_MILLIS);
  public static int startCount;
  public static int callCount = 0;
  private static final String[] STRINGS = { "", "", "" };
  
  public ControllerSettings()
  {
    super(new LoggerAdapter(Logger.getLogger(STRINGS[1])));
  }
  
  @Override
  protected String getControllerHost()
  {
    if (this.config == null) {
      throw new IllegalStateException(STRINGS[2]);
    }
    return this.config.getControllerHost();
  }
  
  @Override
  protected int getControllerPort()
  {
    if (this.config == null) {
      throw new IllegalStateException(STRINGS[2]);
    }
    return this.config.getControllerPort();
  }
  
  @Override
  protected String getMachineId()
  {
    if (this.config == null) {
      throw new IllegalStateException(STRINGS[2]);
    }
    return this.config.getMachineID();
  }
  
  @Override
  protected boolean isAgentDisabled()
  {
    if (this.config == null) {
      return true;
    }
    return !this.config.isInitializedAndAgentEnabled();
  }
  
  @Override
  protected String getNodeIdString()
  {
    if (this.config == null) {
      return null;
    }
    return this.config.getNodeIDString();
  }
  
  public boolean isEnabled()
  {
    return !isAgentDisabled();
  }

  public Counter getInterval()
  {
    return this.interval;
  }

  public void setConfig(AgentConfiguration config) {
    this.config = config;
  }
  
  @Override
  public void notifyChange(ControllerRequest first, ControllerRequest second)
  {
    RequestLogger.logRequestPair(STRINGS[0], first, second);
  }
  
  @Override
  public void start(long time)
  {
    // The count is read before super.start and the kernel registration, so when counting is
    // enabled startCount ends one higher than on entry, replacing any change those calls made to
    // it.
    int count = startCount;
    super.start(time);
    AgentKernelLoader.getKernel().register(this);
    if (AFastMethodInterceptor.countingEnabled) {
      startCount = count + 1;
    }
  }
}
