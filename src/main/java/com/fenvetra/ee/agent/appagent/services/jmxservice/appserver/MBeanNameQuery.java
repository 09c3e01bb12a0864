/*
 * Decides which MBean names a JMX read should cover, given a requested name, an optional query
 * expression and the MBean server. A name in domainName is swapped for a fixed pattern query.
 * Other patterns are run against the server unless Config.skipPatternQueries is set. A plain name
 * comes back without a server call. Any failure is logged and becomes an empty set.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.Config;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

class MBeanNameQuery
{
	private static final Logger logger = Logger.getLogger( decodeString(toXorChars("")));
	
    public static final String queryPatternName = decodeString(toXorChars(""));
    public static final String domainName = decodeString(toXorChars(""));
    private static ObjectName cachedQueryName = null;
	
	private static final String[] strings = {
	decodeString(toXorChars("")),
	decodeString(toXorChars(""))
};
	
	/**
	 * Resolves the names to query; a query in the special domain is replaced by a fixed pattern,
	 * and a non-pattern name is returned as is.
	 */
	static Set<ObjectName> queryMBeanNames(ObjectName query, QueryExp queryExp, MBeanServer mBeanServer)
    {
        try
        {
            // The domain test runs before the pattern tests, so a query in this domain gets the
            // fixed pattern even when skipPatternQueries is set, and the caller's queryExp is
            // dropped.
            if (query != null && query.getDomain().equals(domainName)) 
            {
            	if(null == cachedQueryName)
            	{
            		cachedQueryName = new ObjectName(queryPatternName);
            	}
                return mBeanServer.queryNames(cachedQueryName, null);
            }
            else if (query != null && query.isPattern()
               && ! Config.skipPatternQueries)
            {
            	return mBeanServer.queryNames(query, queryExp);
            }            
            else if (query != null && ! query.isPattern())
            {
                return Collections.singleton(query);
            }
            else if (! Config.skipPatternQueries)
            {
            	return mBeanServer.queryNames(query, queryExp);
            }
            
        }
        catch (Throwable e)
        {
             logger.error(
            		strings[1] + query + strings[0], e);
        }
        // Reached after a logged failure, or when skipPatternQueries is set and the query is null
        // or a pattern.
        return Collections.emptySet();
    }
	
	private static char[] toXorChars(String s) {
		char[] ac = s.toCharArray();
		if ( ac.length == 1)
		{
			ac[0] ^= 0x6e;
		}
		return ac;
	}
	
	/**
	 * XORs each char with a key that repeats every five positions and interns the result,
	 * overwriting the array passed in.
	 */
	private static String decodeString(char[] ac) {
		int len = ac.length;

		for (int i = 0; len > i; ++i) {
			ac[i] = (char)
				(ac[i] ^ (
					i % 5 == 0 ? 'U' :
						i % 5 == 1 ? 'C' :
							i % 5 == 2 ? '\006' :
								i % 5 == 3 ? 'T' : 'n'));
		}
		
		return new String(ac).intern();
	}    
}
