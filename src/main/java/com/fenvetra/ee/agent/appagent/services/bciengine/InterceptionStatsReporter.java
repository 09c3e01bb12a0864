/*
 * Collects timing counters per interceptor class and per method name, and writes them out as
 * periodic text reports. Interceptors call recordInvocation and recordInvocationSplit, which add
 * nanosecond durations to counter objects kept in concurrent maps. reportStats later reads and
 * zeroes those counters, converts them into millisecond means and prints them to reportOut and
 * detailOut, while logSampledTrace writes stack traces to traceOut. initialize pushes the starting
 * configuration through a PropertyListener and registers it for later changes. The package-level
 * accessors let other code in this package turn reporting on, change the interval, restart the
 * scheduler and replace the output streams. All label text comes from strings decoded in the
 * static block.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.util.DiscardOutputStream;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reports aggregate stats about interceptor executions.
 */
public final class InterceptionStatsReporter {

    /**
     * Label fragments looked up by index when reports, traces and file notices are built; indices
     * 0 to 37 are all filled by the static block.
     */
    private final static String[] messages;

    private static final String separatorText;

    /**
     * The three public config keys are used by initialize both to read starting values and to
     * register for changes.
     */
    public static final String configKey3;

    private static final String textQ;

    public static final String configKey1;

    private static final String textR;

    public static final String configKey2;

    /**
     * Set last in the static block, from a decoded name.
     */
    private final static Logger logger;

    static {
        // The size 38 must cover the highest index filled below, which is 37.
        messages = new String[36 + 2];

        String encodedSeparator = "";
        separatorText = decodeString(toXorChars(encodedSeparator));

        String encodedConfigKey3 = "";
        configKey3 = decodeString(toXorChars(encodedConfigKey3));

        String encodedTextQ = "";
        textQ = decodeString(toXorChars(encodedTextQ));

        String encodedConfigKey1 = "";
        configKey1 = decodeString(toXorChars(encodedConfigKey1));

        String encodedTextR = "";
        textR = decodeString(toXorChars(encodedTextR));

        String encodedConfigKey2 = "";
        configKey2 = decodeString(toXorChars(encodedConfigKey2));

        String encodedMessage0 = "";
        messages[0] = decodeString(toXorChars(encodedMessage0));
        String encodedMessage1 = "";
        messages[1] = decodeString(toXorChars(encodedMessage1));
        String encodedMessage2 = "";
        messages[2] = decodeString(toXorChars(encodedMessage2));
        String encodedMessage3 = "";
        messages[3] = decodeString(toXorChars(encodedMessage3));
        String encodedMessage4 = "";
        messages[4] = decodeString(toXorChars(encodedMessage4));
        String encodedMessage5 = "";
        messages[5] = decodeString(toXorChars(encodedMessage5));
        String encodedMessage6 = "";
        messages[6] = decodeString(toXorChars(encodedMessage6));
        String encodedMessage7 = "";
        messages[7] = decodeString(toXorChars(encodedMessage7));
        String encodedMessage8 = "";
        messages[8] = decodeString(toXorChars(encodedMessage8));
        String encodedMessage9 = "";
        messages[9] = decodeString(toXorChars(encodedMessage9));
        String encodedMessage10 = "";
        messages[10] = decodeString(toXorChars(encodedMessage10));
        String encodedMessage11 = "";
        messages[11] = decodeString(toXorChars(encodedMessage11));
        String encodedMessage12 = "";
        messages[12] = decodeString(toXorChars(encodedMessage12));
        String encodedMessage13 = "";
        messages[13] = decodeString(toXorChars(encodedMessage13));
        String encodedMessage14 = "";
        messages[14] = decodeString(toXorChars(encodedMessage14));
        String encodedMessage15 = "";
        messages[15] = decodeString(toXorChars(encodedMessage15));
        String encodedMessage16 = "";
        messages[16] = decodeString(toXorChars(encodedMessage16));
        String encodedMessage17 = "";
        messages[17] = decodeString(toXorChars(encodedMessage17));
        String encodedMessage18 = "";
        messages[18] = decodeString(toXorChars(encodedMessage18));
        String encodedMessage19 = "";
        messages[19] = decodeString(toXorChars(encodedMessage19));
        String encodedMessage20 = "";
        messages[20] = decodeString(toXorChars(encodedMessage20));
        String encodedMessage21 = "";
        messages[21] = decodeString(toXorChars(encodedMessage21));
        String encodedMessage22 = "";
        messages[22] = decodeString(toXorChars(encodedMessage22));
        String encodedMessage23 = "";
        messages[23] = decodeString(toXorChars(encodedMessage23));
        String encodedMessage24 = "";
        messages[24] = decodeString(toXorChars(encodedMessage24));
        String encodedMessage25 = "";
        messages[25] = decodeString(toXorChars(encodedMessage25));
        String encodedMessage26 = "";
        messages[26] = decodeString(toXorChars(encodedMessage26));
        String encodedMessage27 = "";
        messages[27] = decodeString(toXorChars(encodedMessage27));
        String encodedMessage28 = "";
        messages[28] = decodeString(toXorChars(encodedMessage28));
        String encodedMessage29 = "";
        messages[29] = decodeString(toXorChars(encodedMessage29));
        String encodedMessage30 = "";
        messages[30] = decodeString(toXorChars(encodedMessage30));
        String encodedMessage31 = "";
        messages[31] = decodeString(toXorChars(encodedMessage31));
        String encodedMessage32 = "";
        messages[32] = decodeString(toXorChars(encodedMessage32));
        String encodedMessage33 = "";
        messages[33] = decodeString(toXorChars(encodedMessage33));
        String encodedMessage34 = "";
        messages[34] = decodeString(toXorChars(encodedMessage34));
        String encodedMessage35 = "";
        messages[35] = decodeString(toXorChars(encodedMessage35));
        String encodedMessage36 = "";
        messages[36] = decodeString(toXorChars(encodedMessage36));
        String encodedMessage37 = "";
        messages[37] = decodeString(toXorChars(encodedMessage37));
        logger = Logger.getLogger(decodeString(toXorChars("")));
    }

