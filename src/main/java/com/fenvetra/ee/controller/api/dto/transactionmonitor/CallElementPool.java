/*
 * Keeps one shared stack of reusable CallElement objects. obtain pops the most recently released
 * element or builds a new one when the stack is empty, release resets an element and pushes it
 * back, and clear empties the stack, all while holding the list's own lock.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;

public class CallElementPool {

	
	public static final ArrayList<CallElement> pool = new ArrayList<CallElement>();
	
	private static final int MAX_POOL_SIZE = 10000; 
	
	public static CallElement obtain() {
		
		synchronized (pool) {
			int size = pool.size();
			
			if  ( size == 0) {
				return new CallElement();
			}
			else {
				return CollectionUtil.removeAt(pool, size - 1);
			}
		}		
	}
	
	public static void release(CallElement element) {
		synchronized (pool) {
			//put a limit on the pool contents. Emptying pool on demand can be done by calling CallElementPool.clear()
			if(pool.size() < MAX_POOL_SIZE) {
				element.reset();
				if(element.getResolvedCall() != null){
					CustomReceiverExitInterceptor.release(element.getResolvedCall()); 
				}
				// Once the pool holds MAX_POOL_SIZE elements, a released element is dropped
				// without being reset.
				pool.add(element);
			}
			
		}
		
	}
	
	public static void clear(){
		synchronized (pool) {
			pool.clear();
		}
		
	}
	
}
