package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.CacheMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of ObjectMonitorConfig entries, looked up by id, by name or by class and method name.
 */
public class MonitorRegistry {

    private static CacheMap<Long, ObjectMonitorConfig> entriesById = new CacheMap<Long, ObjectMonitorConfig>();
    private static CacheMap<String, ComponentId> entriesByName = new CacheMap<String, ComponentId>();
    private static CacheMap<String, ComponentId> entriesByQualifiedName = new CacheMap<String, ComponentId>();

    private static Object lock = new Object();

    public static int interruptFlag;

    /**
     * Add a new entry associated with a unique identifier
     *
     * @param config entry to add
     */
    public static void register(ObjectMonitorConfig config) {
        long id = config.getId();
        entriesById.put(id, config);
    }

    /**
     * Find entry based on entry names returns null if none exist
     * else returns the component id.
     * @param entryName
     */
    public static Long findIdByName(String entryName){
    	ComponentId id =  entriesByName.get(entryName);
    	if(id == null){
    		return null;
    	}
    	return id.getId();
    }

    public static void registerNamed(ObjectMonitorConfig config, String entryName) {
        register(config);
        entriesByName.put(entryName, new ComponentId(config.getId()));
    }
    
    public static void registerQualified(ObjectMonitorConfig config, String className, String methodName) {
        register(config);
        entriesByQualifiedName.put(className + "#" + methodName, new ComponentId(config.getId()));
    }
    
    public static Set<String> getActiveNames(){
    	int flag = interruptFlag;
    	Set<String> activeNames = new HashSet<String>();
    	for(String name : entriesByName.keySet()){
    		ComponentId id = entriesByName.get(name);
    		ObjectMonitorConfig config = entriesById.get(id.getId());
    		if(config.isActive()){
    			activeNames.add(name);
    		}
    		if (flag != 0) {
    			break;
    		}
    	}
    	return activeNames;
    }

    public static CustomCacheConfiguration[] getEnabledCustomConfigs() {
        int flag = interruptFlag;
        List<CustomCacheConfiguration> configs = new ArrayList<CustomCacheConfiguration>(1);

        for (ObjectMonitorConfig monitorConfig : entriesById.values()) {
            CustomCacheConfiguration config = monitorConfig.getCustomCacheConfiguration();

            if (null != config && config.isEnabled()) {
                configs.add(config);
            }
            if (flag != 0) {
                break;
            }
        }

        return CollectionUtil.toArray(configs, new CustomCacheConfiguration[configs.size()]);
    }

    /**
     * Find entry based on class and method name returns null if none exist
     * else returns the component id.
     * @param className
     * @param methodName
     */
    public static Long findIdByQualifiedName(String className, String methodName){
    	ComponentId id =  entriesByQualifiedName.get(className + "#" + methodName);
    	if(id == null){
    		return null;
    	}
    	return id.getId();
    }

    /**
     * Look up the entry registered under a unique identifier
     *
     * @param id unique identifier
     * @return the registered entry
     */
    public static ObjectMonitorConfig getEntry(long id) {
        return entriesById.get(id);
    }

    /**
     * Purge entries of the given type whose ids are not in the given set
     *
     * @param idsToKeep ids of the entries to keep
     * @param type      type of the entries to purge
     */
    public static void removeUnlistedEntries(Set<Long> idsToKeep, ConfigurationInfo.Type type) {
        int flag = interruptFlag;
        Map<Long, Object> gridLocators = new HashMap<Long, Object>();

        for (Long id : idsToKeep) {
            gridLocators.put(id, lock);
            if (flag != 0) {
                break;
            }
        }

        for (Long id : entriesById.keySet()) {
            long registeredId = id;
            ObjectMonitorConfig monitorConfig = entriesById.get(registeredId);

            if (monitorConfig.getType() == type && !gridLocators.containsKey(registeredId)) {
                entriesById.remove(Long.valueOf(registeredId));

                // remove name lookups
                for (String name : entriesByName.keySet()) {
                    ComponentId entry = entriesByName.get(name);
                    if (entry != null && registeredId == entry.getId().longValue()) {
                        entriesByName.remove(name);
                    }
                    if (flag != 0) {
                        break;
                    }
                }
                for (String name : entriesByQualifiedName.keySet()) {
                    ComponentId entry = entriesByQualifiedName.get(name);
                    if (entry != null && registeredId == entry.getId().longValue()) {
                        entriesByQualifiedName.remove(name);
                    }
                    if (flag != 0) {
                        break;
                    }
                }
            }
            if (flag != 0) {
                break;
            }
        }
    }

}
