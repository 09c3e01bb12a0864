package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ManagedObjectFactory creates AManagedObject instances by class name and
 * keeps them in a register keyed by group and key name, so each group and key
 * name pair gets a single instance.
 */
public class ManagedObjectFactory
{
    private static final String[] strings;

	private static final Logger logger;
	private static final String classPrefix;
	
	private static Map<ManagedObjectKey, AManagedObject> managedObjects;

	/**
	 * Returns the registered ManagedObject for the group and key name, creating
	 * and registering a new instance of the given type if none exists yet.
	 * Returns null if the instance cannot be created.
	 */
	public AManagedObject loadManagedObject(String strType, String group, String keyName)
	{
		AManagedObject mo = null;
		try
		{
			ManagedObjectKey key = new ManagedObjectKey(group, keyName);
			mo = managedObjects.get(key);

			// Object already exists in the register - return it
			if (mo != null)
			{
				return mo;
			}

			// create a new instance
			mo = (AManagedObject)Class.forName(classPrefix + strType).newInstance();

			// insert in the register
			managedObjects.put(key, mo);
			logger.info(strings[1] + strType + strings[2] + group + strings[0] + keyName);

			return mo;

		} catch (Throwable e){
			logger.error(strings[3], e);
			return null;
		}
	}
	
	
	/**
	 * Access the current registry of managed objects
	 * @return the managed objects keyed by group and key name
	 */
	public static Map<ManagedObjectKey, AManagedObject> getManagedObjects() {
		return managedObjects;
	}

	static {
        classPrefix = xorDecode(toXorChars(""));
        strings = (new String[]{ xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), 
                xorDecode(toXorChars("")) });
        logger = Logger.getLogger(xorDecode(toXorChars("")));
        managedObjects = new ConcurrentHashMap<ManagedObjectKey, AManagedObject>();
	}
	
	private static String xorDecode(char c[])
    {
        for(int i = 0; i < c.length; i++)
        {
            switch(i % 5)
            {
            default:
                c[i] ^= 60;
                break;

            case 0: // '\0'
                c[i] ^= 126;
                break;

            case 1: // '\001'
                c[i] ^= 121;
                break;

            case 2: // '\002'
                c[i] ^= 106;
                break;

            case 3: // '\003'
                c[i] ^= 77;
                break;
            }
        }

        return (new String(c)).intern();
    }

    private static char[] toXorChars(String s)
    {
        char c[] = s.toCharArray();
        if(c.length == 1)
            c[0] ^= 60;
        return c;
    }
}