    /**
     * Used as both the initial delay and the period of the report schedule until a different
     * interval is set.
     */
    private final static int DEFAULT_INTERVAL = 60;

    /**
     * Divisor that turns nanoseconds into milliseconds; for example 25,000,000 ns / 1,000,000 = 25
     * ms.
     */
    private final static int ONE_MILLION = 1000000;

    private static PropertyListener propertyListener = new PropertyListener();

    // default enabled state
    private static volatile boolean enabled = false;

    /**
     * Read by restartScheduler each time it builds a schedule, so a new value only takes effect
     * after the scheduler is restarted.
     */
    private static AtomicInteger intervalSeconds = new AtomicInteger(DEFAULT_INTERVAL);

    /**
     * Counters per interceptor class, created the first time a class records anything and zeroed
     * by each report rather than removed.
     */
    private static Map<Class<? extends AbstractMethodInterceptor>, ClassCounters> countersByClass = new ConcurrentHashMap<Class<? extends AbstractMethodInterceptor>, ClassCounters>();
    private static Map<String, MethodCounters> countersByName = new ConcurrentHashMap<String, MethodCounters>();
    /**
     * Trace sampling rate per interceptor class; a missing entry or a value of zero or less turns
     * tracing off for that class.
     */
    private static Map<Class<? extends AbstractMethodInterceptor>, Integer> sampleRateByClass = new ConcurrentHashMap<Class<? extends AbstractMethodInterceptor>, Integer>();

    /**
     * Zero means no report has been written yet, so the first report leaves out the time elapsed
     * since the last one.
     */
    private static long lastReportTime = 0;
    private static ScheduledExecutorService scheduler = null;

    private static String agentName = null;
    private static String logsDir = null;

