/*
 * Finds the crash output left by a monitored JVM process, checks that it belongs to that process
 * and is recent enough, uploads it and hands the resulting attributes to a CrashReportSink.
 * reportCrash first reconciles its state with a JVMProcessPersistenceFile (process id, working
 * dir, host and names), then tries three lookups in turn, each running only while no file has been
 * accepted. Upload runs through requestUpload and parseCrashXml; when it fails, scheduleReport
 * registers a ReportSubmitTask every 60 seconds, and retryReport repeats the upload until it
 * succeeds or reaches the failure cap. Directory searches run on a FileSearchThread bounded by a
 * timeout read from a system property, while launchProcess starts the command line through one
 * shared ProcessBuilder and drains its output on a daemon thread. All constant strings and keys
 * are built once in the static initializer by decodeXorString.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.resolver.ResolverInfo;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.BatchRequestImpl;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one process id; workingDir, configProperties and the three names are mutable
 * because reportCrash may replace them with values from the persistence file before searching and
 * uploading.
 */
public class CrashReporter {

    /**
     * Prefix of a command-line argument whose remainder findCrashFileArg takes as the crash file
     * path.
     */
    private static final String crashFileArgPrefix;
    /**
     * Regex and replacement pairs that resolveCrashPath applies in row order to a command-line
     * crash path.
     */
    private static final String[][] pathReplacements;
    /**
     * Row and column in pathReplacements whose replacement text resolveCrashPath sets to the
     * process id before use.
     */
    private static final int[] placeholderIndex;
    /**
     * Literal search and replacement pairs that escapeValue applies in order to names sent as
     * upload attributes.
     */
    private static String[][] escapeReplacements;

    /**
     * Regex for host strings that normalizeHost keeps unchanged; other hosts go through a DNS
     * lookup. As an instance field it is read after the static initializer has filled messages.
     */
    private final String ipAddressPattern = com.fenvetra.ee.agent.crashdetect.CrashReporter.messages[1];

    private static final String crashFileNamePattern;
    private static final String crashDirConfigKey;
    private static final String crashDirArgPrefix;
    private static final String altCrashFileNamePattern;
    /**
     * Name formats that findCrashFileByPattern tries, each formatted with the process id.
     */
    private static final String[] crashFileNamePatterns;
    /**
     * Search timeout used when the timeout property is absent, not a number or negative.
     */
    private static final long defaultWaitMillis = 5000L;
    /**
     * System property names, read once during class initialization by loadTimeoutMillis and
     * loadDelayMillis.
     */
    private static final String timeoutPropertyName;
    private static final String delayPropertyName;
    /**
     * Built lazily under the class lock; launchProcess then holds the builder's own monitor for
     * the whole configure-and-start sequence.
     */
    private static ProcessBuilder sharedProcessBuilder;
    private static ThreadGroup processThreadGroup;
    private static List<String> processCommandArgs;
    private final long processId;
    private String workingDir;
    private final String persistenceDir;
    private String applicationName;
    private String tierName;
    private String nodeName;
    private String uniqueHostId;
    private final String commandLine[];
    /**
     * Starts as the constructor's map, is taken from the persistence file when that is null, and
     * also becomes the whole environment of a process started by launchProcess.
     */
    private Map<String, String> configProperties;
    final AgentLogger logger;
    private JVMProcessPersistenceFile persistenceFile;
    /**
     * Bounds each FileSearchThread wait; a value of 0 makes the searches wait with no limit.
     */
    static long fileSearchTimeoutMillis;
    /**
     * Property value in seconds converted to milliseconds; 0 when the property is absent or
     * invalid.
     */
    static long startupDelayMillis;
    // shared across instances to limit the number of pending report retries
    static final CounterState retryThrottle;
    /**
     * scheduleReport schedules no retry once retryThrottle's count is above this value, that is
     * from 6 upward.
     */
    private static final int maxRetries = 5;
    /**
     * With failureCount starting at 1 for the first failed upload and retries 60 seconds apart,
     * the cap of 60 is reached on the 59th failed retry, after roughly 59 minutes.
     */
    private static final int maxFailures = 60;
    /**
     * Set by scheduleReport and cancelled, then cleared, by retryReport after a successful submit.
     */
    private ScheduledTask scheduledFuture;
    /**
     * Volatile because scheduleReport writes it on the caller's thread while retryReport updates
     * it from scheduled runs.
     */
    private volatile int failureCount;
    /**
     * Lower bound in epoch milliseconds; isFileFresh rejects files whose last-modified time is
     * earlier.
     */
    private final long minModifiedTime;
    /**
     * When nonzero, every loop here stops after its first element, the timed searches wait without
     * limit, and several early returns are skipped.
     */
    public static int loopBreakFlag;
    /**
     * Sixty format strings, keys and property names, referred to only by index throughout the
     * class.
     */
    private static final String[] messages;

