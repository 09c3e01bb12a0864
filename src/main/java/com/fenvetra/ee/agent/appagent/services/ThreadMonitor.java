/*
 * Samples every live thread from a daemon thread and records, per thread, state changes and stack
 * traces into a timestamped directory. Threads whose names start with a fixed, configured or
 * built-in prefix are skipped, and each other thread gets a ThreadStateTracker wrapping a
 * ThreadDumpWriter the first time it is seen. running must be set true through setRunning before
 * start, because start never sets it true and the scan loop ends as soon as it reads false.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadMonitor
        implements Runnable {
    /**
     * Filled only by monitor: an entry is added the first time a thread is seen, and no code here
     * removes one.
     */
    private Map<Thread, ThreadStateTracker> threadStates =
            new ConcurrentHashMap<Thread, ThreadStateTracker>();
    /**
     * Volatile, so a setRunning(false) from another thread stops monitor after its current scan
     * and sleep.
     */
    private volatile boolean running;
    private String outputDir;
    private volatile String[] extraIgnoredPrefixes;
    /**
     * Delay in ms between scans, 2 by default; zero makes each scan wait sleepBase instead.
     */
    private AtomicInteger sleepMillis = new AtomicInteger(2);
    private static final int sleepBase = 2;
    private static final String threadPrefix = xorDecode(xorChars("")),
            threadFrPrefix = xorDecode(xorChars("")),
            newThreadFound;


    public static final String skipPrefix;

    private static Set<String> ignoredThreadPrefixes;

    public static final String dirPrefix, dateFormat;

    /**
     * outputDir is the parent, a separator, dirPrefix and the formatted time. If mkdir fails, for
     * example because the directory already exists, or if it cannot be read or written, running is
     * set false, but the thread is still started and its loop ends at once.
     */
    public void start(String parentOutputDir) {
        boolean bp = ThreadStateTracker.singleStep;
        // Prints the calling thread's stack to standard error.
        Thread.dumpStack();
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        String timestamp = new SimpleDateFormat(dateFormat).format(date);
        outputDir = parentOutputDir + File.separator + dirPrefix + timestamp;
        File out = new File(outputDir);
        boolean mkdir = out.mkdir();
        if (!mkdir || !out.canRead() || !out.canWrite()) {
            running = false;
        }

        Thread t = new Thread(this);

        // As a daemon, the monitor thread does not keep the JVM alive by itself.
        t.setDaemon(true);

        t.start();

        if (bp) {
            AFastMethodInterceptor.interceptorFlag =
                    !AFastMethodInterceptor.interceptorFlag;
        }
    }

    public void run() {
        try {
            monitor();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void monitor() {
        boolean bp = ThreadStateTracker.singleStep;
        while (running) {
            // A fresh snapshot of live threads on each scan, so threads started since the last
            // scan appear here for the first time.
            Set<Thread> threads = Thread.getAllStackTraces().keySet();
            for (Thread t : threads) {
                if (!isIgnored(t)) {
                    if (!threadStates.containsKey(t)) {
                        System.out.println(newThreadFound + t);
                        threadStates.put(t, new ThreadStateTracker(
                                new ThreadDumpWriter(t.getName(), outputDir)));
                    }
                    ThreadStateTracker tst = threadStates.get(t);
                    // Example: a thread going from WAITING to RUNNABLE gets the transition and a
                    // stack here, then a second stack below because it is now RUNNABLE.
                    if (tst.getLastState() != t.getState()) {
                        tst.getWriter().writeStateChange(tst.getLastState(), t.getState());
                        tst.setLastState(t.getState());
                        tst.getWriter().writeStack(t);
                    }
                    // A RUNNABLE thread gets one stack written on every scan, not only when its
                    // state changes.
                    if (t.isAlive() && t.getState() == Thread.State.RUNNABLE) {
                        tst.getWriter().writeStack(t);
                    }
                }
                if (bp) {
                    break;
                }
            }
            sleepBetweenScans();
        }
    }

    /**
     * Checks three fixed prefixes, then the configured extras, then the built-in set; the first
     * startsWith match on the thread name returns true.
     */
    private boolean isIgnored(Thread t) {
        boolean bp = ThreadStateTracker.singleStep;
        if (t.getName().startsWith(threadPrefix)) {
            return true;
        }
        if (t.getName().startsWith(threadFrPrefix)) {
            return true;
        }
        if (t.getName().startsWith(skipPrefix)) {
            return true;
        }
        // Read once into a local so a concurrent setIgnoredPrefixes cannot swap the array partway
        // through the loop; a null or empty array is skipped.
        String[] extraPrefixes = extraIgnoredPrefixes;
        if (extraPrefixes != null && extraPrefixes.length != 0) {
            String[] strings = extraPrefixes;
            int strings_length = strings.length;
            for (int strings_i = 0; strings_i < strings_length; strings_i++) {
                String prefix = strings[strings_i];
                if (t.getName().startsWith(prefix)) {
                    return true;
                }
                if (bp) {
                    break;
                }
            }
        }
        Set<String> prefixes = ignoredThreadPrefixes;
        for (String prefix : prefixes) {
            if (t.getName().startsWith(prefix)) {
                return true;
            }
            if (bp) {
                break;
            }
        }
        return false;
    }

    /**
     * An interruption or any other exception is printed and swallowed, so the loop in monitor
     * carries on.
     */
    private void sleepBetweenScans() {
        try {
            if (sleepMillis.get() != 0) {
                Thread.sleep(sleepMillis.get());
                if (!ThreadStateTracker.singleStep) {
                    return;
                }
            }
            Thread.sleep(sleepBase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setIgnoredPrefixes(String[] ignoredPrefixes) {
        this.extraIgnoredPrefixes = ignoredPrefixes;
    }

    public void setSleepMillis(int sleepMillis) {
        this.sleepMillis.set(sleepMillis);
    }

    /**
     * Uses only the first value, trimmed. An empty array leaves the delay unchanged, and a
     * non-numeric value throws NumberFormatException.
     */
    public void setSleepMillis(String[] values) {
        if (values.length > 0) {
            setSleepMillis(Integer.parseInt(values[0].trim()));
        }
    }

    public void setRunning(boolean isRunning) {
        this.running = isRunning;
    }

    static {
        char[] cs =
                xorChars("");
        skipPrefix = xorDecode(cs);
        char[] cs2 =
                xorChars("");
        dirPrefix = xorDecode(cs2);
        char[] cs3 =
                xorChars("");
        dateFormat = xorDecode(cs3);
        char[] cs4 =
                xorChars("");
        newThreadFound = xorDecode(cs4);

        // Built-in ignore set, filled once here and read on every isIgnored call.
        ignoredThreadPrefixes = new HashSet<String>();
        char[] cs5 =
                xorChars("");
        ignoredThreadPrefixes.add(xorDecode(cs5));
        char[] cs6 =
                xorChars("");
        ignoredThreadPrefixes.add(xorDecode(cs6));
        char[] cs7 =
                xorChars("");
        ignoredThreadPrefixes.add(xorDecode(cs7));
        char[] cs8 =
                xorChars("");
        ignoredThreadPrefixes.add(xorDecode(cs8));
    }

    /**
     * A one-char input is XORed with 89 before xorDecode; other lengths pass through unchanged.
     */
    private static char[] xorChars(String s) {
        char[] strChars = s.toCharArray();
        if (strChars.length == 1) {
            strChars[0] = (char) (strChars[0] ^ 89);
        }
        return strChars;
    }

    /**
     * In-place XOR with five keys cycling on index mod 5; the result is interned.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; ++i) {
            int key = 0;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) ((int) chars[i] ^ key);
        }
        return (new String(chars)).intern();
    }
}
