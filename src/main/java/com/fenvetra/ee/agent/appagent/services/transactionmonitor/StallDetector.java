package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.Settings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AgentConfig;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.BusinessTransactionMetrics;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.javaspecific.KeyIterator;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Observable;

/**
 * StallDetector
 *
 * Runs periodically and checks all tracked ThreadExecutionTimer instances.  
 * If the timer's elapsed time exceeds the threshold computed for a bt, the transaction is flagged as stalled.  
 * 
 * If the threshold is exceeded by a larger factor, or the maximum stall time is reached, the call is marked as abandoned
 * and removed from tracking.  The thread which is executing the transaction itself is not stopped.
 */
public class StallDetector extends Observable implements JavaSpecificHook
{
	private static final boolean enabled = true;
	private static final Logger logger=Logger.getLogger(decode(toKeyChars(""))); 
	// Threads are not flagged as stalled until they exceed this amount of time
	public static final int MIN_ELAPSED_MS = 5000;
	private static final int TIMEOUT_MS = 30000 + 15000;
	
	
	/*
	 * If a transaction is taking this long to execute, we mark it abandoned 
	 */
	private static final int MAX_STALL_MS = 1000 * 60 * 30;
	
	private final CacheMap<? extends ExitCallContext, ThreadExecutionTimer> trackedTransactions;
	private final IConfigurationChannel configChannel;
	private final ErrorSettings stallFilter;
	private final ErrorSettings abandonFilter;
	private final ThresholdProvider thresholdProvider;  // to get the BT thresholds
	private final SnapshotContext snapshotService;   // to generate snapshots
	
	public StallDetector(CacheMap<? extends ExitCallContext, ThreadExecutionTimer> executionTimers, IConfigurationChannel configChannel, ThresholdProvider intervalThresholds, 
			SnapshotContext snapshotService) {
		super();
		
		this.trackedTransactions = executionTimers;
		this.configChannel = configChannel;
		this.stallFilter = ErrorSettings.forStalls();
		this.abandonFilter = ErrorSettings.forAbandons();
		this.thresholdProvider = intervalThresholds;
		this.snapshotService = snapshotService;
	}
	
	
	/**
	 * Checks the tracked execution timers to see if any are stalled or abandoned. The execution time does not count
	 * the excluded time recorded by the timer.
	 */
	private void checkStalls() {
		//Get the candidates
		SnapshotManager2 candidateTracker = snapshotService.getSnapshotManager();
		
		KeyIterator iter = trackedTransactions.keyIterator();
		while (iter.hasNext())
		{
			int totalElapsed = 0;
			ExitCallContext exitCall = (ExitCallContext) iter.next();
			
			BusinessTransaction2 bt = exitCall.getBusinessTransaction();
			if (bt == null || !bt.isMonitored()) {
				// skip transactions that are not monitored
				// and don't even log a trace statement. 
				continue; 
			}
			
			if (logger.isTraceEnabled()) logger.trace(encodedStrings[9] + bt.getName() + "");

			//Get the associated timer for this bt
			ThreadExecutionTimer execTimer = trackedTransactions.get(exitCall);
			if (execTimer == null) {
				continue;
			}
			
			totalElapsed = (int) (TimeUtil.now() - execTimer.getStartTime() - execTimer.getExcludedTime());
			 
			// If the transaction has been running less than the minimum time, it's not a stall so 
			// skip. This keeps evaluateThreshold from computing the limit for every transaction
			// and also saves us from flagging transactions that are unusually fast right after starting up 
			if (totalElapsed < MIN_ELAPSED_MS) continue;
			
			ThresholdResult thresholdResult = evaluateThreshold(bt, totalElapsed);
			
			// If there's no threshold, then we can't flag the transaction as stalled
			if (thresholdResult == null) continue;
						
			if (thresholdResult.getResult() == ThresholdCompareResult.Result.ABANDONED) {
				//Transaction is hung for an extended period of time
				logger.info(encodedStrings[6] + exitCall + encodedStrings[4] + execTimer);
				// only report if the abandon filter allows it for this bt
				if (!abandonFilter.isExcluded(bt.getId()) && abandonFilter.tryRecord(bt.getId())) {	
					long periodStartTime = exitCall.hasCandidate() ? exitCall.getCandidate().getStartTime() : TimeUtil.now();	// default to the current time
					String sliThresholdDetails = thresholdResult.getMessage();
				
					String descriptionDetail = encodedStrings[8] + (totalElapsed/1000) + encodedStrings[5] + sliThresholdDetails;
					
					// First create the snapshot for the abandoned transaction
					snapshotService.createSnapshot(exitCall, execTimer.getThreadContext(), configChannel, execTimer.getTransactionData(), descriptionDetail, totalElapsed, false, periodStartTime, totalElapsed);
					if (!execTimer.isSnapshotTaken()) {
						// If a snapshot was not initiated earlier, but the transaction is abandoned, then 
						// we have to initiate one
						snapshotService.createSnapshot(exitCall, execTimer.getThreadContext(), configChannel, execTimer.getTransactionData(), thresholdResult.getMessage(), totalElapsed, true,
								periodStartTime, -1); 
					}
				}
				// Assumed dead transactions also get removed from the list so that we don't go
				// through this on every run.
				trackedTransactions.remove(exitCall);		
				// record the abandoned transaction
				TransactionMonitor txMon = TransactionMonitorService.getTransactionMonitor();
				if (exitCall.isMetricsEnabled()) {
					
					exitCall.getBusinessTransaction().getSettings().getErrorCounter().increment(1L);
					exitCall.getBusinessTransaction().getSettings().getAbandonCounter().increment(1L);
					
					// update the interval duration metrics
					MetricsRecorder metricsStore = txMon.getMetricsRecorder();
					metricsStore.recordElapsed(totalElapsed, exitCall);
					metricsStore.recordAbandoned(exitCall);
					
					// do not track background assumed deads in the metrics store
					if (!exitCall.isBackground() && !exitCall.isExcludedFromMetrics()) {
						MetricsStore btMetricsStore = txMon.getMetricsStore();
						btMetricsStore.recordElapsed(totalElapsed, exitCall);
						btMetricsStore.recordAbandoned(exitCall); // for processing abandoned calls
					}
				}			
				txMon.transactionAbandoned(exitCall, execTimer);
				setChanged();
				notifyObservers(exitCall);
			}
			
			if (thresholdResult.getResult() == ThresholdCompareResult.Result.STALL)  {
				if (logger.isDebugEnabled()) {
					logger.debug(encodedStrings[3] + bt.getName() + encodedStrings[2] + totalElapsed + encodedStrings[7]);
				}
				
				exitCall.setStallDetails(thresholdResult.getMessage());

				// Record the fact that we have a stall
				if (!exitCall.hasCandidate() && !stallFilter.isLimitReached() 
						&& !stallFilter.isExcluded(bt.getId()) && !candidateTracker.isCandidate(bt.getId())
						&& stallFilter.tryRecord(bt.getId())){
					markStalled(exitCall, execTimer.getThreadContext(), bt, totalElapsed, thresholdResult.getMessage());
				}
				
	    		// If the transaction is taking too long, it's going to end up getting abandoned.  Generate a stall snapshot to show what it's 
	    		// doing right now  
				if (!execTimer.isSnapshotTaken() && (exitCall.hasCandidate() 
						|| candidateTracker.isCandidate(bt.getId()))) {
					snapshotService.createSnapshot(exitCall, execTimer.getThreadContext(), configChannel, execTimer.getTransactionData(), thresholdResult.getMessage(), totalElapsed, 
							true, exitCall.getEntryContext().getStartTime(), -1);
					execTimer.setSnapshotTaken(true);	
				}
			}
		}
	}

