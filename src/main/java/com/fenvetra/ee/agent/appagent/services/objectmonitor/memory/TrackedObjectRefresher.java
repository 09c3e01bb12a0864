/*
 * Runs a periodic task that refreshes and expires every tracked record id through the monitor
 * service's tracker. The period, refresh time and expiry time are read from constructor
 * parameters, and a registered property listener updates them while the task is running. A period
 * change cancels the schedule and starts a new one. setMonitor must be called before any run,
 * because it supplies the service that run uses and it is also what starts the schedule. Ids are
 * added and removed through track and untrack, and they also decide which no-increase reports are
 * made.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.MonitorTask;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionMonitor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedSet;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringParser;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Background refresher for tracked memory objects.
 */
public class TrackedObjectRefresher
        implements MonitorTask, ServicePropertyListener, JavaSpecificHook {

    /**
     * The period default is in minutes, and the timeout and expiry defaults are in seconds,
     * matching how each value is scaled where it is used.
     */
    private static final int DEFAULT_PERIOD = 30;
    private static final int DEFAULT_TIMEOUT = 60;
    private static final int DEFAULT_EXPIRY = 120;
    private static Logger logger;
    /**
     * Built with 500 and two labels from STRINGS.
     */
    private final Set<Long> trackedIds;
    private final ServiceContext kernelContext;
    /**
     * Stays null until setMonitor schedules the task, which tells servicePropertyChanged whether
     * there is anything to reschedule.
     */
    private com.fenvetra.ee.util.spi.ScheduledTask scheduledTask;
    private ObjectMonitorService monitorService;
    private int refreshSeconds;
    private int expirySeconds;
    private int intervalMinutes;

    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    public TrackedObjectRefresher(ServiceContext ctx, Map<String, String> params) {
        kernelContext = ctx;
        trackedIds = new BoundedSet<Long>(
                500,
                STRINGS[10],
                STRINGS[9]);
        String[] propNames = {
                STRINGS[6],
                STRINGS[5],
                STRINGS[7]
        };
        // The listener is registered for the period, timeout and expiry property names, the same
        // keys that loadSettings reads.
        ctx.getKernel().getConfigManager()
                .registerConfigPropertyChangeListener(STRINGS[10], propNames, this);
        loadSettings(params);
    }

    private void loadSettings(Map<String, String> p) {
        // Each setting is parsed from its parameter, with the matching constant passed as the
        // fallback value.
        intervalMinutes = StringParser.parseInt(p.get(STRINGS[6]), DEFAULT_PERIOD);
        refreshSeconds = StringParser.parseInt(p.get(STRINGS[5]), DEFAULT_TIMEOUT);
        expirySeconds = StringParser.parseInt(p.get(STRINGS[7]), DEFAULT_EXPIRY);
    }

    public void setMonitor(ObjectMonitorService svc) {
        monitorService = svc;
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        // The first run comes after CollectionMonitor.threshold minutes, and later runs come every
        // intervalMinutes; for example, the default 30 gives a period of 1800 seconds.
        scheduledTask = AgentConfiguration.getScheduler().scheduleAtFixedRate(
                this,
                CollectionMonitor.threshold * 60,
                intervalMinutes * 60,
                AgentTimeUnit.SECONDS);
    }

    public boolean track(long id) {
        return trackedIds.add(id);
    }

    public boolean untrack(long id) {
        return trackedIds.remove(id);
    }

    public boolean shouldReportIncrease(long recordId) {
        // Increases are reported for every record, tracked or not.
        return true;
    }

    public boolean shouldReportNoIncrease(long recordId) {
        // A no-increase is reported only for ids that are currently tracked.
        return trackedIds.contains(recordId);
    }

    public void clearTrackedIds() {
        trackedIds.clear();
    }

    public void servicePropertyChanged(String key, String name, String value) {
        int dbg = MemoryObjectMonitor.debugFlag;
        logger.info(STRINGS[13]
                + name + STRINGS[12] + value + "");
        if (STRINGS[6].equals(name)) {
            // The current value is passed as the fallback. Before setMonitor runs, the new period
            // is only stored and is used when the schedule is created.
            intervalMinutes = StringParser.parseInt(value, intervalMinutes);
            if (scheduledTask == null) {
                return;
            }
            logger.info(STRINGS[11]
                    + intervalMinutes);
            // cancel(false) lets a run already in progress finish before the task is scheduled
            // again with the new period.
            scheduledTask.cancel(false);
            scheduleRefresh();
            if (dbg == 0) return;
        }
        if (STRINGS[5].equals(name)) {
            // Both timings are read on each run, so a change here takes effect on the next run
            // without rescheduling.
            refreshSeconds = StringParser.parseInt(value, refreshSeconds);
            if (dbg == 0) return;
        }
        if (STRINGS[7].equals(name)) {
            expirySeconds = StringParser.parseInt(value, expirySeconds);
        }
    }

    @Override
    public void run() {
        // Any Throwable is logged here so that it never escapes to the scheduler thread.
        try {
            refreshTrackedObjects();
        } catch (Throwable t) {
            logger.error(STRINGS[8], t);
        }
    }

    public void refreshTrackedObjects() {
        int dbg = MemoryObjectMonitor.debugFlag;
        // Does nothing until the config channel reports that it is initialized and the agent is
        // enabled.
        if (!kernelContext.getKernel().getConfigManager()
                .getIConfigChannel().isInitializedAndAgentEnabled()) {
            return;
        }
        if (trackedIds.size() > 0) {
            // Iterates over a copy, so track and untrack calls made during the loop do not disturb
            // it.
            Set<Long> snapshot = new HashSet<Long>(trackedIds);
            logger.info(STRINGS[1] + snapshot
                    + STRINGS[4] + refreshSeconds
                    + STRINGS[3] + expirySeconds + "");
            Iterator<Long> it = snapshot.iterator();
            while (it.hasNext()) {
                Long id = it.next();
                // Seconds become milliseconds through int multiplication, so the default 60
                // becomes 60000.
                monitorService.getTracker().refresh(
                        id.longValue(),
                        STRINGS[2],
                        refreshSeconds * 1000,
                        -1L);
                // Expiry uses the same conversion, so the default 120 becomes 120000 milliseconds.
                monitorService.getTracker().expire(
                        id.longValue(),
                        STRINGS[0],
                        expirySeconds * 1000,
                        -1L);
                if (dbg != 0) return;
            }
        }
    }

    /**
     * Before decode runs, a one-character input gets an extra XOR with 0x75.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x75;
        }
        return chars;
    }

    // Decodes an obfuscated string literal with a repeating five-value XOR key.
    private static String decode(char[] chars) {
        // The key repeats every five characters; for example, index 3 uses 125 and index 8 also
        // uses 125.
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
