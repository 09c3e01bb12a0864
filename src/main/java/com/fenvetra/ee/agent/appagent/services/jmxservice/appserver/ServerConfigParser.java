/*
 * Supplies the JMX service's WebSphere settings and reads server instance definitions from an XML
 * file. getConfig builds one WebSphereConfig from JmxService's patterns on the first call that
 * finds an exclude pattern, and keeps it in a static field shared by all callers.
 * parseServerConfigs loads the file under a base directory, retrying reads that fail with
 * IOException, and turns each matching element into a ServerInstance. Two static counters throttle
 * repeated error logging in getConfig.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereConfig;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads server instance definitions from a configuration file.
 *
 * @see ServerInstance
 */
public class ServerConfigParser
{
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    private static final String configFileName = decodeString(toXorChars(""));
    private static final String hostAttribute = decodeString(toXorChars(""));
    private static final String instanceTagName = decodeString(toXorChars(""));
    private static final String secondaryAttribute = decodeString(toXorChars(""));
    private static final String portAttribute = decodeString(toXorChars(""));
    private static final String optionalAttribute = decodeString(toXorChars(""));
    private static final String primaryAttribute = decodeString(toXorChars(""));
    private static final String nameAttribute = decodeString(toXorChars(""));

    /**
     * Stays null until JmxService.excludePattern is non-empty on some call; once set it is
     * returned as is and never rebuilt.
     */
    private static WebSphereConfig cachedConfig  = null;

    /**
     * Counts getConfig calls made while no configuration exists; an error is logged only when the
     * count is a multiple of 500.
     */
    private static int configFailureCount = 0;

    public static int debugFlag = 0;

	/**
	 * Same throttle for exceptions thrown while building the configuration; both counters return
	 * to zero once a configuration is cached.
	 */
	private static int parseFailureCount = 0;
    
    private static final String[] strings = {
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
};

    /**
     * Returns the cached configuration, creating it on first use.
     * Failures are logged at most once per 500 attempts.
     */
    public static WebSphereConfig getConfig()
    {
    	int debug = debugFlag;
        try
        {

            if (null == cachedConfig)
            {
            	
            	// Only the exclude pattern gates creation; the include and tag patterns are passed
            	// through even if empty.
            	if (!StringUtils.isEmpty(JmxService.excludePattern))
            	{
                    cachedConfig = 
                       new WebSphereConfig( 
                                               JmxService.excludePattern,
                                               JmxService.includePattern,
                                               JmxService.tagPattern, null, null);
                    
                    if (debug == 0) return cachedConfig;
            	}
            	
                // Trace with no exclude pattern and debugFlag zero: call 1 sees 0, logs and
                // returns null with the counter at 1. Calls 2 to 500 only count up to 500. Call
                // 501 logs, resets to 0 and returns. Call 502 then logs again at 0.
                if (configFailureCount % 500 == 0)
                {
                	
                	logger.error( 
                		strings[1]);
                	
                    ++configFailureCount;
                    if(configFailureCount > 1)
                    {
                        // reset the counter
                    	configFailureCount = 0;
                    	if (debug == 0) return cachedConfig;
                    }
                    else
                    {
                    	return cachedConfig;
                    }
                }
                configFailureCount++;
                if (debug != 0)
                {
                	configFailureCount = 0;
                	parseFailureCount = 0;
                }
            }
            else
            {
              // Once a configuration exists, every call clears both counters.
              configFailureCount = 0;
              parseFailureCount = 0;
            }
            return cachedConfig;
        }
        catch (Exception e)
        {
            // Same throttle as above, applied to exceptions from the WebSphereConfig constructor
            // or the JmxService reads; every path here ends with null.
            if (parseFailureCount % 500 == 0)
            {
               logger.error(
            		strings[2], e);
               
                  ++parseFailureCount;
                  
                  if(parseFailureCount > 1)
                  {
                      // reset the counter
                	  parseFailureCount = 0;
                  	if (debug == 0) return null;
                      
                  }
                  else
                  {
                  	return null;
                  }
            }   
            
            parseFailureCount++;
        }
        return null;
    }