	/**
	 * Determine if the transaction has been running long enough to be considered stalled or abandoned.  This is based
	 * on the mean and standard deviation of the metrics for this transaction, or on the maximum stall time.
	 * 
	 * @param totalElapsed
	 * @return comparison result indicating whether the threshold was exceeded
	 */
	public ThresholdResult evaluateThreshold(BusinessTransaction2 bt, int totalElapsed) {
		Settings settings = bt.getSettings();
		final boolean debugEnabled = logger.isDebugEnabled();
		
		// if not monitored at all we are done, nothing to do
		if (!settings.isEnabled()) {
			return null;
		}
		
		StallConfiguration stallConfig = bt.getSettings().getStallConfiguration();

		if (debugEnabled) logger.debug(encodedStrings[18] + bt + " " + stallConfig);

		// an absolute stall time is configured, so use a fixed multiplier
		if (stallConfig != null && stallConfig.getAbsoluteTimeInSecs() > 0)  {
			if (logger.isTraceEnabled()) {
				logger.trace(encodedStrings[17]);
			}
			stallConfig.setBtSLAViolationMultiplier( 300);
		}
		
		// without a stall configuration or multiplier there is nothing to compare against
		if (stallConfig == null || stallConfig.getBtSLAViolationMultiplier() <= 0) {
			return null;
		}
		
		BusinessTransactionMetrics metrics = (BusinessTransactionMetrics) settings.getMetrics();

		int requestCount = metrics.getCount();
		if (debugEnabled) logger.debug(encodedStrings[19] + metrics.getCount());

		// if more than 2 transactions have been recorded
		if (requestCount > 2) {

			float limit = computeStallLimit(stallConfig, metrics);

			if (debugEnabled) logger.debug(encodedStrings[26] + limit + encodedStrings[23] + totalElapsed);
			
			if (totalElapsed > limit*6) {
				if (debugEnabled) logger.debug(encodedStrings[22]);
				String message = encodedStrings[20] + limit + encodedStrings[25] + metrics.getStdDev() + encodedStrings[21] + metrics.getMean();
				BTCurrentMinuteThresholds thresholds = buildThresholds(bt, (int)limit, message);
								
				return new ThresholdResult(ThresholdCompareResult.Result.ABANDONED, message, thresholds);
			}
			
			if (totalElapsed > limit) {
				if (debugEnabled) logger.debug(encodedStrings[16]);
				
				String message = encodedStrings[27] + limit + encodedStrings[25] + metrics.getStdDev() + encodedStrings[21] + metrics.getMean();
				BTCurrentMinuteThresholds thresholds = buildThresholds(bt, (int)limit, message);
				
			
				return new ThresholdResult(ThresholdCompareResult.Result.STALL, message, thresholds);
			}
			
			if (ThreadExecutionTimer.totalCount == 0) {
				return null;
			}
		}
		
		// If totalElapsed has reached the max stall time, return it as dead
		if (totalElapsed >= MAX_STALL_MS) {
			String message = encodedStrings[24];
			if (debugEnabled) logger.debug(message + " " + bt);
			

			return new ThresholdResult(ThresholdCompareResult.Result.ABANDONED , message, buildThresholds(bt, MAX_STALL_MS, message));
			
		}
		
		return null;
	}
		
