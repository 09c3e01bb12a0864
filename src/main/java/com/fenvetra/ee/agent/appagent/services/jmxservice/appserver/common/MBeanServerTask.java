/*
 * Deprecated task that opens a JmxCommandShell over the given MBeanServer set and runs it on the
 * calling thread, printing the stack trace of any IOException.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.io.IOException;
import java.util.Set;

import javax.management.MBeanServer;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

@Deprecated
public class MBeanServerTask implements JavaSpecificHook 
{

	Set<MBeanServer> servers;
	
	public MBeanServerTask(Set<MBeanServer> servers) {
		this.servers = servers;
	}
	
	public void run() 
	{
		try {
			JmxCommandShell shell = new JmxCommandShell(servers);
			shell.run();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
}
