/*
 * Periodic task that removes stale snapshot-node requests. Each run computes two cutoffs, now
 * minus ten minutes and now minus two minutes, and passes each through the clock's adjust. Holding
 * the CallGraphRequestQueue class lock, it then clears the current request if that request's
 * timestamp is at or before the two-minute cutoff. It also removes every queued request at or
 * before the ten-minute cutoff, logging each id.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.commonservices.ClockService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

import java.util.concurrent.ArrayBlockingQueue;

class ExpiredRequestCleaner
        implements JavaSpecificHook
{
	private ClockService clock;
	private static final String[] strings;

	static {
		String[] decoded = new String[2];
		decoded[0] = decode("");
		decoded[1] = decode("");
		strings = decoded;
	}

	ExpiredRequestCleaner(ClockService clock)
	{
		this.clock = clock;
	}

	@Override
	public void run()
	{
		boolean shortCircuit = ProxyHealthMonitor.shortCircuit;
		// At a current time of 1,000,000 ms, the raw cutoffs before adjust are 400,000 and
		// 880,000. A request stamped 500,000 stays in the queue, but it is cleared if it is the
		// current request.
		long max = this.clock.adjust(System.currentTimeMillis() - 600000L);
		long shortMax = this.clock.adjust(System.currentTimeMillis() - 120000L);

		synchronized (CallGraphRequestQueue.class) {
			if (CallGraphRequestQueue.peekCurrentRequest() != null) {
				if (shortMax >= CallGraphRequestQueue.peekCurrentRequest().getTimestamp()) {
					CallGraphRequestQueue.logger.info(strings[1] + CallGraphRequestQueue.peekCurrentRequest().getId());

					CallGraphRequestQueue.setCurrentRequest(null);
				}
			}
			// The ArrayBlockingQueue iterator is weakly consistent, so calling remove during this
			// loop throws no ConcurrentModificationException.
			for (ProcessSnapshotNodeRequest request : (ArrayBlockingQueue<ProcessSnapshotNodeRequest>) CallGraphRequestQueue.getRequestQueue()) {
				if (max >= request.getTimestamp()) {
					CallGraphRequestQueue.logger.info(strings[0] + request.getId());
					CallGraphRequestQueue.getRequestQueue().remove(request);
				}
				if (shortCircuit)
					break;
			}
		}
	}

	// Decodes an XOR-masked string constant.
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 109;
					break;
				case 1:
					key = 54;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 48;
					break;
				default:
					key = 99;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
