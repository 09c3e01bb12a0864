package com.fenvetra.ee.agent.appagent;

import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AgentEntryPointTest {

    @Test
    void bootstrapCopyKeepsTheInstallDirectoryFoundFromTheAgentJar() throws Exception {
        File expected = new File(AgentEntryPointTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        System.clearProperty(AgentEntryPoint.HOME_PROPERTY);

        AgentEntryPoint.init(null, AgentEntryPointTest.class);
        AgentEntryPoint.init(null, String.class);

        assertEquals(expected.getAbsolutePath(), AgentEntryPoint.getAgentInstallDirectory());
        assertNull(AgentEntryPoint.getClassLoader());
    }
}
