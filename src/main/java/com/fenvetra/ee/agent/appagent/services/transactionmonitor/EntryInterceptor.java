/*
 * Marks the current transaction context as active while an intercepted method runs. onMethodBegin
 * sets the flag and returns the context as the call's state, and onMethodEnd gets that state back
 * and clears the flag. When there is no current context, both sides do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class EntryInterceptor extends AbstractBciInterceptor {
	public static int flowState;


	  private static final int interceptorId;
	  
	  static Logger  logger;

	  private static final String name  ;
	  private static final String description  ;

	  public static int activeCount;

	  /*
	  message Definitions
	  */
	  private static final String messages[];


	  static{
		  String[] tmpMessage = new String[2];
		   name = s1_did("");
		   description = s1_did("");
		   
		   /*
		   logger messages
		   */
		   tmpMessage[0] = s1_did("");
		   tmpMessage[1] = s1_did("");
		   
		   messages = tmpMessage;
		   // The id is the ordinal of a registry enum constant, so it depends on that enum's
		   // order.
		   interceptorId = FastInterceptorClassRegistry.Id.NamingManagerInterceptor.ordinal();
		   logger = Logger.getLogger(s1_did(""));
	  }
	  
	  @Override
	  public int getInterceptorId() {
		  return interceptorId;
	  }	  
	  
	  /**
	   * return true to specify that we want to call onMethodEnd
	   */
	  @Override
	  public boolean shouldCallOnMethodEnd() {
		  return true;
	  }
	  
	  /**
	   * Marks the current transaction context as active.
	   * Returns TransactionContext2, or null if there is none
	   */
	  @Override
	  public Object onMethodBegin(Object source,
			  String className,
			  String methodName,
			  Object[] args,
			  int opaque) {

		  
		  TransactionContext2 ctx = TransactionMonitorHolder.getTransactionMonitor().getCurrentTransactionContext();
		  
		  // looks like we have a context
		  if (ctx != null) {
			  // The isDebugEnabled check skips building the message string when debug logging is
			  // off.
			  if (logger.isDebugEnabled())
				  logger.debug(messages[0] + methodName );
			  
			  // set this to be active
			  ctx.setActive(true);
		  }
		  
		  // The engine passes the returned value to onMethodEnd as state, so returning null turns
		  // the end handling into a no-op.
		  return ctx;
		  
	  }

	  @Override
	  public void onMethodEnd(Object state,
			  Object retVal,
			  String className,
			  String methodName,
			  Object[] args,
			  Throwable exception,
			  Object source,
			  int opaque ) {

		  // A null state means onMethodBegin found no context, so there is no flag to clear.
		  if (state == null)
			  return;

		  // The cast holds because onMethodBegin only returns a TransactionContext2 or null.
		  TransactionContext2 ctx = (TransactionContext2) state;
		  
		  if (logger.isDebugEnabled())
			  logger.debug(messages[1] + methodName );

		  // this transaction is not Active
		  ctx.setActive(false);
		 
	  }	  
	  	  
	  @Override
	  public String getName() {
		  return name;
	  }

	  @Override
	  public String getDescription() {
		  return description;
	  }

	  
	   /**
	    * Decodes a masked string constant.
	    */
	   private static String s1_did(String str) {
	    	char[] temp = str.toCharArray();
	    	// A one-character input is XORed with an extra value before the positional loop.
	    	if(temp.length==1) temp[0] ^= 0x47;
	        
	        int key;
	        for (int i = 0, l = temp.length; i < l; i++) {
	        	// The key cycles with period five over the character positions.
	        	switch(i%5) {
	        	case 0: key = 102; break;
	        	case 1: key = 110; break;
	        	case 2: key = 82; break;
	        	case 3: key = 18; break;
	        	default: key = 71;
	        	}
	            temp[i] ^= key;
	        }
	        return new String(temp).intern();
	    }
  	  
}
