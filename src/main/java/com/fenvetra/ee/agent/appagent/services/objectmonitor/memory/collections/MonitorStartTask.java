/*
 * A hook whose run turns off the monitoring rules, marks the monitor as resumed, and then logs and
 * publishes a message that includes the current sampling interval.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

class MonitorStartTask implements JavaSpecificHook
{
  private static final String[] messages = { 
    decodeString("".toCharArray()), 
    decodeString("".toCharArray()) };
  
  public void run()
  {
    // Rules are marked disabled and the primary rules are switched off before the resumed flag is
    // set.
    CollectionMonitorRules.setDisabled(true);
    CollectionMonitorRules.disablePrimary();
    // While the monitor is paused, isReady becomes true once this and released are both true.
    CollectionMonitor.setResumed(true);
    
    // interval is read when run executes, so the message shows its value at that moment.
    String msg = messages[0] + CollectionMonitor.interval + 
      messages[1];
    CollectionMonitor.getLogger().info(msg);
    CollectionMonitor.logEvent(msg);
  }
  
  // XOR-decodes an embedded string with a repeating five-character key
  private static String decodeString(char[] b) {
    int bLen = b.length;
    
    for (int i = 0; i < bLen; i++) {
      switch (i % 5) {
      case 0: 
        b[i] = ((char)(b[i] ^ '\002'));
        break;
      case 1: 
        b[i] = ((char)(b[i] ^ ']'));
        break;
      case 2: 
        b[i] = ((char)(b[i] ^ '{'));
        break;
      case 3: 
        b[i] = ((char)(b[i] ^ '\r'));
        break;
      default: 
        b[i] = ((char)(b[i] ^ '0'));
      }
    }
    return new String(b).intern();
  }
}
