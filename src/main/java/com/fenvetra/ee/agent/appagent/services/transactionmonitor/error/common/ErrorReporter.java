/*
 * Takes error reports, filters them and queues them on a bounded queue that a scheduled
 * ErrorEventProcessor drains. The constructor creates this queue, passes it to the dispatcher and
 * builds the other parts around that dispatcher: an IgnoredExceptionFilter, an ErrorMonitorTask
 * and an EventListener. It then schedules both the dispatcher and an ErrorReportTask. report goes
 * through tryEnqueue, which rejects an error when the queue is full, when the current transaction
 * declines it, when the dispatcher is over capacity or when it is discarding. Otherwise it
 * enqueues the error and registers an id for it. Ignore rules are forwarded to static ErrorFactory
 * methods, so they apply globally. start must be called to run the listener, and shutdown stops
 * every component.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.EventListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusErrorDetector;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ErrorReporter
        implements ErrorProcessor {
    private static Logger log = Logger.getLogger(decode(prepare("")));

    /**
     * Given in seconds. The short constructor uses this value both as the dispatcher's first delay
     * and as its period.
     */
    private static long initialDelay = 10L;

    /**
     * Given in seconds, this is the ErrorReportTask period in every constructor. The long
     * constructor's parameter of the same name shadows it, so that code must qualify it with the
     * class name.
     */
    private static long reportInterval = 60L;
    private static int queueCapacity = 5000;
    private static final String[] messages = { decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")) };
    private final IgnoredExceptionFilter ignoreFilter;
    private final EventListener idResolver;
    private final ErrorMonitorTask dataStore;
    private final BlockingQueue<ErrorInfo> queue;
    private final ErrorEventProcessor dispatcher;
    /**
     * Each flag lets its log message through once, then is set to false; nothing in this class
     * sets it back. volatile makes the change visible to other reporting threads.
     */
    volatile boolean queueFullLogged = true;
    volatile boolean filteredLogged = true;

    /**
     * Passes 10 seconds as both the delay and the interval, and 5000 as the queue bound.
     */
    ErrorReporter(IConfigManager configManager, AgentServices agentServices, AgentContext context, HttpStatusErrorDetector httpDetector) {
        this(configManager, agentServices, AgentConfiguration.getScheduler(), initialDelay, initialDelay, queueCapacity, context, httpDetector);
    }

    /**
     * The queue must exist before the dispatcher, which takes it. The dispatcher must exist before
     * the monitor task and the listener, which both take it. Building the filter also registers it
     * with ErrorFactory.
     */
    ErrorReporter(IConfigManager configManager, AgentServices agentServices, Scheduler scheduler, long reportDelay, long reportInterval, int storeCapacity, AgentContext context, HttpStatusErrorDetector httpDetector) {
        this.ignoreFilter = new IgnoredExceptionFilter(configManager);
        // ArrayBlockingQueue throws IllegalArgumentException when storeCapacity is below 1.
        this.queue = new ArrayBlockingQueue<>(storeCapacity);
        this.dispatcher = new ErrorEventProcessor(this.queue, configManager.getIConfigChannel(), agentServices, context, scheduler, httpDetector);
        this.dataStore = new ErrorMonitorTask(configManager.getIConfigChannel(), this.dispatcher);
        this.idResolver = new EventListener(configManager, this.dispatcher);
        scheduler.schedule(this.dispatcher, reportDelay, reportInterval, AgentTimeUnit.SECONDS);
        scheduler.schedule(new ErrorReportTask(this, this.dispatcher), ErrorReporter.reportInterval, ErrorReporter.reportInterval, AgentTimeUnit.SECONDS);

        log.info(messages[3]);
    }

    public EventListener getIdResolver() {
        return this.idResolver;
    }

    public ErrorEventProcessor getDispatcher() {
        return this.dispatcher;
    }

    /**
     * The queue is cleared before the dispatcher stops, so errors still waiting are dropped
     * instead of processed.
     */
    public void shutdown() {
        this.queue.clear();
        this.dispatcher.shutdown();
        this.dataStore.shutdown();
        this.idResolver.shutdown();
    }

    /**
     * Only the listener is started here; both scheduled tasks already run from construction.
     */
    public void start() {
        this.idResolver.start();
    }

    /**
     * Registers on the static ErrorFactory, so every ErrorReporter instance shares these matches.
     */
    void registerMatches(String[] compoundKeys, StringMatch[] matches) {
        ErrorFactory.registerMatches(compoundKeys, matches);
    }

    void registerMatches(StringMatch[] matches) {
        ErrorFactory.registerMatches(matches);
    }

    public void setIgnoredExceptions(String[] exceptionNames, StringMatch[] messageMatches) {
        registerMatches(exceptionNames, messageMatches);
    }

    public void setIgnoredLoggerMessages(StringMatch[] messageMatches) {
        registerMatches(messageMatches);
    }

    /**
     * Returns true only when the error was placed on the queue.
     */
    boolean report(ErrorInfo errorInfo) {
        return tryEnqueue(errorInfo);
    }

    private boolean tryEnqueue(ErrorInfo errorInfo) {
        // The queue check runs first. With remaining capacity 0, the error is rejected without
        // consulting the transaction, and the full-queue message is logged only if it has not been
        // logged before.
        if (this.queue.remainingCapacity() == 0) {
            logQueueFull(errorInfo);
            return false;
        }

        TransactionContext2 transactionContext = TransactionMonitorService.getTransactionMonitor().getTransactionContext();
        // Agent internal errors skip the per-transaction shouldReport check, as do errors raised
        // outside any transaction.
        if ((transactionContext != null) && (errorInfo.getErrorType() != ErrorType.AGENT_INTERNAL_ERROR) && (!transactionContext.shouldReport(errorInfo))) {
            return false;
        }

        if (isCapacityExceeded()) {
            logFiltered(errorInfo);
            return false;
        }

        // A discarded error is still passed to registerError in markRejected, so the dispatcher
        // counts it.
        if (isDiscarding()) {
            markRejected(errorInfo);
            return false;
        }

        // offer can still fail here if other threads filled the queue after the earlier capacity
        // check.
        boolean succeeded = this.queue.offer(errorInfo);
        if (!succeeded) {
            logQueueFull(errorInfo);
            if (ErrorFlags.mode == 0) {
                return succeeded;
            }
        }

        // An id of -1 marks an error that has not been registered yet; any other id is kept
        // unchanged.
        if (errorInfo.getId() == -1L) {
            errorInfo.setId(this.dispatcher.registerError(errorInfo));
        }

        return succeeded;
    }

    public boolean isCapacityExceeded() {
        return this.dispatcher.isCapacityExceeded();
    }

    public boolean isDiscarding() {
        return this.dispatcher.isDiscarding();
    }

    /**
     * Logs the queue contents and the rejected error, only on the first full-queue event.
     */
    private void logQueueFull(ErrorInfo errorInfo) {
        if (this.queueFullLogged) {
            this.queueFullLogged = false;
            log.info(messages[1] + CollectionUtil.describe(this.queue) + messages[0] + errorInfo);
        }
    }

    /**
     * A negative result from registerError sets the error's id to -3; a non-negative result leaves
     * the id unchanged.
     */
    private void markRejected(ErrorInfo errorInfo) {
        long rejectedMetric = this.dispatcher.registerError(errorInfo);
        if (rejectedMetric < 0L)
            errorInfo.setId(-3L);
    }

    private void logFiltered(ErrorInfo errorInfo) {
        if (this.filteredLogged) {
            this.filteredLogged = false;
            log.info(messages[2] + errorInfo);
        }
    }

    /**
     * This and the next three methods delegate to the dispatcher, which owns the counters and
     * histograms.
     */
    public Map<String, Long> getStatistics() {
        return this.dispatcher.getStatistics();
    }

    public void recordError(ErrorInfo error) {
        this.dispatcher.recordError(error);
    }

    long getMetricValue(int metricIndex) {
        return this.dispatcher.getMetricValue(metricIndex);
    }

    HttpContext getErrorHistogram(int metricIndex) {
        return this.dispatcher.getErrorHistogram(metricIndex);
    }

    /**
     * toCharArray returns a new array, so decode can overwrite it without changing the literal.
     */
    private static char[] prepare(String name) {
        char[] chars = name.toCharArray();

        // single-character strings get an extra XOR step
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 0x1F);
        }

        return chars;
    }

    // Decodes an XOR-obfuscated string with a five-character repeating key.
    private static String decode(char[] pass) {
        int xorMax = 5;
        int key;

        for (int i = 0; i < pass.length; i++) {
            switch (i % xorMax)
            {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 31;
                    break;
            }

            pass[i] = (char)(pass[i] ^ key);
        }
        return new String(pass).intern();
    }
}
