/*
 * Runs one registration pass over every MBeanServer known to MBeanServerFactory. On each server
 * where a fixed ObjectName query matches, it invokes a no-argument operation on that name and logs
 * the result. It then disables matching rules on the JmxRuleManager and asks the JmxMetricService
 * to refresh its rules. Any Throwable is logged rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class MBeanInvokeTask implements JavaSpecificHook
{
    private static final Logger logger = Logger.getLogger("".intern());

    private JmxRuleManager target;
    private JmxMetricService listener;

    public MBeanInvokeTask(JmxRuleManager target, JmxMetricService listener)
    {
        this.target = target;
        this.listener = listener;
    }

    public void run()
    {
        // Read once, so a change to bypassFlag during the pass cannot alter the loop's behaviour
        // partway through.
        int bypass = JmxAttribute.bypassFlag;

        try
        {
            ObjectName query = new ObjectName("".intern());
            // A null agent id asks for all registered MBeanServers; an empty result skips the loop
            // and goes straight to the final log line.
            List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
            if (null != servers && !servers.isEmpty())
            {
                for (int idx = 0; idx < servers.size(); ++idx )
                {
                    MBeanServer srv = servers.get(idx);

                    Set<?> instances = srv.queryNames(query, null);
                    if (null != instances && !instances.isEmpty())
                    {
                        logger.info("".intern());

                        Object result = srv.invoke(query, "".intern(), new Object[0], new String[0]);
                        logger.info("".intern() + result);

                        target.disableMatchingRules();

                        logger.info("".intern());

                        // Runs after disableMatchingRules, so the refresh sees the reduced rule
                        // set.
                        listener.refreshRules();
                    }

                    if (bypass != 0)
                    {
                        break;
                    }
                }
                
                // With bypass zero the pass returns quietly after visiting all servers; otherwise
                // it ends after the first server and reaches the log line below.
                if (bypass == 0)
                {
                    return;
                }
            }
            logger.info("".intern() + query + "".intern());
        }
        catch (Throwable t)
        {
            logger.error("".intern(), t);
        }
    }
}
