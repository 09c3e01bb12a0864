/*
 * When timing is enabled on the owning JmxMetricService, this periodic task logs the service's
 * accumulated polling time together with Config.serviceName. It then resets the counter to zero,
 * so each log line covers only the time gathered since the previous report. JmxMetricService
 * schedules it to repeat and fills the counter from collectMetrics.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.Config;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

class ElapsedReporter implements JavaSpecificHook
{
	/**
	 * Two message fragments, filled once by the static initializer before any run(); run() puts
	 * index 1 before the service name and index 0 before the elapsed value.
	 */
	private static final String[] messages;

    final JmxMetricService owner;

	public void run()
	{
		if (JmxMetricService.isTimingEnabled(owner))
		{
			JmxMetricService.getLogger().info(messages[1] + Config.serviceName + messages[0] + JmxMetricService.getTotalElapsed(owner).get() + "");
			// Resetting after the log call starts the next interval from zero, so a report of 250
			// covers only polls added since the previous report.
			JmxMetricService.getTotalElapsed(owner).set(0);
		}
	}

	private ElapsedReporter(JmxMetricService service)
	{
		owner = service;
	}

	ElapsedReporter(JmxMetricService service, MetricRefreshTask task)
	{
		this(service);
	}

	static 
	{
        String strs[] = new String[2];
        char c[] = "".toCharArray();
        for(int i = 0; i < c.length; i++)
            switch(i % 5)
            {
            default:
                c[i] ^= 40;
                break;

            case 0: // '\0'
                c[i] ^= 46;
                break;

            case 1: // '\001'
                c[i] ^= 88;
                break;

            case 2: // '\002'
                c[i] ^= 41;
                break;

            case 3: // '\003'
                c[i] ^= 74;
                break;
            }

        String s = (new String(c)).intern();
        strs[0] = s;
        char c1[] = "".toCharArray();
     
            for(int j = 0; j < c1.length; ++j)
            	switch(j % 5)
                {
                default:
                    c1[j] ^= 40;
                    break;

                case 0: // '\0'
                    c1[j] ^= 46;
                    break;

                case 1: // '\001'
                    c1[j] ^= 88;
                    break;

                case 2: // '\002'
                    c1[j] ^= 41;
                    break;

                case 3: // '\003'
                    c1[j] ^= 74;
                    break;
                }

            String s1 = (new String(c1)).intern();
        strs[1] = s1;
        messages = strs;
	}
}
