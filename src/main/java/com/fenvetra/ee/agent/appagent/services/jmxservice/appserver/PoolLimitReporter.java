/*
 * Publishes an ERROR event of type RESOURCE_POOL_LIMIT for every managed object whose limit is
 * reached. It works over the managed-object map it is given at construction. MBeanCollector calls
 * reportPoolLimits at the end of each poll that is not paused. Nothing in it clears the limit
 * state, so a reached limit produces an event again on each later poll.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectKey;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

class PoolLimitReporter {
    
    final MBeanCollector owner;
    /**
     * The map from ManagedObjectFactory.getManagedObjects(), held by reference so that it sees
     * entries added after construction.
     */
    private final Map<ManagedObjectKey, AManagedObject> managedObjects;
    /**
     * Two log fragments: one for the debug line after publishing, one for the error log.
     */
    private static final String[] messages;

    // Decodes the message table
    static {
        // Builds both messages at class load by transforming each character with a key chosen by
        // its position modulo 5.
        String[] strings = new String[2];
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        strings[0] = new String(chars).intern();
        char[] chars1 = "".toCharArray();
        for (int index = 0; index < chars1.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars1[index] = (char) (chars1[index] ^ key);
        }
        strings[1] = new String(chars1).intern();
        messages = strings;
    }
    
    /**
     * Stores the collector and the map; nothing is validated or copied.
     */
    public PoolLimitReporter(MBeanCollector mBeanCollector, final Map managedObjects) {
        owner = mBeanCollector;
        this.managedObjects =  managedObjects;
    }
    
    /**
     * Walks every key in the map and publishes one event per object whose limit is reached, using
     * the key's field name to build the message.
     */
    public void reportPoolLimits() {
        // An empty map returns at once, skipping the iterator and the try block.
        if(managedObjects.size() == 0) {
            return;
        }
        try {
            Iterator keys = managedObjects.keySet().iterator();
            
            while(keys.hasNext()) {
                ManagedObjectKey key = (ManagedObjectKey)keys.next();

                final String fieldName = key.getFieldName();
                AManagedObject aManagedObject = managedObjects.get(key);

                // The managed object decides whether its limit is reached; only those objects
                // produce events.
                if(aManagedObject.isLimitReached()) {
                    String msg = aManagedObject.getLimitMessage(fieldName);
                    
                        // Send the event
                        AgentEventData msgEvent = new AgentEventData(
                                System.currentTimeMillis(),
                                NotificationSeverity.ERROR,
                                EventType.RESOURCE_POOL_LIMIT,
                                null,
                                msg);
                        // Each event gets a new random GUID, so repeated events for the same
                        // object remain distinct.
                        msgEvent.setGuid(UUID.randomUUID().toString());
                        // Events go through the TransactionMonitorService singleton's event
                        // service.
                        TransactionMonitorService.getInstance().getEventService().publishEvent(msgEvent);

                        if (MBeanCollector.getLogger().isDebugEnabled()) {
                            MBeanCollector.getLogger().debug(
                                messages[0] + msg);
                        }
                    
                }
            }
        } catch (final Throwable t) {
            // Catching Throwable keeps a publishing failure from leaving poll()'s finally block;
            // one failure skips the remaining objects until the next poll.
            MBeanCollector.getLogger().error(messages[1], t);
        }
    }

}
