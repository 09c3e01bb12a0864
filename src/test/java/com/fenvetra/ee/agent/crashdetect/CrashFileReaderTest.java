package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CrashFileReaderTest {

    private static final AgentLogger QUIET = (AgentLogger) Proxy.newProxyInstance(AgentLogger.class.getClassLoader(),
            new Class<?>[]{AgentLogger.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);

    @Test
    void fatalErrorLogIsMatchedToItsProcess(@TempDir File dir) throws Exception {
        File log = new File(dir, "hs_err_pid4242.log");
        Files.write(log.toPath(), ("#\n# A fatal error has been detected by the Java Runtime Environment:\n"
                + "#  SIGSEGV (0xb) at pc=0x00007f, pid=4242, tid=4243\n"
                + "# JRE version: OpenJDK Runtime Environment (17.0.2+8)\n").getBytes(StandardCharsets.ISO_8859_1));
        CrashFileReader reader = new HsErrFileReader(log, QUIET);
        assertTrue(reader.matchesProcess(4242L));
        assertFalse(reader.matchesProcess(4243L));
        assertEquals("OpenJDK Runtime Environment (17.0.2+8)", reader.getVersion());
        assertEquals(log.lastModified(), reader.getTimestamp());
    }
}
