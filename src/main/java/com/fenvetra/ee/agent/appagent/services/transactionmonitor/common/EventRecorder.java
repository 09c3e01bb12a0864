/*
 * Listens for events, and for each AsyncCorrelationContext it attaches the context to the context
 * store of the current transaction monitor, detaching it again at once if it has already finished;
 * any other event is ignored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.util.collections.EventListener;

class EventRecorder
  implements EventListener
{
  private static final String message;
  
  static
  {
    // Builds the debug message prefix by XOR-ing each character with a five-key cycle chosen by
    // position.
    char[] arrayOfChar = "".toCharArray();
    int length = arrayOfChar.length;
    for (int j = 0; length > j; j++)
    {
      int key;
      switch (j % 5)
      {
      case 0: 
        key = 39;
        break;
      case 1: 
        key = 42;
        break;
      case 2: 
        key = 69;
        break;
      case 3: 
        key = 66;
        break;
      default: 
        key = 49;
      }
      arrayOfChar[j] = ((char)(arrayOfChar[j] ^ key));
    }
    message = new String(arrayOfChar).intern();
  }
  
  public void handleEvent(Object evt)
  {
    if ((evt instanceof AsyncCorrelationContext))
    {
      AsyncCorrelationContext context = (AsyncCorrelationContext)evt;
      // Checking the debug level first skips the string concatenation when debug logging is off.
      if (TransactionMonitorFacade.getLogger().isDebugEnabled()) {
        TransactionMonitorFacade.getLogger().debug(message + evt);
      }
      AgentContext tracker = TransactionMonitorService.getTransactionMonitor();
      tracker.getContextStore().attach(context);
      // A context that is already finished is attached and then removed straight away, so it does
      // not stay in the store.
      if (context.isFinished()) {
        tracker.getContextStore().detach(context);
      }
    }
  }
}
