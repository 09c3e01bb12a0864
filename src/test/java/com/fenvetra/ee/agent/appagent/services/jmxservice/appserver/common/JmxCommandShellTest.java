package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;

import static org.junit.jupiter.api.Assertions.assertTrue;

class JmxCommandShellTest {

    @Test
    void aShellOnOneServerListsTheMBeansOfAPattern() throws Exception {
        JmxCommandShell shell = new JmxCommandShell(ManagementFactory.getPlatformMBeanServer());
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            shell.processLine("java.lang:type=Runtime");
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("java.lang:type=Runtime"), printed.toString());
    }
}
