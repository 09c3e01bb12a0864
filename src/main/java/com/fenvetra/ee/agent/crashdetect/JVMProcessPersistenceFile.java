package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * What a node recorded about its JVM process (pid, host, working directory, names, settings) in the persistence
 * directory, read back after the process died to report its crash.
 */
public class JVMProcessPersistenceFile {

    static final String FILE_SUFFIX = ".jvmprocess";
    static final String CONFIG_PREFIX = "config.";

    private final File file;
    private final Properties properties;
    private final AgentLogger logger;

    private JVMProcessPersistenceFile(File file, Properties properties, AgentLogger logger) {
        this.file = file;
        this.properties = properties;
        this.logger = logger;
    }

    /**
     * Records the running process, so that the next start of the node can look for its crash.
     */
    public static void save(String persistenceDir, String applicationName, String tierName, String nodeName, long pid,
            long startTime, String workingDir, CrashReportSink sink, Map<String, String> config, AgentLogger logger) {
        Properties properties = new Properties();
        properties.setProperty("pid", Long.toString(pid));
        properties.setProperty("startTime", Long.toString(startTime));
        setIfPresent(properties, "workingDir", workingDir);
        setIfPresent(properties, "host", sink.getHost());
        setIfPresent(properties, "uniqueHostId", sink.getUniqueHostId());
        setIfPresent(properties, "applicationName", applicationName);
        setIfPresent(properties, "tierName", tierName);
        setIfPresent(properties, "nodeName", nodeName);
        if (config != null) {
            for (Map.Entry<String, String> entry : config.entrySet()) {
                setIfPresent(properties, CONFIG_PREFIX + entry.getKey(), entry.getValue());
            }
        }
        File file = fileOf(persistenceDir, nodeName);
        OutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            properties.store(out, null);
        } catch (IOException e) {
            logger.warn("Could not write the process file " + file + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private static void setIfPresent(Properties properties, String name, String value) {
        if (name != null && value != null) {
            properties.setProperty(name, value);
        }
    }

    private static File fileOf(String persistenceDir, String nodeName) {
        return new File(persistenceDir, nodeName.replaceAll("[^A-Za-z0-9._-]", "_") + FILE_SUFFIX);
    }

    public static JVMProcessPersistenceFile load(String persistenceDir, String nodeName, AgentLogger logger) {
        File file = fileOf(persistenceDir, nodeName);
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
            return new JVMProcessPersistenceFile(file, properties, logger);
        } catch (IOException e) {
            logger.warn("Could not read the process file " + file + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    public long getProcessId() {
        return getLong("pid");
    }

    public long getStartTime() {
        return getLong("startTime");
    }

    public String getWorkingDir() {
        return properties.getProperty("workingDir");
    }

    public String getHost() {
        return properties.getProperty("host");
    }

    public String getUniqueHostId() {
        return properties.getProperty("uniqueHostId");
    }

    public String getReportId() {
        return properties.getProperty("reportId");
    }

    public String getApplicationName() {
        return properties.getProperty("applicationName");
    }

    public String getTierName() {
        return properties.getProperty("tierName");
    }

    public String getNodeName() {
        return properties.getProperty("nodeName");
    }

    public Map<String, String> getConfigProperties() {
        Map<String, String> config = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(CONFIG_PREFIX)) {
                config.put(name.substring(CONFIG_PREFIX.length()), properties.getProperty(name));
            }
        }
        return config;
    }

    /**
     * Removes the file, so that the same crash is reported once.
     */
    public void consume() {
        if (file.exists() && !file.delete()) {
            logger.warn("Could not delete the process file " + file);
        }
    }

    private long getLong(String name) {
        String value = properties.getProperty(name);
        if (value == null) {
            return -1L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    @Override
    public String toString() {
        return file + " (pid " + getProcessId() + ", node " + getNodeName() + ")";
    }
}