    /**
     * Parses configFileName inside baseDirPath with up to five attempts and a 500 ms pause after
     * each IOException, so a file still being written gets about two seconds. The fifth
     * IOException is logged and rethrown; other exceptions leave on the first attempt.
     */
    private static Document loadDocument(String baseDirPath) throws Exception
    {
    	
        int count = 5;
        int i = 1;
        
        File file = new File(baseDirPath + File.separator + configFileName);

        while(i <= count) 
        {
        	try
        	{
                return XmlUtils.parseFile(file);          		
        	}
        	catch(IOException ioe)
        	{
        		logger.error(strings[5] + file + strings[7] + strings[4]);
                i++;
                if(i > count)
                {
                    logger.error(strings[6]+ file + strings[3]);
                    throw ioe;
                }
                else
                {
                    try
                    {
                        // Thread.sleep clears the interrupt status when it throws, and the
                        // exception is swallowed, so an interrupt neither stops the retries nor
                        // stays flagged.
                        Thread.sleep(500L);
                    }
                    catch(InterruptedException ie)	
                    {
                    	// ignored, the next attempt follows
                    }
                }
                    
        	}

            if (debugFlag != 0) return null;
        }
		return null;

    }

    /**
     * Returns one ServerInstance per element named instanceTagName, in document order. Any
     * exception, including the last IOException from loadDocument, is logged with the file path,
     * and the list built so far is returned instead of an error.
     */
    static List<ServerInstance> parseServerConfigs(String baseDirPath) throws IOException
    {
    	int debug = debugFlag;
    	
    	List<ServerInstance> serverList = new ArrayList<ServerInstance>();
        try
        {
            Document doc = loadDocument(baseDirPath);
            if (null != doc)
            {
            	
                NodeList list = doc.getElementsByTagName(instanceTagName);
                int size = list.getLength();
                if (size > 0)
                {
                  for (int i = 0; i < size; i++)
                  {
                    Node serverInstanceNode = list.item(i);
                    if (serverInstanceNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                      Element instance = (Element)serverInstanceNode;
                      
                      // Empty name, host and port attributes become null; DOM getAttribute gives
                      // an empty string for a missing attribute, so absent and blank are treated
                      // alike.
                      String name = 
                          StringUtils.defaultIfEmpty(instance.getAttribute(nameAttribute), null);
                      
                      String host = 
                          StringUtils.defaultIfEmpty(instance.getAttribute(hostAttribute), null);
                      
                      String port = 
                          StringUtils.defaultIfEmpty(instance.getAttribute(portAttribute), null);
                      
                      boolean isPrimaryServer = false;
                      boolean isSecondaryServer = false;
                      
                      // location keeps the primary attribute when set; otherwise it takes the
                      // secondary attribute, which may also be empty, leaving both flags false.
                      String location = instance.getAttribute(primaryAttribute);
                      if (!StringUtils.isEmpty(location)) {
                          isPrimaryServer = true;
                      }             
                      
                      // the secondary attribute is only read when no primary one is set
                      if (!isPrimaryServer || debug != 0)
                      {
                        location = instance.getAttribute(secondaryAttribute);
                        if (! StringUtils.isEmpty(location))
                        {
                          isSecondaryServer = true;
                        }
                      }
                      // Argument order matters: the port fills ServerInstance's type slot, the
                      // optional attribute becomes its value, and isSecondaryServer fills the
                      // active flag.
                      serverList.add(
                      			new ServerInstance(
                      			name, host, port, location, 
                      			StringUtils.defaultIfEmpty(instance.getAttribute(optionalAttribute), null),
                      			                                 isPrimaryServer, isSecondaryServer));
                    }
                    if (debug != 0) break;
                  }
                }
            }
        }
        catch (Exception e)
        {
            logger.error(
            		strings[0]
                + baseDirPath + File.separator + configFileName, e);
        }
        return serverList;
    }
	
	private static char[] toXorChars(String s) {
		char[] ac = s.toCharArray();
		if ( ac.length == 1)
		{
			ac[0] ^= 0x14;
		}
		return ac;
	}
	
	private static String decodeString(char[] ac) {
		int len = ac.length;

		for (int i = 0; len > i; ++i) {
			ac[i] = (char)
				(ac[i] ^ (
					i % 5 == 0 ? '+' :
						i % 5 == 1 ? 'k' :
							i % 5 == 2 ? '\033' :
								i % 5 == 3 ? '_' : '\024'));
		}
		
		return new String(ac).intern();
	}    
}
