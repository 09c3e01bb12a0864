package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.MapIterator;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SnapshotSessionStore {

   private static final Logger logger;

   private final CacheMap<Long, SnapshotTrigger> triggers = new CacheMap<Long, SnapshotTrigger>();
   private final CacheMap<Long, ComponentId> components = new CacheMap<Long, ComponentId>();

   private volatile int triggerCount = 0;
   private final CallStackSettings settings;
   public static int flag;
   public static int guard;

   private static final String[] _strs = {xorToString(toXorChars("")),
           xorToString(toXorChars("")), xorToString(toXorChars("")),
           xorToString(toXorChars("")),
           xorToString(toXorChars("")),
           xorToString(toXorChars("")), xorToString(toXorChars("")),
           xorToString(toXorChars("")), xorToString(toXorChars(""))};

   static {
       logger = Logger.getLogger(xorToString(toXorChars("")));
   }

    public SnapshotSessionStore(final CallStackSettings settings) {
        this.settings = settings;
    }

    public boolean isDisabled() {
        return isLimitExceeded();
    }

    public boolean isBlocked(final long id) {
        return hasTrigger(id);
    }

    public boolean isRateLimited(final long id) {
        return isCoolingDown(id);
    }

    public void recordSession(SnapshotPolicy policy, BusinessTransaction2 transaction, String description, SnapshotConfig config,
                              String traceId) {
        createTrigger(policy, transaction, description, config, traceId);
    }

    public void expireSessions() {
        evictExpiredTriggers();
    }

    public void rotateSessions() {
        expireCooldowns();
    }

    public boolean isLimitExceeded() {
        return triggerCount > SnapshotService3.maxTriggers;
    }

    public boolean hasTrigger(long bci) {
        return triggers.containsKey(bci);
    }

    public SnapshotTrigger getTrigger(final long id) {
        return triggers.get(id);
    }

    public boolean isCoolingDown(final long id) {
        return components.containsKey(id);
    }
    public void createTrigger(SnapshotPolicy policy,BusinessTransaction2 transaction, String description,SnapshotConfig config,
                              String traceId) {
        int localFlag = SnapshotSessionStore.flag;
        SnapshotTrigger trigger = new SnapshotTrigger(policy, transaction, config.getTriggerMode(),traceId);
        trigger.setWindowMillis(config.getWindowMinutes() * 60 * 1000);
        trigger.setMaxCalls(config.getMaxCalls());
        trigger.setMaxSamples(config.getMaxSamples());
        trigger.setPolicy(policy);
        trigger.setLabel(description);
        trigger.setMaxConcurrency(config.getMaxConcurrency());
        trigger.setDescription(traceId);
        storeTrigger(transaction, trigger);
        if (AFastMethodInterceptor.controlFlag) {
            localFlag++;
            SnapshotSessionStore.flag = localFlag;
        }
    }
    private void storeTrigger(BusinessTransaction2 transaction, SnapshotTrigger trigger) {
        triggers.put(transaction.getId(), trigger);
        triggerCount++;

        if(AgentDebugEventSender.hasSnapshotListeners){
            try {
                AgentDebugSnapshotEvent e = new AgentDebugSnapshotEvent(_strs[5]);
                e.setBusinessTransaction(transaction.getName());
                e.setDiagSessionGuid(trigger.getDescription());
                AgentDebugEventSender.getInstance().onEvent(e);
            } catch (Exception ex) {
                logger.error(ex.toString(), ex);
            }
        }
    }

    public void evictExpiredTriggers() {
        int localFlag = SnapshotSessionStore.flag;
        final long currentTime = TimeUtil.currentTime();
        final MapIterator iterator = triggers.keyIterator();
        while (iterator.hasNext()) {
            final long id = (Long) iterator.next();
            final SnapshotTrigger trigger = triggers.get(id);
            if (trigger != null) {
                final long windowAge = currentTime - trigger.getWindowStart();
                final boolean expired = trigger.getConcurrentCount() >= trigger.getMaxConcurrency() || windowAge >= trigger.getWindowMillis();
                if (expired) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(_strs[4] + id + _strs[0] + TimeFormatter.format(currentTime));
                    }

                    removeTrigger(id);

                    if (logger.isDebugEnabled()) {
                        logger.debug(_strs[3] + id + _strs[1] + TimeFormatter.format(currentTime));
                    }

                    // store a cooldown node
                    components.put(id, new ComponentId(currentTime));

                    if (logger.isDebugEnabled()) {
                        logger.debug(_strs[2] + TimeFormatter.format(currentTime) + "" + id);
                        if (localFlag != 0) {
                            trigger.resetCounters();
                        }
                    }
                } else {
                    // window still open: reset the trigger's counters
                    trigger.resetCounters();
                }
            }
            if (localFlag != 0) {
                break;
            }
        }
    }

    private void removeTrigger(long id) {
        SnapshotTrigger trigger = triggers.remove(id);
        triggerCount--;

        if(AgentDebugEventSender.hasSnapshotListeners){
            try {
                AgentDebugSnapshotEvent e = new AgentDebugSnapshotEvent(_strs[7]);
                e.setBusinessTransaction(trigger.getTransaction().getName());
                e.setDiagSessionGuid(trigger.getDescription());
                e.setEventObject(_strs[8] + trigger.getConcurrentCount() + _strs[6] + trigger.getMaxConcurrency());
                AgentDebugEventSender.getInstance().onEvent(e);
            } catch (Exception ex) {
                logger.error(ex.toString(), ex);
            }
        }
    }

    public void expireCooldowns() {
        int localFlag = SnapshotSessionStore.flag;
        final long currentTime = TimeUtil.currentTime();
        final MapIterator iterator = components.keyIterator();
        while (iterator.hasNext()) {
            final long id = (Long) iterator.next();
            long mark = components.get(id).getTimestamp();
            final long timeInSeconds = currentTime - mark;
            final long elapsedTimeInSeconds = settings.getDepthLimitCounter() * 60 * 1000;
            if (timeInSeconds > elapsedTimeInSeconds) {
                components.remove(id);
            }
            if (localFlag != 0) {
                break;
            }
        }
    }

	public boolean isTracked(long bci) {
		return triggers.get(bci) != null;
	}

	// decodes the XOR-obfuscated string constants
	private static char[] toXorChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 1)
			chars[0] ^= (char) 0x4d;
		return chars;
	}

	private static String xorToString(char[] xorChars) {
		char[] keys = xorChars;
		for (int i = 0, len = xorChars.length; i < len; i++)
			keys[i] = (char) (keys[i] ^ "Qc\u000cyM".toCharArray()[i % "Qc\u000cyM".toCharArray().length]);
		return new String(keys).intern();
	}

}
