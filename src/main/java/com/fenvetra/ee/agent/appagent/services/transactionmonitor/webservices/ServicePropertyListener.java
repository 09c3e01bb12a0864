/*
 * Caches the latest values of two configuration properties in a map that callers read through
 * getPropertyValues. The constructor registers this listener with the config manager for both
 * property ids. Each change notification builds a new map from the previous values plus the
 * changed one. Values are stored under lookupStrings[2] and lookupStrings[1], not under the
 * property ids.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens for changes to two service properties and caches their values.
 */
public class ServicePropertyListener implements ServicePropertyChangeListener
{
    private final static String lookupStrings[];
    private final static String firstPropertyKey;
    private final static String secondPropertyKey;

    /**
     * Null until a notification leaves at least one non-null value; this class always replaces the
     * map with a new one and never edits it in place.
     */
    private Map<String, String> propertyValues;
    
    public ServicePropertyListener(ConfigData configData, IConfigManager configManager)
    {
        super();
        
    	// Listen for changes to this service's properties
        String[] propertyIds = { firstPropertyKey, secondPropertyKey };
        // lookupStrings[0] is the service name under which both property ids are registered.
        configManager.registerConfigPropertyChangeListener(lookupStrings[0], propertyIds, this);
    }

	public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue)
	{
		/**
		 * In the case where only one property value has changed make copies of the values that were
		 * previously set so they are persisted.
		 */ 
		String inProcessGluePropertyValue = null;
		String isCheckingLockPropertyValue = null;
		if(propertyValues != null) {
			inProcessGluePropertyValue = propertyValues.get(lookupStrings[2]);
			isCheckingLockPropertyValue = propertyValues.get(lookupStrings[1]);
		}
		
		// A name matching neither id changes no value, though the previous values are still copied
		// into a fresh map.
		if(propertyName.equals(firstPropertyKey))
		{
			inProcessGluePropertyValue = propertyValue;
		}
		else if(propertyName.equals(secondPropertyKey))
		{
			isCheckingLockPropertyValue = propertyValue;
		}
		
		Map<String, String> updatedProperties = new HashMap<String, String>();
		
		if(inProcessGluePropertyValue !=null){
			updatedProperties.put(lookupStrings[2] , inProcessGluePropertyValue);
		}
		if(isCheckingLockPropertyValue !=null){
			updatedProperties.put(lookupStrings[1] , isCheckingLockPropertyValue);
		}
		
		
		// If both values end up null, the old map is kept. For example, with propertyValues null,
		// first x gives a map holding x under lookupStrings[2]. A later second y gives a new map
		// holding both x and y.
		if(updatedProperties.size() > 0) {
			propertyValues = updatedProperties;
		}
	}
	    
    /**
     * @return propertyValues
     */
    public Map<String, String> getPropertyValues()
    {
    	return propertyValues;
    }
    
    static{
		lookupStrings = new String[3];
    	lookupStrings[0]= "".intern();

    	firstPropertyKey = "".intern();

    	lookupStrings[2]= "".intern();

    	secondPropertyKey = "".intern();

    	lookupStrings[1]= "".intern();

    }
}