    /**
     * These streams have to be set before reports or traces are produced, because reportStats and
     * logSampledTrace print to them without checking for null.
     */
    private static PrintStream reportOut = null;
    private static PrintStream detailOut = null;
    private static PrintStream traceOut = null;

    /**
     * Read without locking by recording threads; the field is volatile, so a change made on
     * another thread is seen by them.
     */
    protected static final boolean isEnabled() {
        return enabled;
    }

    /**
     * Records what happens while an interceptor has control.
     * 
     * @param interceptorClass Just what the name says.
     * @param methodName
     * @param nanosBefore
     * @param nanosAfter
     */
    protected static final void recordInvocation(Class<? extends AbstractMethodInterceptor> interceptorClass,
            String methodName, long nanosBefore, long nanosAfter, boolean success) {

        ClassCounters counters = getCounters(interceptorClass);
        // The running call number from the class counter drives trace sampling, so the counter is
        // incremented before the sampling check.
        int callNumber = counters.count.incrementAndGet();
        logSampledTrace(interceptorClass, callNumber);
        // The class total covers every call, successful or not; for example before=1,000 and
        // after=5,000 adds 4,000 ns.
        counters.time.addAndGet(nanosAfter - nanosBefore);

        MethodCounters mcs = getMethodCounters(methodName);

        // Need two stages of data.
        if (success) {
            // Only successful calls feed the sampled figures, which appendMethodStats uses for the
            // count and means it reports.
            mcs.sampledCount.incrementAndGet();
            mcs.sampledTime.addAndGet(nanosAfter - nanosBefore);

            if (AbstractBciInterceptor.singleShot != 0) return;    
        }
        // Total figures take in calls of either outcome, so totalCount is at least sampledCount
        // within the same window.
        mcs.totalCount.incrementAndGet();
        mcs.totalTime.addAndGet(nanosAfter - nanosBefore);
    }

    /**
     * Records the first and second part times of an interception.
     * 
     * @param interceptorClass Just what the name says.
     * @param methodName
     * @param nanosBefore
     * @param nanosAfter
     */
    protected static final void recordInvocationSplit(Class<? extends AbstractMethodInterceptor> interceptorClass,
            String methodName, long nanosBefore, long nanosAfter, long nanosFinish, boolean success) {

        final ClassCounters counters = getCounters(interceptorClass);
        // The first part runs from nanosBefore to nanosAfter and the second from nanosAfter to
        // nanosFinish; with 100, 400 and 1,000 they add 300 and 600 ns.
        counters.firstTime.addAndGet(nanosAfter - nanosBefore);

        counters.secondTime.addAndGet(nanosFinish - nanosAfter);

        MethodCounters mcs = getMethodCounters(methodName);
        // Need two stages of data.
        if (success) {
            // As in recordInvocation, successful calls go to the sampled split times and calls of
            // either outcome go to the total split times.
            mcs.sampledFirstTime.addAndGet(nanosAfter - nanosBefore);
            mcs.sampledSecondTime.addAndGet(nanosFinish - nanosAfter);

            if (AbstractBciInterceptor.singleShot != 0) return;
        }
        mcs.totalFirstTime.addAndGet(nanosAfter - nanosBefore);
        mcs.totalSecondTime.addAndGet(nanosFinish - nanosAfter);

    }

    /**
     * Provides an interception's execution stack trace at the requested sampling
     * rate.
     * 
     * @param interceptorClass
     * @param callNumber
     */
    private static final void logSampledTrace(Class<? extends AbstractMethodInterceptor> interceptorClass, int callNumber) {
        Integer sampleRate = sampleRateByClass.get(interceptorClass);
        if (sampleRate != null && sampleRate > 0) {
            // Sampling is by call number, so a rate of 100 writes a trace on calls 100, 200, 300
            // and so on for that class.
            if (callNumber % sampleRate == 0) {
                StringBuilder traceBuffer = new StringBuilder();
                traceBuffer.append(messages[29]).append(new Date());
                traceBuffer.append(messages[27]).append(InterceptorClassRegistryBoot.getInterceptorName(interceptorClass));
                traceBuffer.append(messages[28]);
                
                // The captured stack includes this reporter's own frames, and each frame is
                // written on its own line after the header fragments.
                StackTraceElement[] stes = Thread.currentThread().getStackTrace();
                for (StackTraceElement ste : stes) {
                    traceBuffer.append(ste).append("\n");
                     if (AbstractBciInterceptor.singleShot != 0) break;
                }
                traceOut.print(traceBuffer.toString());
            }
        }
    }

