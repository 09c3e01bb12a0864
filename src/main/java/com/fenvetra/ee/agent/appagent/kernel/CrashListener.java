/*
 * Serves as the crash-report sink for a CrashDetectorInitializer owner. On a crash it packs the
 * logged messages and report file URLs into an ERROR application-crash event and publishes it
 * through the kernel's channel manager when that manager is available. The other methods supply
 * controller host, port, machine, application, account and agent details, read live from the
 * owner's host config channel at each call.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.ChannelManager;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.crashdetect.CrashReportSink;
import com.fenvetra.ee.agent.crashdetect.CrashReporter;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.EventMessage;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Map;

class CrashListener implements CrashReportSink
{
	final CrashDetectorInitializer owner;
	private static final String[] messages;

	/**
	 * Both entries are built the same way: each char is XORed with a key picked by position modulo
	 * 5, and the result is interned. Entry 0 is a format string for the debug line, and entry 1 is
	 * the event subtype.
	 */
	static
	{
		String[] strs = new String[2];
		char[] chars = "".toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++)
		{
			char c = chars[i];
			int key;
			switch (i % 5)
			{
			case 0:
				key = 119;
				break;
			case 1:
				key = 50;
				break;
			case 2:
				key = 82;
				break;
			case 3:
				key = 123;
				break;
			default:
				key = 93;
				break;
			}
			chars[i] = (char) (c ^ key);
		}
		strs[0] = new String(chars).intern();
		char[] chars1 = "".toCharArray();
		int length1 = chars1.length;
		for (int i = 0; i < length1; i++)
		{
			char c = chars1[i];
			int key;
			switch (i % 5)
			{
			case 0:
				key = 119;
				break;
			case 1:
				key = 50;
				break;
			case 2:
				key = 82;
				break;
			case 3:
				key = 123;
				break;
			default:
				key = 93;
				break;
			}
			chars1[i] = (char) (c ^ key);
		}
		strs[1] = new String(chars1).intern();
		messages = strs;
	}

	CrashListener(CrashDetectorInitializer owner)
	{
		this.owner = owner;
	}

	public void onCrash(CrashReporter reporter, Map<String, String> loggedMessages, Map<String, String> reportFiles, String message, long startTime)
	{
		int loopFlag = AgentKernel.loopFlag;
		// The logged messages become the event's detail map, with the current time as the event
		// time.
		AgentEventData data = new AgentEventData(TimeUtil.now(), NotificationSeverity.ERROR, EventType.APPLICATION_CRASH, loggedMessages, EventMessage.JVM_CRASHED);

		data.setSubType(messages[1]);

		// Only the map values are used: each report file URL becomes a FILE_DOWNLOAD_URL
		// correlation ID, and the keys are ignored.
		for (String fileUrl : reportFiles.values())
		{
			data.addCorrelationID(fileUrl, EventCorrelationType.FILE_DOWNLOAD_URL);

			if (CrashDetectorInitializer.getLogger(this.owner).isDebugEnabled())
			{
				CrashDetectorInitializer.getLogger(this.owner).debug(String.format(messages[0], new Object[] { fileUrl }));
			}

			if (loopFlag != 0)
			{
				break;
			}
		}

		// If the channel manager or its AgentServices is null, the built event is dropped without
		// error.
		ChannelManager channelManager = this.owner.agentBootstrap.getKernel().getLifeCycleManager().getChannelManager();
		if (channelManager != null)
		{
			AgentServices as = channelManager.getAgentServices();
			if (as != null)
				as.publishEvent(data);
		}
	}

	/**
	 * Each call reads the config channel again, so it reflects the current controller settings
	 * rather than values cached at construction.
	 */
	public String getControllerHost2()
	{
		return this.owner.agentHost.getConfigManager().getIConfigChannel().getControllerHost();
	}

	public int getControllerPort2()
	{
		return this.owner.agentHost.getConfigManager().getIConfigChannel().getControllerPort();
	}

	public String getMachineId()
	{
		return this.owner.agentHost.getConfigManager().getIConfigChannel().getMachineID();
	}

	public String getApplicationName2()
	{
		return this.owner.agentHost.getConfigManager().getIConfigChannel().getApplicationName();
	}

	public String getAccountKey()
	{
		return this.owner.agentHost.getConfigManager().getIConfigChannel().getAccountKeyJava();
	}

	public String getAgentInfo()
	{
		return this.owner.agentBootstrap.getAgentInfo();
	}

	/**
	 * Returns the scheduler shared through AgentConfiguration, not one owned by this listener.
	 */
	public Scheduler getConfiguration()
	{
		return AgentConfiguration.getScheduler();
	}
}
