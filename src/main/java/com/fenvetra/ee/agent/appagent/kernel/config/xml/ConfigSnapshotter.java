package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ConfigSnapshotter {
    static final String FILE_PREFIX = "config-snapshot-";

    private static final Logger logger = Logger.getLogger(ConfigSnapshotter.class.getName());

    public static File store(String xml) {
        JavaAgent agent = JavaAgent.getInstance();
        String dir = agent == null || agent.getKernel() == null ? System.getProperty("java.io.tmpdir") : agent.getKernel().getLogsDir();
        File file = new File(dir, FILE_PREFIX + System.currentTimeMillis() + ".xml");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            logger.warn("Cannot store the configuration snapshot " + file + ": " + e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