    /**
     * Returns the existing counters for the class, or creates and stores zeroed counters the first
     * time the class is seen.
     */
    private static final ClassCounters getCounters(Class<? extends AbstractMethodInterceptor> interceptorClass) {
        ClassCounters result = countersByClass.get(interceptorClass);
        if (result == null) {
            result = new ClassCounters();
            countersByClass.put(interceptorClass, result);
        }
        return result;
    }

    /**
     * Works the same way as getCounters, keyed by method name; each distinct name keeps its own
     * entry for the life of the process.
     */
    private static final MethodCounters getMethodCounters(String name) {
        MethodCounters result = countersByName.get(name);
        if (result == null) {
            result = new MethodCounters();
            countersByName.put(name, result);
        }
        return result;
    }

    /**
     * Synchronized, so two restarts cannot interleave their shutdown and creation of the
     * scheduler.
     */
    private static final synchronized void restartScheduler() {
        if (scheduler != null) {
            // shutdown stops further runs of the old task, which keeps a reschedule from leaving
            // two schedules running.
            scheduler.shutdown();
            scheduler = null;
        }
        if (enabled) {
            // When reporting is disabled no new scheduler is created, so calling this after
            // disabling simply stops periodic reporting.
            scheduler = Executors.newScheduledThreadPool(1);
            StatsTask task = new StatsTask();
            // Initial delay and period are both the current interval in seconds; with the default
            // of 60 the first run comes 60 s after the restart.
            scheduler.scheduleAtFixedRate(task, intervalSeconds.get(), intervalSeconds.get(), TimeUnit.SECONDS);
        }
    }

    /**
     * Builds one summary text for all classes and methods plus a detail text of one line per
     * reported method, zeroing the counters as it reads them.
     */
    private static final void reportStats() {
        if (!enabled) {
            return;
        }
        StringBuilder resultBuffer = new StringBuilder(2000);

        long now = System.currentTimeMillis();
        resultBuffer.append(messages[34]);

        // only report last-reported time if this is a second-or-later total report.
        resultBuffer.append(messages[31]).append(new Date(now));
        if (lastReportTime > 0) {
            // The elapsed time is shown in whole seconds; 61,500 ms since the last report gives
            // 61.
            resultBuffer.append(messages[32]).append((now - lastReportTime) / 1000).append(messages[37]);
        }
        // Updated on every report, including one with nothing to show, so the next elapsed time is
        // measured from here.
        lastReportTime = now;

        Set<Map.Entry<Class<? extends AbstractMethodInterceptor>, ClassCounters>> classSet = countersByClass.entrySet();
        resultBuffer.append(messages[30]);

        resultBuffer.append(messages[36]);
        // For each interceptor class, show total time, second time, first time.
        for (Map.Entry<Class<? extends AbstractMethodInterceptor>, ClassCounters> e : classSet) {
            // The registry supplies the display name for the interceptor class, and classes under
            // the reporting threshold add nothing to the text.
            appendClassStats(resultBuffer, e.getValue(), InterceptorClassRegistryBoot.getInterceptorName(e.getKey()));
            if (AbstractBciInterceptor.singleShot != 0) break;
        }

        resultBuffer.append(messages[35]);

        resultBuffer.append(messages[33]);

        Set<Map.Entry<String, MethodCounters>> methodSet = countersByName.entrySet();

        StringBuilder detailBuffer = new StringBuilder();
        // The leading newline is added only when at least one method has counters, though methods
        // below the threshold may still leave the detail text otherwise empty.
        if (methodSet.size() > 0) detailBuffer.append("\n");
        // For each method, show total time, second time, first time.
        for (Map.Entry<String, MethodCounters> e : methodSet) {
            appendMethodStats(resultBuffer, detailBuffer, e.getValue(), e.getKey(), new Date(now));

            if (AbstractBciInterceptor.singleShot != 0) break;
        }

        // The summary and the detail go to separate streams; both must be non-null here.
        reportOut.print(resultBuffer);
        detailOut.print(detailBuffer);
    }

