/*
 * Chooses how instances are counted by probing the system class loader for a class named in
 * strings. If that class loads, createCounter returns a new JmapHistoCounter; otherwise it logs
 * and reports a message and returns null, so callers must handle a null counter.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.util.logging.AgentLogger;

class InstanceCounterFactory {
  private static final String[] strings = new String[]{
          "".intern(),
          "".intern()
  };

  static InstanceCounter createCounter(AgentLogger logger, AgentServices services){
    InstanceCounterFactory.InstanceCountingMechanism strategy = detectMechanism();
    JmapHistoCounter counter = null;
    if(strategy == InstanceCounterFactory.InstanceCountingMechanism.JMAP_HISTO){
      counter = new JmapHistoCounter();
    }
    else{
      String msg = strings[0];
      logger.info(msg);
      InstanceCountHelper.reportMessage(services, msg);
    }

    return counter;
  }

  /**
   * Only ClassNotFoundException is caught, and only the system class loader is asked, so a class
   * visible just to other loaders counts as absent.
   */
  private static InstanceCounterFactory.InstanceCountingMechanism detectMechanism(){
    Class probeClass = null;
    try{
      probeClass = ClassLoader.getSystemClassLoader().loadClass(strings[1]);
    }
    catch(ClassNotFoundException e){
      // class not available, no mechanism
    }

    if(probeClass != null)return InstanceCounterFactory.InstanceCountingMechanism.JMAP_HISTO;

    return InstanceCounterFactory.InstanceCountingMechanism.NONE;
  }

  enum InstanceCountingMechanism {
    JMAP_HISTO,
    NONE
  }
}
