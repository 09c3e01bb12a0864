/*
 * JmxMetricService.update schedules this task to poll the service's current MBeanCollector once;
 * any failure is logged through the service's logger and not rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

class MetricRefreshTask implements JavaSpecificHook
{
    private static final String ERROR_MESSAGE;
    final JmxMetricService owner;

    public void run()
    {
        try
        {
            // The collector is read when the task runs, not when it is built, so a collector
            // replaced by a later detection is used; update schedules this only once a collector
            // exists.
            JmxMetricService.getCollector(owner).poll();
        } catch (Throwable t)
        {
            JmxMetricService.getLogger().error(ERROR_MESSAGE, t);
        }
    }

    MetricRefreshTask(JmxMetricService service)
    {
        owner = service;
    }

    static 
    {
        ERROR_MESSAGE = xorDecode("".toCharArray());
    }

    private static String xorDecode(char c[])
    {
        for(int i = 0; i < c.length; i++)
            switch(i % 5)
            {
            default:
                c[i] ^= 41;
                break;

            case 0: // '\0'
                c[i] ^= 94;
                break;

            case 1: // '\001'
                c[i] ^= 67;
                break;

            case 2: // '\002'
                c[i] ^= 76;
                break;

            case 3: // '\003'
                c[i] ^= 97;
                break;
            }

        return (new String(c)).intern();
    }
}