    private static void appendMethodStats(StringBuilder resultBuffer, StringBuilder detailBuffer, MethodCounters mcs,
            String name, Date newReportTime) {

        // Every counter is read and reset before any early return, so each report window starts
        // from zero even for methods that are not printed.
        int detailCount = mcs.sampledCount.getAndSet(0);
        float detailTotalTime = mcs.sampledTime.getAndSet(0);
        float detailSecondTime = mcs.sampledSecondTime.getAndSet(0);
        float detailFirstTime = mcs.sampledFirstTime.getAndSet(0);

        float totalTotalTime = mcs.totalTime.getAndSet(0);
        float totalSecondTime = mcs.totalSecondTime.getAndSet(0);
        float totalFirstTime = mcs.totalFirstTime.getAndSet(0);
        int totalCount = mcs.totalCount.getAndSet(0);

        // With no successful calls there is nothing to average, and returning here also avoids
        // dividing by zero.
        if (detailCount == 0) {
            return;
        }

        // Example: 50,000,000 ns of first-part time over 2 calls gives 25 ms, which passes the 10
        // ms threshold; 18,000,000 ns over 2 calls gives 9 ms and is skipped.
        float detailMeanFirstMillis = (detailFirstTime / (float) detailCount / ONE_MILLION);
        if (detailMeanFirstMillis < 10) return;  // trivial amount of time, so don't report.

        float detailMeanTotalMillis = detailTotalTime / (float) detailCount / ONE_MILLION;
        float detailMeanSecondMillis = detailSecondTime / (float) detailCount / ONE_MILLION;

        float totalMeanFirstMillis = 0;
        float totalMeanTotalMillis = 0;
        float totalMeanSecondMillis = 0;
        // Total means stay 0 when no call at all was recorded in the window, which avoids a
        // division by zero.
        if (totalCount > 0) {
            totalMeanFirstMillis = (float) totalFirstTime / (float) (totalCount) / ONE_MILLION;
            totalMeanTotalMillis = (float) totalTotalTime / (float) (totalCount) / ONE_MILLION;
            totalMeanSecondMillis = (float) totalSecondTime / (float) (totalCount) / ONE_MILLION;
        }

        // Add up the mean time per call.
        float totalTotalForPercent = detailMeanTotalMillis + detailMeanSecondMillis + totalMeanTotalMillis + totalMeanSecondMillis;
        // Example: the four means summing to 25 ms against a first-part mean of 25 ms gives 100.
        float percent = totalTotalForPercent / detailMeanFirstMillis * 100;

        // Each detail line begins with the report time, the method name and the sampled count,
        // joined by the separator fragment at index 10, followed by the same values as the summary
        // in a fixed order.
        detailBuffer.append("\n").append(newReportTime).append(messages[10]).append(name).append(messages[10]).append(detailCount);

        // The summary line pairs each value with its label fragment, with index 3 after each
        // millisecond value and index 1 after the percentage.
        resultBuffer.append("\n").append(name).append(messages[4]).append(detailCount);

        detailBuffer.append(messages[10]).append(detailMeanFirstMillis);
        resultBuffer.append(messages[11]).append(detailMeanFirstMillis).append(messages[3]);

        detailBuffer.append(messages[10]).append(totalMeanFirstMillis);
        resultBuffer.append(messages[0]).append(totalMeanFirstMillis).append(messages[3]);

        detailBuffer.append(messages[10]).append(totalTotalForPercent);
        resultBuffer.append(messages[8]).append(totalTotalForPercent).append(messages[3]);

        detailBuffer.append(messages[10]).append(percent);
        resultBuffer.append(messages[7]).append(percent).append(messages[1]);

        detailBuffer.append(messages[10]).append(detailMeanTotalMillis);
        resultBuffer.append(messages[6]).append(detailMeanTotalMillis).append(messages[3]);

        detailBuffer.append(messages[10]).append(detailMeanSecondMillis);
        resultBuffer.append(messages[5]).append(detailMeanSecondMillis).append(messages[3]);

        detailBuffer.append(messages[10]).append(totalMeanTotalMillis);
        resultBuffer.append(messages[9]).append(totalMeanTotalMillis).append(messages[3]);

        detailBuffer.append(messages[10]).append(totalMeanSecondMillis);
        resultBuffer.append(messages[2]).append(totalMeanSecondMillis).append(messages[3]);
    }