    static {
        // The order of assignments matters: messages must be set before pathReplacements reads
        // messages[14], both name patterns before crashFileNamePatterns, and the property names
        // before the two loaders run.
        String[] strings = new String[60];
        altCrashFileNamePattern = decodeXorString(toXorChars(""));
        crashDirArgPrefix = decodeXorString(toXorChars(""));
        crashFileNamePattern = decodeXorString(toXorChars(""));
        delayPropertyName = decodeXorString(toXorChars(""));
        crashFileArgPrefix = decodeXorString(toXorChars(""));
        timeoutPropertyName = decodeXorString(toXorChars(""));
        crashDirConfigKey = decodeXorString(toXorChars(""));
        strings[0] = decodeXorString(toXorChars(""));
        strings[1] = decodeXorString(toXorChars(""));
        strings[2] = decodeXorString(toXorChars(""));
        strings[3] = decodeXorString(toXorChars(""));
        strings[4] = decodeXorString(toXorChars(""));
        strings[5] = decodeXorString(toXorChars(""));
        strings[6] = decodeXorString(toXorChars(""));
        strings[7] = decodeXorString(toXorChars(""));
        strings[8] = decodeXorString(toXorChars(""));
        strings[9] = decodeXorString(toXorChars(""));
        strings[10] = decodeXorString(toXorChars(""));
        strings[11] = decodeXorString(toXorChars(""));
        strings[12] = decodeXorString(toXorChars(""));
        strings[13] = decodeXorString(toXorChars(""));
        strings[14] = decodeXorString(toXorChars(""));
        strings[15] = decodeXorString(toXorChars(""));
        strings[16] = decodeXorString(toXorChars(""));
        strings[17] = decodeXorString(toXorChars(""));
        strings[18] = decodeXorString(toXorChars(""));
        strings[19] = decodeXorString(toXorChars(""));
        strings[20] = decodeXorString(toXorChars(""));
        strings[21] = decodeXorString(toXorChars(""));
        strings[22] = decodeXorString(toXorChars(""));
        strings[23] = decodeXorString(toXorChars(""));
        strings[24] = decodeXorString(toXorChars(""));
        strings[25] = decodeXorString(toXorChars(""));
        strings[26] = decodeXorString(toXorChars(""));
        strings[27] = decodeXorString(toXorChars(""));
        strings[28] = decodeXorString(toXorChars(""));
        strings[29] = decodeXorString(toXorChars(""));
        strings[30] = decodeXorString(toXorChars(""));
        strings[31] = decodeXorString(toXorChars(""));
        strings[32] = decodeXorString(toXorChars(""));
        strings[33] = decodeXorString(toXorChars(""));
        strings[34] = decodeXorString(toXorChars(""));
        strings[35] = decodeXorString(toXorChars(""));
        strings[36] = decodeXorString(toXorChars(""));
        strings[37] = decodeXorString(toXorChars(""));
        strings[38] = decodeXorString(toXorChars(""));
        strings[39] = decodeXorString(toXorChars(""));
        strings[40] = decodeXorString(toXorChars(""));
        strings[41] = decodeXorString(toXorChars(""));
        strings[42] = decodeXorString(toXorChars(""));
        strings[43] = decodeXorString(toXorChars(""));
        strings[44] = decodeXorString(toXorChars(""));
        strings[45] = decodeXorString(toXorChars(""));
        strings[46] = decodeXorString(toXorChars(""));
        strings[47] = decodeXorString(toXorChars(""));
        strings[48] = decodeXorString(toXorChars(""));
        strings[49] = decodeXorString(toXorChars(""));
        strings[50] = decodeXorString(toXorChars(""));
        strings[51] = decodeXorString(toXorChars(""));
        strings[52] = decodeXorString(toXorChars(""));
        strings[53] = decodeXorString(toXorChars(""));
        strings[54] = decodeXorString(toXorChars(""));
        strings[55] = decodeXorString(toXorChars(""));
        strings[56] = decodeXorString(toXorChars(""));
        strings[57] = decodeXorString(toXorChars(""));
        strings[58] = decodeXorString(toXorChars(""));
        strings[59] = decodeXorString(toXorChars(""));
        messages = strings;
        // The second row's replacement starts as messages[14] and is replaced with the process id
        // on each resolveCrashPath call, through placeholderIndex.
        pathReplacements = new String[][]{
                {decodeXorString(toXorChars("")), decodeXorString(toXorChars(""))},
                {decodeXorString(toXorChars("")), messages[14]},
                {decodeXorString(toXorChars("")), ""},
        };
        // Selects row 1, column 1, the replacement text of the second pathReplacements row.
        placeholderIndex = new int[]{1, 1};
        escapeReplacements = new String[][]{
                {"", decodeXorString(toXorChars(""))},
                {" ", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
                {"", decodeXorString(toXorChars(""))},
        };
        // findCrashFileByPattern looks for these names in this order.
        crashFileNamePatterns = new String[]{crashFileNamePattern, altCrashFileNamePattern};
        // Runs after the property names above are set; the stored value is used by every later
        // search.
        fileSearchTimeoutMillis = loadTimeoutMillis();
        startupDelayMillis = loadDelayMillis();
        retryThrottle = new CounterState();
    }

    /**
     * Reads the property as whole seconds. For example "3" gives 3000 ms, "0" gives 0 (unbounded
     * waits), and a missing, non-numeric or negative value keeps the 5000 ms default.
     */
    private static long loadTimeoutMillis() {
        long timeoutMillis = defaultWaitMillis;
        String timeoutProperty = System.getProperty(timeoutPropertyName);
        if (timeoutProperty != null) {
            // A default of -1 makes unparsable text fail the check below, so the default is kept.
            int i = StringUtils.getInt(timeoutProperty, -1);
            if (i >= 0)
                timeoutMillis = i * 1000L;
        }
        return timeoutMillis;
    }

    /**
     * Same conversion as loadTimeoutMillis but the default is 0. For example "10" gives 10000 ms;
     * a negative or missing value gives 0.
     */
    private static long loadDelayMillis() {
        long delayMillis = 0;
        String delayProperty = System.getProperty(delayPropertyName);
        if (delayProperty != null) {
            int i = StringUtils.getInt(delayProperty, 0);
            if (i >= 0) {
                delayMillis = i * 1000L;
            }
        }
        return delayMillis;
    }

    /**
     * resolverInfo may be null, which leaves the three names null until a persistence file
     * supplies them; modifiedSince is compared with File.lastModified, so it is in epoch
     * milliseconds.
     */
    public CrashReporter(long pid, String persistDir, String wDir, String[] cmdLine, Map<String, String> props, ResolverInfo resolverInfo, long modifiedSince, AgentLogger logger) {
        this.processId = pid;
        this.persistenceDir = persistDir;
        this.workingDir = wDir;
        this.commandLine = cmdLine;
        this.configProperties = props;
        this.logger = logger;
        this.minModifiedTime = modifiedSince;
        if (resolverInfo != null) {
            this.applicationName = resolverInfo.getApplicationName();
            this.tierName = resolverInfo.getTierName();
            this.nodeName = resolverInfo.getNodeName();
        }
    }

    /**
     * Returns true once a crash file has been accepted, even when its upload was deferred to a
     * retry. Returns false when no file qualifies or when the persistence file names a different
     * process id.
     */
    public boolean reportCrash(CrashReportSink sink) {
        // Read once so every branch of this call sees the same value.
        boolean breakOnFirst = loopBreakFlag != 0;
        boolean submitted = false;
        logger.info(String.format(messages[6], processId));
        long oldStartTime = 0;
        String oldReportId = null;
        // The persistence file is located by directory and node name, so both must be known to
        // reconcile with it.
        if (persistenceDir != null && nodeName != null) {
            // Loaded at most once per instance; setPersistenceFile can supply it beforehand.
            if (persistenceFile == null) {
                persistenceFile = JVMProcessPersistenceFile.load(persistenceDir, nodeName, logger);
            }
            if (persistenceFile != null) {
                // A different process id means the persisted state belongs to another JVM, so the
                // method stops before searching for any file.
                if (persistenceFile.getProcessId() != processId) {
                    logger.info(String.format(messages[15], persistenceFile));
                    return false;
                }
                // Properties passed to the constructor take precedence over persisted ones.
                if (configProperties == null) {
                    configProperties = persistenceFile.getConfigProperties();
                }
                String oldWorkingDir = persistenceFile.getWorkingDir();
                // The persisted working dir replaces the current one because several later
                // searches look there.
                if (oldWorkingDir != null && !oldWorkingDir.equals(workingDir)) {
                    logger.info(String.format(messages[8], oldWorkingDir, processId, (workingDir != null ? workingDir : messages[5])));
                    workingDir = oldWorkingDir;
                }
                String oldHost = persistenceFile.getHost();
                uniqueHostId = persistenceFile.getUniqueHostId();
                // Hosts are compared after normalizeHost turns names into addresses, so a name and
                // its resolved address count as equal. A mismatch in host or unique host id clears
                // the names, so the upload sends the messages[41] placeholders instead.
                if ((oldHost != null && !normalizeHost(oldHost).equals(normalizeHost(sink.getHost()))) || (uniqueHostId != null && !uniqueHostId.equals(sink.getUniqueHostId()))) {
                    logger.info(String.format(messages[7], persistenceFile));
                    nodeName = null;
                    tierName = null;
                    applicationName = null;
                } else {
                    oldStartTime = persistenceFile.getStartTime();
                    oldReportId = persistenceFile.getReportId();
                    applicationName = persistenceFile.getApplicationName();
                    tierName = persistenceFile.getTierName();
                    nodeName = persistenceFile.getNodeName();
                    // The persisted state is consumed only on the matching-host path, after its
                    // start time, report id and names have been copied.
                    persistenceFile.consume();
                    logger.info(String.format(messages[20], persistenceFile));
                }
            }
        }
        // Each of the three stages adds at most one file and later stages run only while the list
        // is empty, so the list holds at most one file.
        List<File> crashFiles = new ArrayList<File>();
        CrashFileReader matcher = null;
        File crashFile = findCrashFile();
        if (crashFile != null) {
            logger.info(String.format(messages[9], crashFile));
            // A file older than minModifiedTime is skipped and the next stage is tried.
            if (isFileFresh(crashFile)) {
                matcher = new HsErrFileReader(crashFile, logger);
                // The reader stays in matcher even when the file's contents name another process,
                // so with loopBreakFlag set that file is still reported using this reader's
                // metadata.
                if (matcher.matchesProcess(processId)) {
                    crashFiles.add(crashFile);
                } else {
                    logger.info(String.format(messages[13], crashFile, processId));
                    if (breakOnFirst) {
                        crashFiles.add(crashFile);
                    }
                }
            }
        }
        // Second stage: a name-pattern search in the configured crash dir, the command-line dir or
        // the working dir.
        if (crashFiles.isEmpty()) {
            File crashFile2 = findCrashFileByPattern();
            if (crashFile2 != null) {
                logger.info(String.format(messages[22], crashFile2));
                if (isFileFresh(crashFile2)) {
                    matcher = new CrashDumpFileReader(crashFile2, logger);
                    if (matcher.matchesProcess(processId)) {
                        crashFiles.add(crashFile2);
                    } else {
                        logger.info(String.format(messages[19], crashFile2, processId));
                        if (breakOnFirst) {
                            crashFiles.add(crashFile2);
                        }
                    }
                }
            }
            // Third stage: a fixed name looked up in the configured crash dir, then in the working
            // dir.
            if (crashFiles.isEmpty()) {
                File crashFile3 = findCrashFileInConfiguredDir();
                if (crashFile3 != null) {
                    logger.info(String.format(messages[3], crashFile3));
                    if (isFileFresh(crashFile3)) {
                        matcher = new CrashLogFileReader(crashFile3, logger);
                        if (matcher.matchesProcess(processId)) {
                            crashFiles.add(crashFile3);
                        } else {
                            logger.info(String.format(messages[19], crashFile3, processId));
                            if (breakOnFirst)
                                crashFiles.add(crashFile3);
                        }
                    }
                }
            }
        }
        // The attributes collected here go into the sink's submit call, whether the upload
        // succeeds now or later through a retry.
        if (!crashFiles.isEmpty()) {
            Map<String, String> crashBatchResp = null;
            boolean isUploadOK = true;
            Map<String, String> attrs = new HashMap<String, String>();
            if (matcher != null) {
                String version = matcher.getVersion();
                if (version != null)
                    attrs.put(messages[21], version);
                long timeMillis = matcher.getTimestamp();
                // A timestamp of zero or less is left out rather than sent as the epoch date.
                if (timeMillis > 0)
                    attrs.put(messages[18], new Date(timeMillis).toString());
                attrs.put(messages[14], Long.toString(processId));
                if (applicationName != null)
                    attrs.put(messages[16], applicationName);
                if (tierName != null)
                    attrs.put(messages[4], tierName);
                if (nodeName != null)
                    attrs.put(messages[17], nodeName);
                attrs.put(messages[24], joinCommandLine());
                // If the local host lookup throws, the unique host id put after it is skipped too,
                // so neither host attribute is sent.
                try {
                    attrs.put(messages[23], InetAddress.getLocalHost().getHostAddress());
                    attrs.put(messages[11], PropertyUtil.getUniqueHostId());
                } catch (UnknownHostException e) {
                    logger.warn(messages[10] + e.toString(), e);
                }
                // A failed upload hands the files to scheduleReport and skips the immediate
                // submit; the method still returns true.
                try {
                    crashBatchResp = uploadAndRecord(crashFiles, attrs, sink);
                } catch (ReportUploadException rte) {
                    scheduleReport(sink, crashFiles, attrs, oldReportId, oldStartTime);
                    isUploadOK = false;
                }
            }
            if (isUploadOK) {
                submitReport(sink, attrs, crashBatchResp, oldReportId, oldStartTime);
                logger.info(messages[12]);
            }
            submitted = true;
        }
        return submitted;
    }

    /**
     * Passes this reporter, the attributes, the upload response map (null when no upload result
     * exists), and the report id and start time taken from the persistence file.
     */
    private void submitReport(CrashReportSink crashReportSink, Map<String, String> map, Map<String, String> stringStringMap, String s, long l) {
        crashReportSink.submit(this, map, stringStringMap, s, l);
        logger.info(messages[55]);
    }

    /**
     * Adds one attribute per key in the upload response, named messages[0] followed by a counter;
     * two entries give suffixes 0 and 1, numbered in HashMap iteration order. The keys are file
     * names, as parseCrashXml builds them.
     */
    private Map<String, String> uploadAndRecord(List<File> files, Map<String, String> attrs, CrashReportSink sink) throws ReportUploadException {
        boolean breakOnFirst = loopBreakFlag != 0;
        Map<String, String> crashBatchResp = requestUpload(files, sink);
        int crashId = 0;
        for (String crashId64 : crashBatchResp.keySet()) {
            attrs.put(messages[0] + Integer.toString(crashId++), crashId64);
            if (breakOnFirst)
                break;
        }
        return crashBatchResp;
    }

    /**
     * Above 5 on the shared retryThrottle count no retry is scheduled; the count is incremented
     * and a warning logged. Otherwise a ReportSubmitTask runs every 60 seconds after a 60-second
     * delay. Without a scheduler the report is dropped the same way.
     */
    private void scheduleReport(CrashReportSink sink, List<File> crashes, Map<String, String> attrs, String oldReportId, long oldStartTime) {
        boolean breakOnFirst = loopBreakFlag != 0;
        if (retryThrottle.getCount() > maxRetries) {
            retryThrottle.increment();
            logger.warn(String.format(messages[57], processId));
            if (!breakOnFirst)
                return;
        }
        Scheduler scheduler = sink.getScheduler();
        if (scheduler != null) {
            // Counts the first failed upload, which reportCrash has already seen.
            failureCount = 1;
            scheduledFuture = scheduler.schedule(new ReportSubmitTask(
                    this, sink, crashes, attrs, oldReportId, oldStartTime),
                    60L, 60L, AgentTimeUnit.SECONDS);
            if (!breakOnFirst)
                return;
        }
        retryThrottle.increment();
        logger.warn(String.format(messages[58], processId));
    }

    /**
     * Repeats the upload with the arguments captured by scheduleReport. If every file has
     * disappeared, the report is submitted with no upload response. Below the failure cap a failed
     * attempt leaves the task scheduled; at the cap the report is submitted without upload results
     * and the task is cancelled.
     */
    void retryReport(CrashReportSink sink, List<File> crashes, Map<String, String> attrs, String oldReportId, long oldStartTime) {
        boolean success = true;
        Map<String, String> crashBatchResp = null;
        removeMissingFiles(crashes);
        upload:
        {
            if (crashes.size() > 0) {
                try {
                    crashBatchResp = uploadAndRecord(crashes, attrs, sink);
                } catch (ReportUploadException e1) {
                    // For example, failureCount is 1 after the first failure; the 59th failed
                    // retry brings it to 60 and ends the retries.
                    if (++failureCount >= maxFailures) {
                        // give up retrying and submit the report without upload results
                        logger.warn(String.format(messages[27], processId));
                        // Breaking out of the labelled block skips setting success to false, so
                        // the code below still submits and cancels.
                        if (loopBreakFlag == 0)
                            break upload;
                    }
                    success = false;
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format(messages[28], processId), e1);
                    }
                }
            }
        }
        if (success) {
            submitReport(sink, attrs, crashBatchResp, oldReportId, oldStartTime);
            // cancel(false) lets a run already in progress finish instead of interrupting it.
            scheduledFuture.cancel(false);
            scheduledFuture = null;
            // Counts the finished report against the shared throttle that scheduleReport checks.
            retryThrottle.increment();
        }
    }

    /**
     * Removes files deleted since the first attempt, so the upload does not fail on a missing
     * file.
     */
    private void removeMissingFiles(List<File> files) {
        boolean breakOnFirst = loopBreakFlag != 0;
        for (Iterator<File> iterator = files.iterator(); iterator.hasNext(); ) {
            File crash = iterator.next();
            if (!crash.exists()) {
                logger.warn(String.format(messages[34], crash));
                iterator.remove();
            }
            if (breakOnFirst)
                break;
        }
    }

    /**
     * A command-line path is tried first; if it is missing, is a directory or resolves to nothing,
     * the default directories are searched. The final exists check covers the result of either
     * route.
     */
    private File findCrashFile() {
        File crashFile = null;
        String crashFileArg = findCrashFileArg();
        if (crashFileArg != null) {
            crashFile = resolveCrashPath(crashFileArg);
            if (crashFile != null && (!crashFile.exists() || crashFile.isDirectory())) {
                crashFile = null;
            }
        }
        if (crashFile == null) {
            crashFile = findCrashFileInDefaultDirs();
        }
        if (crashFile != null && !crashFile.exists()) {
            crashFile = null;
        }
        return crashFile;
    }

    /**
     * Returns the remainder of the first trimmed argument starting with crashFileArgPrefix,
     * possibly an empty string, or null when none matches.
     */
    private String findCrashFileArg() {
        String crashFileArg = null;
        String[] commandLine = this.commandLine;
        if (commandLine != null) {
            for (String arg : commandLine) {
                arg = arg.trim();
                if (arg.startsWith(crashFileArgPrefix)) {
                    crashFileArg = arg.substring(crashFileArgPrefix.length());
                    break;
                }
            }
        }
        return crashFileArg;
    }

    /**
     * String.replaceAll treats each repl[0] as a regex and repl[1] as a replacement in which '$'
     * and '\' are special; the digits of a process id need no escaping.
     */
    private File resolveCrashPath(String crashPath) {
        boolean breakOnFirst = loopBreakFlag != 0;
        String[][] repls = new String[pathReplacements.length][pathReplacements[0].length];
        System.arraycopy(pathReplacements, 0, repls, 0, pathReplacements.length);
        repls[placeholderIndex[0]][placeholderIndex[1]] = Long.toString(processId);
        for (String[] repl : repls) {
            crashPath = crashPath.replaceAll(repl[0], repl[1]);
            if (breakOnFirst)
                break;
        }
        return new File(crashPath);
    }

    private File findCrashFileInDefaultDirs() {
        File crashFile = null;
        // One expected name, built from messages[36] and the process id, is looked for in up to
        // three directories.
        String crashFileName = String.format(messages[36], processId);
        if (workingDir != null) {
            crashFile = findFileWithTimeout(new File(workingDir), crashFileName);
        }
        // The working dir is tried first, then the default crash dir, then the directory named by
        // system property messages[35], each search bounded by the timeout.
        if (crashFile == null) {
            File crashDir = getDefaultCrashDir();
            if (crashDir != null) {
                crashFile = findFileWithTimeout(crashDir, crashFileName);
            }
        }
        if (crashFile == null) {
            String tmpDir = System.getProperty(messages[35]);
            if (tmpDir != null) {
                crashFile = findFileWithTimeout(new File(tmpDir), crashFileName);
            }
        }
        return crashFile;
    }

    /**
     * The crash dir comes from the config property crashDirConfigKey, else from a command-line
     * argument, else from the working dir; only the first available source is searched.
     */
    private File findCrashFileByPattern() {
        boolean breakOnFirst = loopBreakFlag != 0;
        File crashFile = null;
        String[] fileNames = new String[crashFileNamePatterns.length];
        for (int i = 0; i < fileNames.length; i++) {
            fileNames[i] = String.format(crashFileNamePatterns[i], processId);
            if (breakOnFirst)
                break;
        }
        String crashDir = null;
        if (configProperties != null) {
            crashDir = configProperties.get(crashDirConfigKey);
        }
        if (crashDir != null) {
            crashFile = findNewestFile(new File(crashDir), fileNames);
        } else {
            crashDir = findCrashDirArg();
            if (crashDir != null) {
                crashFile = findNewestFile(new File(crashDir), fileNames);
            } else if (workingDir != null) {
                crashFile = findNewestFile(new File(workingDir), fileNames);
            }
        }
        return crashFile;
    }

    /**
     * Arguments are not trimmed here as they are in findCrashFileArg, so an argument with leading
     * whitespace does not match the prefix.
     */
    private String findCrashDirArg() {
        String crashDirArg = null;
        if (commandLine != null) {
            for (String arg : commandLine) {
                if (arg.startsWith(crashDirArgPrefix)) {
                    crashDirArg = arg.substring(crashDirArgPrefix.length());
                    break;
                }
            }
        }
        return crashDirArg;
    }

    /**
     * When several names match, Arrays.sort orders File objects by their abstract pathname, so the
     * lexicographically last name is chosen rather than the most recently modified file.
     */
    private File findNewestFile(File dir, String[] fileNames) {
        File crashFile = null;
        if (dir != null && dir.isDirectory()) {
            File[] files = listFilesWithTimeout(dir, fileNames);
            if (files != null && files.length > 0) {
                if (files != null && files.length == 1) {
                    crashFile = files[0];
                } else {
                    Arrays.sort(files);
                    crashFile = files[files.length - 1];
                }
            }
        }
        return crashFile;
    }

    /**
     * Checks one fixed name, formatted from messages[56] with the process id, using plain exists
     * calls with no search thread or timeout.
     */
    private File findCrashFileInConfiguredDir() {
        File crashFile = null;
        String crashFileName = String.format(messages[56], processId);
        String crashDir = getConfiguredCrashDir();
        if (crashDir != null) {
            crashFile = new File(new File(crashDir), crashFileName);
            if (!crashFile.exists()) {
                crashFile = null;
            }
        }
        if (crashFile == null && workingDir != null) {
            crashFile = new File(new File(workingDir), crashFileName);
            if (!crashFile.exists()) {
                crashFile = null;
            }
        }
        return crashFile;
    }

    private String getConfiguredCrashDir() {
        String crashDir = null;
        if (configProperties != null) {
            crashDir = configProperties.get(messages[59]);
        }
        return crashDir;
    }

    /**
     * Runs FileSearchThread for one name and waits up to fileSearchTimeoutMillis. A thread still
     * alive after the wait is stopped and null is returned. A result is used only when exactly one
     * file was found.
     */
    private File findFileWithTimeout(File dir, String fileName) {
        boolean breakOnFirst = loopBreakFlag != 0;
        File crashFile = null;
        FileSearchThread searchThread = new FileSearchThread(this, dir, fileName);
        searchThread.start();
        try {
            if (fileSearchTimeoutMillis > 0) {
                searchThread.join(fileSearchTimeoutMillis);
                if (breakOnFirst) {
                    searchThread.join();
                }
            } else {
                searchThread.join();
            }
            if (searchThread.isAlive()) {
                // Results from a thread that did not finish are not read, since they may be
                // partial.
                searchThread.stop();
                if (!breakOnFirst)
                    return crashFile;
            }
            File[] files = searchThread.getResults();
            if (files != null && files.length == 1) {
                crashFile = files[0];
            }
        } catch (InterruptedException ignore) {
            logger.error(ignore.toString(), ignore);
        }
        return crashFile;
    }

    /**
     * Like findFileWithTimeout but for several names; it returns every match, or null when the
     * search timed out or the wait was interrupted.
     */
    private File[] listFilesWithTimeout(File dir, String[] fileNames) {
        boolean breakOnFirst = loopBreakFlag != 0;
        File[] files = null;
        FileSearchThread searchThread = new FileSearchThread(this, dir, fileNames);
        searchThread.start();
        try {
            if (fileSearchTimeoutMillis > 0) {
                searchThread.join(fileSearchTimeoutMillis);
                if (breakOnFirst) {
                    searchThread.join();
                }
            } else {
                searchThread.join();
            }

            if (searchThread.isAlive()) {
                searchThread.stop();
                if (!breakOnFirst)
                    return files; // can't use return value if thread is still
                // running
            }
            files = searchThread.getResults();
        } catch (InterruptedException ignore) {
            logger.error(ignore.toString(), ignore);
        }
        return files;
    }

    /**
     * If system property messages[30] starts with messages[29], the directory comes from config
     * key messages[31], falling back to messages[33]; otherwise it is the fixed path messages[32].
     * A path that does not exist or is not a directory yields null.
     */
    private File getDefaultCrashDir() {
        File crashDir = null;
        if (System.getProperty(messages[30]).startsWith(messages[29])) {
            if (configProperties != null) {
                String crashLocation = configProperties.get(messages[31]);
                if (crashLocation == null) {
                    crashLocation = configProperties.get(messages[33]);
                }
                if (crashLocation != null) {
                    crashDir = new File(crashLocation);
                }
            }
        } else {
            crashDir = new File(messages[32]);
        }
        if (crashDir != null && (!crashDir.exists() || !crashDir.isDirectory())) {
            crashDir = null;
        }
        return crashDir;
    }

    /**
     * Sends the files as one batch to the sink's host, port and access key, with escaped names
     * (messages[41] when unknown) and the process id as attributes. An error or cancelled
     * response, or any exception, becomes a ReportUploadException.
     */
    private Map<String, String> requestUpload(List<File> crashes, CrashReportSink sink) throws ReportUploadException {
        boolean breakOnFirst = loopBreakFlag != 0;
        List<NameValuePair> attrs = new ArrayList<NameValuePair>();
        attrs.add(new NameValuePair(messages[38], messages[45]));
        attrs.add(new NameValuePair(messages[40], escapeValue(applicationName != null ? applicationName : messages[41])));
        attrs.add(new NameValuePair(messages[42], escapeValue(tierName != null ? tierName : messages[41])));
        attrs.add(new NameValuePair(messages[44], escapeValue(nodeName != null ? nodeName : messages[41])));
        attrs.add(new NameValuePair(messages[39], Long.toString(processId)));
        if (!StringUtils.isEmpty(uniqueHostId)) {
            attrs.add(new NameValuePair(messages[46], escapeValue(uniqueHostId)));
        }
        try {
            BatchRequestImpl request = new BatchRequestImpl(sink.getHost(), sink.getPort(), sink.getAccessKey(), logger, attrs);
            for (File crash : crashes) {
                request.addFile(crash);
                if (breakOnFirst)
                    break;
            }
            ControllerContext response = request.execute();
            if (response.isError() || response.isCancelled()) {
                String errorMessage = String.format(messages[43], response.getMessage());
                logger.error(errorMessage);
                throw new ReportUploadException(errorMessage, null);
            }
            for (File crash : crashes) {
                logger.info(String.format(messages[47], crash));
                if (breakOnFirst)
                    break;
            }
            return parseCrashXml(response.getData());
        } catch (ReportUploadException e) {
            throw e;
        } catch (Throwable t) {
            String errorMessage = String.format(messages[43], t.toString());
            logger.error(errorMessage);
            throw new ReportUploadException(errorMessage, t);
        }
    }

    /**
     * Expects exactly one messages[49] element; otherwise the map is empty. Each child element
     * named messages[53] adds a key made of the batch's messages[48] attribute, the separator and
     * the element's messages[51] attribute, with messages[50] as the value; for example a
     * directory "d" and a file "f" give "d" + File.separator + "f".
     */
    private Map<String, String> parseCrashXml(String crashXmlData) {
        boolean breakOnFirst = loopBreakFlag != 0;
        Map<String, String> crashMap = new HashMap<String, String>();
        try {
            NodeList crashBatchNodes = XmlUtils.parseString(crashXmlData).getElementsByTagName(messages[49]);
            if (crashBatchNodes != null && crashBatchNodes.getLength() == 1) {
                Node batchNode = crashBatchNodes.item(0);
                String hsErrDir = null;

                if (batchNode instanceof Element) {
                    hsErrDir = ((Element) batchNode).getAttribute(messages[48]);
                }
                NodeList crashNodes = batchNode.getChildNodes();
                for (int i = 0; i < crashNodes.getLength(); i++) {
                    Node crashNode = crashNodes.item(i);
                    if (crashNode instanceof Element) {
                        Element crashElement = (Element) crashNode;
                        if (crashElement.getNodeName().equals(messages[53])) {
                            // When the batch node is not an Element, no directory prefix is added
                            // and the key is the file attribute alone.
                            String fileName = hsErrDir != null ? hsErrDir + File.separator : "";
                            fileName += crashElement.getAttribute(messages[51]);
                            String crashId = crashElement.getAttribute(messages[50]);
                            if (fileName != null && crashId != null) {
                                crashMap.put(fileName, crashId);
                            }
                        }
                    }
                    if (breakOnFirst)
                        break;
                }
            }
        } catch (Throwable t) {
            logger.error(messages[52] + t.toString(), t);
        }
        return crashMap;
    }

    /**
     * Applies the literal replacements in table order, so text put in by an earlier pair is
     * visible to later pairs.
     */
    private static String escapeValue(String value) {
        String escapedValue = value;
        for (String[] repl : escapeReplacements) {
            escapedValue = escapedValue.replace(repl[0], repl[1]);
            if (loopBreakFlag != 0)
                break;
        }
        return escapedValue;
    }

    /**
     * Presetting the file makes reportCrash skip its own load.
     */
    void setPersistenceFile(JVMProcessPersistenceFile file) {
        this.persistenceFile = file;
    }

    /**
     * Joins arguments with single spaces and no quoting; a null command line gives an empty
     * string.
     */
    private String joinCommandLine() {
        boolean breakOnFirst = loopBreakFlag != 0;
        StringBuilder sb = new StringBuilder();
        if (commandLine != null) {
            for (String arg : commandLine) {
                if (sb.length() > 0)
                    sb.append(' ');
                sb.append(arg);
                if (breakOnFirst)
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Strings matching ipAddressPattern are kept; other names are resolved to an address. If
     * resolution fails, the original string is returned and comparisons against it become plain
     * text comparisons.
     */
    private String normalizeHost(String host) {
        String normalizedHost = host;
        if (!host.matches(ipAddressPattern)) {
            try {
                normalizedHost = InetAddress.getByName(host).getHostAddress();
            } catch (UnknownHostException e) {
                logger.warn(String.format(messages[2], e.toString(), host));
            }
        }
        return normalizedHost;
    }

    /**
     * File.lastModified returns 0 for a missing file, so such a file counts as stale whenever
     * minModifiedTime is positive.
     */
    private boolean isFileFresh(File crashFile) {
        if (crashFile.lastModified() < minModifiedTime) {
            logger.info(String.format(messages[37], crashFile));
            return false;
        }
        return true;
    }

    /**
     * Holding the shared builder's monitor from clearing the command through start keeps
     * concurrent callers from mixing their command, directory or environment. The environment is
     * cleared first, so the child gets only configProperties. Any throwable is logged and gives
     * false.
     */
    public boolean launchProcess() {
        boolean success = false;
        try {
            ProcessBuilder processBuilder = getProcessBuilder();
            ThreadGroup processThreadGroup = getProcessThreadGroup();
            synchronized (processBuilder) {
                List<String> command = processBuilder.command();
                command.clear();
                if (commandLine != null) {
                    command.addAll(Arrays.asList(commandLine));
                }
                processBuilder.directory(workingDir != null ? new File(workingDir) : null);
                Map<String, String> env = processBuilder.environment();
                env.clear();
                if (configProperties != null)
                    env.putAll(configProperties);
                Process process = processBuilder.start();
                startOutputPump(process, processThreadGroup);
                success = true;
            }
        } catch (Throwable t) {
            logger.error(messages[26] + t.toString(), t);
        }
        return success;
    }

    /**
     * Created once under the class lock; every later caller gets the same builder.
     */
    private static synchronized ProcessBuilder getProcessBuilder() {
        if (sharedProcessBuilder == null) {
            processCommandArgs = new ArrayList<String>();
            sharedProcessBuilder = new ProcessBuilder(processCommandArgs);
            // Merging stderr into stdout lets a single pump thread drain all of the child's
            // output.
            sharedProcessBuilder.redirectErrorStream(true);
        }
        return sharedProcessBuilder;
    }

    private static synchronized ThreadGroup getProcessThreadGroup() {
        if (processThreadGroup == null) {
            // Created once as a child of the first caller's thread group; pump threads for every
            // launched process are grouped here.
            processThreadGroup = new ThreadGroup(Thread.currentThread().getThreadGroup(), messages[25]);
        }
        return processThreadGroup;
    }

    /**
     * The pump is a daemon so it cannot keep the JVM alive after other threads end.
     */
    private void startOutputPump(Process process, ThreadGroup processThreadGroup) {
        ProcessOutputPump pump = new ProcessOutputPump(this, processThreadGroup, String.format(messages[54], process), process);
        pump.setDaemon(true);
        pump.start();
    }

    // XORs each character with a repeating five-value key
    private static String decodeXorString(char[] chars) {
        // Chooses the key by position modulo 5 and changes the passed array in place; the result
        // is interned, so equal constants share one String instance.
        final int key1 = 16;
        final int key2 = 5;
        final int key3 = 4;
        final int key4 = 67;
        final int key5 = 13;
        final int len = chars.length;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = key1;
                    break;
                case 1:
                    key = key2;
                    break;
                case 2:
                    key = key3;
                    break;
                case 3:
                    key = key4;
                    break;
                default:
                    key = key5;
                    break;
            }
            chars[i] ^= key;
        }
        return (new String(chars)).intern();
    }

    /**
     * A single-character string is XORed with 13 here, before decodeXorString applies its
     * position-0 key; longer strings pass through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 13;
        }
        return charArray;
    }
}
