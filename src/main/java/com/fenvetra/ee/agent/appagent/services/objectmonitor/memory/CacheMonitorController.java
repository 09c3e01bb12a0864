/*
 * Starts and stops cache monitoring on a MemoryMonitor and publishes an INFO MEMORY event each
 * time. A public static flag is shared by all instances: start sets it to false and stop sets it
 * back to true. stop does nothing while the flag is true, so a stop before any start, or a second
 * stop, has no effect. startIfNeeded starts only when the memory monitor state is enabled, and
 * shutdown is the same as stop.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.MemoryMonitorState;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService2;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorRegistry;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class CacheMonitorController {

    private final static Logger logger;
    private MemoryMonitor cacheManager;
    
    /**
     * Shared by every instance and readable from other classes. It starts true, start sets it
     * false, and stop sets it true again.
     */
    public static AtomicBoolean enabled = new AtomicBoolean(true); 
    
	private AgentServices eventService;
	
	private static final String strings[] = {
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
		decode(unmask("")),
    };

    static {
        logger = Logger.getLogger(decode(unmask("")));
    }

    public CacheMonitorController(MemoryMonitor cacheManager, 
    		AgentServices eventService) {
        this.cacheManager = cacheManager;
        this.eventService = eventService;
    }

    /**
     * start has no guard, so each call starts the manager again and publishes another event.
     */
    public void start() {
		logger.info(strings[3]);
		String msg;
		
		enabled.set(false);

		cacheManager.start();
		CustomCacheConfiguration[] configs = MonitorRegistry.getEnabledCustomConfigs();
		// The flag was cleared just above, so the manager receives false here unless another
		// thread has changed the flag in between.
		cacheManager.setConfigurations(configs, enabled.get());
		msg = strings[2];
		
		logger.info(msg);
		sendEvent(msg);
    }

    public void stop () {
		// A true flag means no start is pending, so there is nothing to stop.
		if (enabled.get()) {
	    	// already enabled
	    	return;
		}
	
		enabled.set(true);
		// The manager is refreshed before it is stopped. After that, the shared memory manager's
		// tracked memory is cleared.
		cacheManager.refresh();
		cacheManager.stop();
		
		ObjectMonitorService2.getMemoryManager().clearMemory();
    	String msg = strings[1];
    	
        logger.info(msg);
        sendEvent(msg);
    }

    public void startIfNeeded() {
    	if (MemoryMonitorState.isEnabled()) {
        	start();	    		
    	}
    }

	public void shutdown () {
		stop();
	}

	private void sendEvent (String msg) {
		// Stamped with the current time and an empty attribute map; the subtype comes from a fixed
		// label.
		AgentEventData event = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO, EventType.MEMORY, Collections.<String, String>emptyMap(), msg);
    	event.setSubType(strings[0]);
    	eventService.publishEvent(event);
	}

    // strings are stored XOR-masked and decoded on class initialization
    private static char[] unmask(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input gets the extra XOR, here with 0x54.
        if (chars.length == 1) {
            chars[0] ^= 0x54;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Position modulo five picks the key; index 3 uses key 8.
            switch (i % 5) {
                case 0: key = 27; break;
                case 1: key = 100; break;
                case 2: key = 50; break;
                case 3: key = 8; break;
                default: key = 84; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
	
}