    private static void appendClassStats(StringBuilder resultBuffer, ClassCounters value, String className) {

        // Reset before the count check, just as in appendMethodStats, so each class starts every
        // window at zero.
        int count = value.count.getAndSet(0);
        float totalTime = value.time.getAndSet(0);
        float secondTime = value.secondTime.getAndSet(0);
        float firstTime = value.firstTime.getAndSet(0);
        if (count == 0) {
            return;
        }
        // Example: 80,000,000 ns of first-part time over 4 calls gives 20 ms, so the class is
        // reported; under 10 ms it is left out.
        float meanFirstMillis = (firstTime / (float) count / ONE_MILLION);
        if (meanFirstMillis < 10) return; // trivial amount of time, so don't report.
        float meanTotalMillis = (totalTime / (float) count / ONE_MILLION);
        float meanSecondMillis = (secondTime / (float) count / ONE_MILLION);

        float totalMean = meanTotalMillis + meanSecondMillis;
        // The percentage compares the total mean plus the second-part mean against the first-part
        // mean; 15 ms plus 5 ms against 20 ms gives 100.
        float percent = totalMean / meanFirstMillis * 100;
        resultBuffer.append("\n").append(className).append(messages[4]).append(count);
        resultBuffer.append(messages[11]).append(meanFirstMillis).append(messages[3]);
        resultBuffer.append(messages[14]).append(meanTotalMillis).append(messages[3]);
        resultBuffer.append(messages[13]).append(meanSecondMillis).append(messages[3]);
        resultBuffer.append(messages[7]).append(percent).append(messages[1]);
    }

    /**
     * Always returns a usable stream, either a file stream or one that discards output, and writes
     * a three-line header to it before returning.
     */
    private static final PrintStream openLogStream(String basedir, String logFile, String logFileDesc) {
        PrintStream result = null;
        try {
            File rptFile = new File(basedir, logFile);
            // Only the directory's writability is checked; if opening the file still fails, the
            // catch below takes over.
            if (new File(basedir).canWrite()) {
                // The file is truncated rather than appended to, and autoflush is on so each
                // println reaches the file straight away.
                result = new PrintStream(new FileOutputStream(rptFile, false), true);
            } else {
                System.out.println(messages[24] + rptFile.getAbsolutePath()
                        + messages[21] + logFileDesc + "");
                System.out.println(messages[20] + basedir + messages[16]);
                System.out.println(messages[15] + logFileDesc + messages[22]);

                // Falling back to a stream that discards output lets callers print without null
                // checks when the directory cannot be written.
                result = new PrintStream(new DiscardOutputStream());
            }
        } catch (Exception e) {
            // Any failure while opening is reported on standard output and turned into a stream
            // that discards output, so no exception leaves this method.
            e.printStackTrace();

            System.out.println(messages[26] + logFile
                    + messages[21] + logFileDesc + "");
            System.out.println(messages[23] + basedir + messages[16]);
            System.out.println(messages[19] + logFileDesc + messages[22]);

            result = new PrintStream(new DiscardOutputStream());
        }
        // The header is written even to a stream that discards output, so every path runs the same
        // steps.
        result.println(messages[18]);
        result.println(messages[25] + logFileDesc + messages[17] + new Date());
        result.println(messages[18]);
        return result;
    }

