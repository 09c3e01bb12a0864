/*
 * Static holder for snapshot-node requests waiting to be processed. It keeps a bounded queue of
 * 100, the request currently being worked on, a hasPending flag and a skew value. enqueue adds
 * requests and raises hasPending. poll takes the head under the class lock, lowers hasPending when
 * the queue is empty, and records the request it took as current. scheduleCleanup registers
 * ExpiredRequestCleaner, which removes stale entries under that same lock.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.ArrayBlockingQueue;

public class CallGraphRequestQueue
{
	static final Logger logger;
	private static ArrayBlockingQueue<ProcessSnapshotNodeRequest> requestQueue;
	private static volatile ProcessSnapshotNodeRequest currentRequest;

	/**
	 * Raised by enqueue for a non-empty array and lowered only when poll finds the queue empty.
	 */
	public static volatile boolean hasPending;

	/**
	 * Holds -1 until setSkew is called.
	 */
	private static long skew;

	/**
	 * 600000 ms is ten minutes and 120000 ms is two minutes, the same ages that
	 * ExpiredRequestCleaner applies to queued and current requests.
	 */
	private static final long MAX_AGE_MS = 600000L;
	private static final long SHORT_AGE_MS = 120000L;

	private static final String pollMessage;

	static {
		pollMessage = decode(toChars(""));
		logger = Logger.getLogger(decode(toChars("")));
		requestQueue = new ArrayBlockingQueue<ProcessSnapshotNodeRequest>(100);
		hasPending = false;
		skew = -1L;
	}

	public static void scheduleCleanup()
	{
		ExpiredRequestCleaner cleaner = new ExpiredRequestCleaner(
		        TransactionMonitorService.getInstance().getConfig().getSkewHandler());

		// The first run is 60 seconds after scheduling, then it repeats every 60 seconds.
		AgentConfiguration.getScheduler().schedule(cleaner, 60L, 60L, AgentTimeUnit.SECONDS);
	}

	public static void enqueue(ProcessSnapshotNodeRequest[] requests) {
		boolean shortCircuit = ProxyHealthMonitor.shortCircuit;
		if ((requests != null) && (requests.length != 0)) {
			for (ProcessSnapshotNodeRequest request : requests) {
				// offer drops a request without error when the queue is full. Sending 30 requests
				// into a queue that holds 80 keeps 20 of them. When shortCircuit is set, the loop
				// stops after the first request.
				requestQueue.offer(request);

				if (shortCircuit)
					break;
			}
			// Takes the class lock that poll and the cleaner also hold, so the flag changes in
			// order with them.
			synchronized (CallGraphRequestQueue.class) {
				hasPending = true;
			}
		}
	}

	public static ProcessSnapshotNodeRequest poll() {
		synchronized (CallGraphRequestQueue.class) {
			ProcessSnapshotNodeRequest request = requestQueue.poll();
			if (request == null) {
				hasPending = false;
				return null;
			}
			if (logger.isDebugEnabled()) {
				logger.debug(pollMessage + request.getId());
			}
			currentRequest = request;
			return request;
		}
	}

	/**
	 * Adds the milliseconds of each root, so roots of 40 and 15 give 55, and an empty array gives
	 * 0. shortCircuit limits the sum to the first root.
	 */
	public static int sumElapsedTime(ProcessCallGraphData callGraph) {
		boolean shortCircuit = ProxyHealthMonitor.shortCircuit;
		CallElement[] roots = callGraph.getCallGraph().getRoots();
		int sum = 0;
		for (CallElement root : roots) {
			sum += root.getTimeSpentInMilliSec();

			if (shortCircuit)
				break;
		}
		return sum;
	}

	public static void setSkew(long skew) {
		CallGraphRequestQueue.skew = skew;
	}

	public static long getSkew() {
		return skew;
	}

	public static ProcessSnapshotNodeRequest getCurrentRequest() {
		return currentRequest;
	}

	/**
	 * Clears under the class lock. setCurrentRequest takes no lock, because its caller, the
	 * cleaner, already holds it.
	 */
	public static void clearCurrentRequest()
	{
		synchronized (CallGraphRequestQueue.class) {
			currentRequest = null;
		}
	}

	static ProcessSnapshotNodeRequest peekCurrentRequest() {
		return currentRequest;
	}

	/**
	 * Returns its argument so that the caller can assign and use the value in one expression.
	 */
	static ProcessSnapshotNodeRequest setCurrentRequest(ProcessSnapshotNodeRequest request) {
		currentRequest = request; return request;
	}

	/**
	 * Returns the raw type, so callers cast it, as ExpiredRequestCleaner does.
	 */
	static ArrayBlockingQueue getRequestQueue() {
		return requestQueue;
	}

	// Applies the single-character mask step of the string decoding.
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x4e;
		}
		return chars;
	}

	// Decodes an XOR-masked string constant.
	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 46;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 44;
					break;
				case 3:
					key = 36;
					break;
				default:
					key = 78;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
