/*
 * Runs one log-tailing session. A LOGS_TAIL_LOG operation becomes the current event, and its
 * parameters are checked against the open tailers: each file still requested keeps its tailer with
 * an updated regex, each new file gets a new LogTailer, and tailers for files no longer requested
 * are stopped. collectData later gathers every tailer's output and any file errors into one
 * TransientEventData, and stopSession stops all tailers when the session id matches. openTails and
 * errors are touched only while holding the lock on openTails, so these paths never interleave on
 * them.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.TransientOperationCallback;
import com.fenvetra.ee.agent.commonservices.TransientSessionHandler;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeParametersFileNameAndRegex;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeResult;
import com.fenvetra.ee.events.OperationContext;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogTailService
        implements TransientSessionHandler {
    private static final Logger log =
            Logger.getLogger(xorDecode(xorChars("")));

    private final Scheduler scheduler;
    /**
     * Last LOGS_TAIL_LOG event processed. Its session id decides what stopSession acts on and what
     * collectData reports, and isActive tests it for null. It is volatile so reads outside the
     * lock see the latest event.
     */
    private volatile OperationContext currentEvent;
    /**
     * Keyed by File, whose equality is by path name, so the same path string requested twice maps
     * to one tailer.
     */
    private final Map<File, LogTailer> openTails = new HashMap<File, LogTailer>();
    /**
     * File-open errors keyed by the requested name; only the first message per name is kept until
     * collectData reports and clears them.
     */
    private final Map<String, String> errors = new HashMap<String, String>();

    /**
     * Returns the File only when the path exists and is not a directory. Otherwise it records an
     * error for that name and returns null, and an exception from the checks is recorded the same
     * way.
     */
    private java.io.File openFile(String candidateName) {
        java.io.File logFile;
        try {
            logFile = new java.io.File(candidateName);
            boolean found = logFile.exists() && !logFile.isDirectory();
            if (found) {
                return logFile;
            }
            recordError(candidateName,
                    strings[1]
                            + candidateName
                            + strings[0]);
        } catch (Exception e) {

            recordError(candidateName,
                    strings[3]
                            + e.getMessage()
                            + strings[2] + candidateName);
        }
        return null;
    }

    /**
     * Every message is logged, but a later error for a name already stored does not replace it, so
     * a file that keeps failing is reported with its first error.
     */
    private void recordError(String fileName, String msg) {
        log.warn(msg);
        if (!errors.containsKey(fileName)) {
            errors.put(fileName, msg);
        }
    }

    public LogTailService(Scheduler s) {
        scheduler = s;
    }

    public TransientOperationConstants.SESSION_TYPE getSessionType() {
        return TransientOperationConstants.SESSION_TYPE.LOGS;
    }

    /**
     * Example: with tailers open for a.log and b.log, a request for b.log with regex R and for
     * c.log sets regex R on the b.log tailer, starts a tailer for c.log, and stops and removes the
     * a.log tailer.
     */
    private void applyTailParameters(OperationContext createdContext) {
        int bp = LogTailService.counter;
        ITransientOperationParameters[] transientOperationParams =
                createdContext.getNvpList();
        // Holds every File that resolved in this request; any tailer whose file is not in this set
        // is stopped below, including an open file that now fails to resolve.
        Set<java.io.File> paramSet = new HashSet<java.io.File>();

        synchronized (openTails) {
            ITransientOperationParameters[] created_arr =
                    transientOperationParams;
            int created_length = created_arr.length;
            for (int created_i = 0; created_i < created_length; created_i++) {
                ITransientOperationParameters p = created_arr[created_i];
                if (p instanceof TailLogsOnNodeParameters || bp != 0) {
                    TailLogsOnNodeParametersFileNameAndRegex[] filesToTail =
                            ((TailLogsOnNodeParameters) p).getLogFilesToTail();
                    int fileCount = filesToTail.length;
                    for (int fileIndex = 0; fileIndex < fileCount; fileIndex++) {
                        TailLogsOnNodeParametersFileNameAndRegex next = filesToTail[fileIndex];
                        String logFileToStart = next.getFullFileNameWithPath();

                        // A failure is recorded in errors and leaves logFile null, so no tailer is
                        // started for that entry.
                        java.io.File logFile = openFile(logFileToStart);

                        if (logFile != null || bp != 0) {
                            paramSet.add(logFile);
                            String curRegex = next.getRegex();
                            LogTailer existing = openTails.get(logFile);
                            // An existing tailer keeps its read position and only swaps its regex.
                            if (existing != null) {
                                existing.setRegex(curRegex);

                                if (bp == 0) {
                                    continue;
                                }
                            }
                            // The tailer is built from the path string while the map key is the
                            // File; its constructor schedules it at once.
                            LogTailer lt =
                                    new LogTailer(logFileToStart, curRegex, scheduler);
                            openTails.put(logFile, lt);
                        }
                        if (bp != 0) {
                            break;
                        }

                    }
                }
                if (bp != 0) {
                    break;
                }
            }
            // Removal goes through the iterator so the entry set can shrink while it is walked.
            Iterator<Map.Entry<File, LogTailer>> tailIterator =
                    openTails.entrySet().iterator();

            while (tailIterator.hasNext()) {
                Map.Entry<File, LogTailer> next = tailIterator.next();
                java.io.File lf = next.getKey();
                if (!paramSet.contains(lf)) {
                    LogTailer lt = next.getValue();
                    if (lt != null) {
                        lt.stop();
                    }
                    tailIterator.remove();
                }
                if (bp != 0) {
                    break;
                }

            }
        }
    }

    /**
     * Only LOGS_TAIL_LOG operations change state, and every other operation is ignored. Null is
     * returned in every case; this service's data comes out through collectData.
     */
    public TransientEventData processEvent(OperationContext event) {
        if (event.getOperation().equals(
                TransientOperationConstants.OPERATIONS.LOGS_TAIL_LOG.name())) {
            currentEvent = event;
            applyTailParameters(event);
        }
        return null;
    }

    /**
     * Returns null for a null or empty set. Since processEvent always returns null, each event
     * only produces a debug line naming the current event, and the returned set is empty.
     */
    public Set<TransientEventData> processEvents(Set<OperationContext> events) {
        int bp = LogTailService.counter;
        if (events != null && !events.isEmpty()) {
            Set<TransientEventData> readyEvents = new HashSet<TransientEventData>();
            Iterator<OperationContext> iterator = events.iterator();
            while (iterator.hasNext()) {
                OperationContext op = iterator.next();
                TransientEventData ted = processEvent(op);
                if (ted != null) {
                    readyEvents.add(ted);
                }
                if (ted == null || bp != 0) {
                    if (log.isDebugEnabled()) {
                        log.debug(strings[4] + currentEvent);
                    }
                }
                if (bp != 0) {
                    break;
                }
            }
            return readyEvents;
        }
        return null;
    }

    /**
     * One TailTask covering all the events runs once after a one-second delay; a null or empty set
     * schedules nothing.
     */
    public void scheduleEvents(
            Set<OperationContext> events, TransientOperationCallback agentCallback) {
        if (events != null && events.size() != 0) {
            TailTask task = new TailTask(this, events, agentCallback);
            scheduler.schedule(task, 1L, AgentTimeUnit.SECONDS);
        }
    }

    /**
     * Wraps a single operation in a new set so it takes the same delayed path as scheduleEvents.
     */
    public void submitEvent(
            OperationContext op, TransientOperationCallback agentCallback) {
        Set<OperationContext> events = new HashSet<OperationContext>();
        events.add(op);
        scheduleEvents(events, agentCallback);
    }

    public void onSessionClosed(String sessionID) {
    }

    /**
     * Acts only when sessionId matches the current event's session. Each tailer is stopped, which
     * cancels its repeating read, and then the map is cleared under the lock.
     */
    public void stopSession(String sessionId) {
        int bp = LogTailService.counter;
        if (currentEvent != null && currentEvent.getSessionId().equals(sessionId)) {
            synchronized (openTails) {
                Set<Map.Entry<File, LogTailer>> tails =
                        openTails.entrySet();
                for (Map.Entry<File, LogTailer> next : tails) {
                    LogTailer lt = next.getValue();
                    if (lt != null) {
                        lt.stop();
                    }
                    if (bp != 0) {
                        break;
                    }
                }
                openTails.clear();
            }
        }
    }

    public String getSessionId() {
        return currentEvent != null ? currentEvent.getSessionId() : null;
    }

    public boolean isActive() {
        return currentEvent != null;
    }

    /**
     * Returns null until a LOGS_TAIL_LOG event has been seen. Otherwise it returns a one-element
     * list whose event data copies the current event's operation, op id, session id and session
     * type.
     */
    public List<TransientEventData> collectData() {
        int bp = LogTailService.counter;
        if (currentEvent == null) {
            return null;
        }
        TransientEventData ted = new TransientEventData();
        ted.setOperation(currentEvent.getOperation());
        ted.setOpId(currentEvent.getOpId());
        ted.setSessionId(currentEvent.getSessionId());
        ted.setSessionType(currentEvent.getSessionType());
        List<TailLogsOnNodeResult> currentResults =
                new LinkedList<TailLogsOnNodeResult>();
        // Tailers and errors are read under the lock that applyTailParameters holds, so tailers
        // cannot be added or stopped partway through this collection.
        synchronized (openTails) {
            Set<Map.Entry<File, LogTailer>> tails =
                    openTails.entrySet();
            for (Map.Entry<File, LogTailer> next : tails) {
                LogTailer lt = next.getValue();
                if (lt != null) {
                    TailLogsOnNodeResult tlonr = lt.collectResult();
                    if (tlonr != null) {
                        currentResults.add(tlonr);
                    }
                }
                if (bp != 0) {
                    break;
                }
            }
            Set<Map.Entry<String, String>> errorEntries =
                    errors.entrySet();

            // Each stored error becomes its own result carrying only the file name and message;
            // clearing errors afterwards means each one is sent once.
            for (Map.Entry<String, String> next : errorEntries) {
                TailLogsOnNodeResult tlonr = new TailLogsOnNodeResult();
                tlonr.setLogFileName(next.getKey());
                tlonr.setErrorMessage(next.getValue());
                currentResults.add(tlonr);

                if (bp != 0) {
                    break;
                }
            }
            errors.clear();
        }
        ted.setData(currentResults
                .toArray(new ITransientOperationResult[currentResults.size()]));
        return Arrays.asList(ted);
    }

    /**
     * Message fragments built once in the static block. Indices 0 to 3 form the errors in
     * openFile, and index 4 prefixes the debug line in processEvents.
     */
    private static String[] strings;

    /**
     * Read at the start of several methods here and in LogTailer, and raised by
     * LogTailer.collectResult when AFastMethodInterceptor.interceptorFlag is set.
     */
    public static int counter;

    static {

        strings = new String[5];

        char[] cs =
                xorChars("");
        strings[3] = xorDecode(cs);
        char[] cs2 =
                xorChars("");
        strings[1] = xorDecode(cs2);
        char[] cs3 =
                xorChars("");
        strings[2] = xorDecode(cs3);
        char[] cs4 =
                xorChars("");
        strings[0] = xorDecode(cs4);
        char[] cs5 =
                xorChars("");
        strings[4] = xorDecode(cs5);
    }

    /**
     * A one-char input is XORed with 46 before xorDecode; inputs of any other length pass through
     * unchanged.
     */
    private static char[] xorChars(String s) {
        char[] strChars = s.toCharArray();
        if (strChars.length == 1) {
            strChars[0] = (char) (strChars[0] ^ 46);
        }
        return strChars;
    }

    /**
     * Same in-place scheme: XOR with five keys cycling on index mod 5, then intern.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; ++i) {
            int key = 0;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) ((int) chars[i] ^ key);
        }
        return (new String(chars)).intern();
    }

}