    /**
     * Must run before the reporter is used, because it records the agent name and log directory
     * and applies the starting configuration values.
     */
    public static final void initialize(ServiceContext serviceContext, ConfigData configData) {
        agentName = serviceContext.getAgentName();
        logsDir = serviceContext.getAgentKernel().getLogsDir();
        Map<String, String> cd = configData.getProperties();
        // Grab initial values from ConfigData
        propertyListener.servicePropertyChanged(messages[12], configKey1, cd.get(configKey1));
        propertyListener.servicePropertyChanged(messages[12], configKey2, cd.get(configKey2));
        propertyListener.servicePropertyChanged(messages[12], configKey3, cd.get(configKey3));

        // register with ConfigManager to be informed when values change.
        serviceContext.getAgentKernel().getConfigManager().registerConfigPropertyChangeListener(
                messages[12], configKey1, propertyListener);
        serviceContext.getAgentKernel().getConfigManager().registerConfigPropertyChangeListener(
                messages[12], configKey2, propertyListener);
        serviceContext.getAgentKernel().getConfigManager().registerConfigPropertyChangeListener(
                messages[12], configKey3, propertyListener);
    }

    static void reportNow() {
        reportStats();
    }

    static boolean isActive() {
        return enabled;
    }

    /**
     * Returns the value just assigned; on its own this does not start or stop the schedule, which
     * changes only through refreshScheduler.
     */
    static boolean setEnabled(boolean value) {
        return enabled = value;
    }

    static Logger getLogger() {
        return logger;
    }

    static Map getCountersByClass() {
        return countersByClass;
    }

    static void refreshScheduler() {
        restartScheduler();
    }

    static PrintStream getReportOut() {
        return reportOut;
    }

    /**
     * Each setter returns the stream it stored, so a caller can assign and use it in one
     * expression.
     */
    static PrintStream setReportOut(PrintStream stream) {
        return reportOut = stream;
    }

    static String getLogsDir2() {
        return logsDir;
    }

    /**
     * Package-level entry to openLogStream, used to open the report, detail or trace file under a
     * given directory.
     */
    static PrintStream createLogStream(String basedir, String logFile, String logFileDesc) {
        return openLogStream(basedir, logFile, logFileDesc);
    }

    static PrintStream setDetailOut(PrintStream stream) {
        return detailOut = stream;
    }

    static PrintStream getDetailOut() {
        return detailOut;
    }

    static PrintStream getTraceOut() {
        return traceOut;
    }

    static PrintStream setTraceOut(PrintStream stream) {
        return traceOut = stream;
    }

    static AtomicInteger getIntervalSeconds() {
        return intervalSeconds;
    }

    static Map getSampleRates() {
        return sampleRateByClass;
    }

   /**
    * A one-character input is XOR-ed with 'j' here before decodeString applies its own key, so
    * such a character ends up XOR-ed with both keys; longer inputs pass through unchanged.
    */
   private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 'j';
        }
        return chars;
    }
   
   /**
    * Changes the given array in place: each character is XOR-ed with one of five keys chosen by
    * its index mod 5, so index 0 uses '.', index 4 uses 'j' and index 5 uses '.' again.
    */
   private static String decodeString(char[] xoredChars) {

       for (int i=0, n=xoredChars.length; i< n; i++) {

           char xorBy1;
           switch(i % 5) {
           case 0:
               xorBy1 = '.';
               break; 
           case 1:
               xorBy1 = '>';
               break; 
           case 2:
               xorBy1 = 'T';
               break; 
           case 3:
               xorBy1 = '1';
               break; 
           default:
               xorBy1 = 'j';
               break; 
           }
           xoredChars[i] ^= (char) xorBy1;
       }

       // The result is interned, so equal decoded texts share one String instance.
       String result = new String(xoredChars).intern(); 
       
       return result;
   }


}