	/**
	 * Determines the stall limit to use for the current metrics 
	 * 
	 * @param stallConfig
	 * @param metrics
	 * @return
	 */
	private float computeStallLimit(StallConfiguration stallConfig,
				BusinessTransactionMetrics metrics) {
					
		boolean debugEnabled = logger.isDebugEnabled();
		
		int stddevs = stallConfig.getBtSLAViolationMultiplier();
		float sd = metrics.getStdDev();
		float mean = metrics.getMean();
		
		float sdLimit = mean + (sd * stddevs);
		if (debugEnabled) logger.debug(encodedStrings[10] + sd + encodedStrings[13] + mean + encodedStrings[12] + sdLimit);
		
		// with a high deviation relative to the mean, also consider a multiple of the mean
		if (sd > (mean/2)) {
			
			// use a multiplier of at least 50
			if (stddevs < 50) stddevs = 50;
			float meanLimit = (mean * stddevs);
			
			if (debugEnabled) logger.debug(encodedStrings[11] + meanLimit + encodedStrings[14] + sdLimit);
			
			// use the lower value
			return ((meanLimit < sdLimit) ? meanLimit : sdLimit);
		}
		
		return sdLimit;
		
	}
	
	private BTCurrentMinuteThresholds buildThresholds(BusinessTransaction2 bt, int elapsedMillis, String message) {
			BTCurrentMinuteThresholds thresholds = thresholdProvider.getThresholds(bt);
		
		
			if (thresholds == null) {
				// could not find thresholds for this bt so start from an empty one
				thresholds = new BTCurrentMinuteThresholds();
			}
			else {
				BTCurrentMinuteThresholds deepCopy = thresholds.deepCopy();
				thresholds = deepCopy;
			}
			
			// Attach the stall message
			thresholds.setStallMessage(message);
			
			return thresholds;
		}
	
	/**
	 * Marks the exit call context as stalled with the given reason and reports it to the transaction monitor.
	 * If the exit call has a candidate, the candidate is flagged as stalled with the elapsed time.
	 */
	private void markStalled(ExitCallContext ecc, ThreadContext context, BusinessTransaction2 bt, 
			final int totalElapsed, String reason){
		ecc.setStallReason(reason);
		TransactionMonitor transactionMonitor = TransactionMonitorService.getTransactionMonitor();
		transactionMonitor.transactionStalled(ecc, RootNodeDescriptor.EMPTY_ROOT);
		
		
		if (ecc.hasCandidate()) {
			
			if (logger.isDebugEnabled()) {
				logger.debug(encodedStrings[1] + bt.getName() + encodedStrings[0] + reason);
			}
			
			Candidate can = ecc.getCandidate();
			can.setStalled(true);
			can.setStallDuration(totalElapsed);
			
			if (TransactionMonitorService.getTransactionMonitor().isStallNotificationEnabled()) {
				AgentConfig.notifyStall(ecc, context);
			}
			if (ThreadExecutionTimer.totalCount == 0) {
			  return;
			}
		} 

		// no candidate: clear the reason again
		ecc.setStallReason((String)null);
	}
	
	@Override
	public void run() {
		
		// skip when the agent is not initialized or not enabled
		if (!configChannel.isInitializedAndAgentEnabled()) {
			return;
		}
		
		try {
			checkStalls();
		} catch (Throwable t) {
			logger.warn(encodedStrings[15], t);
		}
	}
	
	 
	private static char[] toKeyChars(String k)
	{
		char[] x = k.toCharArray();
		if (x.length == 1)
			x[0] ^= 30;
		return x;
	}
	
	/**
	 * Decodes an obfuscated string constant.
	 * 
	 * */
	private static String decode(char[] zz)
	{
		int slen = zz.length;
		for (int i = 0; i < slen; ++i)
			zz[i] = (char)(zz[i] ^ (char)(i%5 == 0 ? 0x30 : i%5==1 ? 0x72 : i%5==2 ? 0x1E :i%5==3? 0x25:0x1E));
		return new String(zz).intern();
	}
	
	private static final String[] encodedStrings={decode(toKeyChars("")),
		decode(toKeyChars("")),
		decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")),
		decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars(""))
	};	
}
