package com.fenvetra.ee.agent.appagent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.CodeSource;

public class AgentEntryPoint {

    public static final String HOME_PROPERTY = "fenvetra.agent.home";
    public static final String BASE_HOME_PROPERTY = "fenvetra.agent.baseHome";

    public static volatile boolean reTransformSupported;
    public static volatile boolean useASM501 = true;

    private static volatile Instrumentation instrumentation;
    private static volatile ClassLoader classLoader;
    private static volatile Thread mainThread;
    private static volatile String agentInstallDirectory;

    public static synchronized void init(Instrumentation inst, Class<?> entryClass) {
        instrumentation = inst;
        classLoader = entryClass.getClassLoader();
        mainThread = Thread.currentThread();
        reTransformSupported = inst != null && inst.isRetransformClassesSupported();
        String installDirectory = locateInstallDirectory(entryClass);
        if (installDirectory != null) {
            agentInstallDirectory = installDirectory;
        }
    }

    private static String locateInstallDirectory(Class<?> entryClass) {
        String home = System.getProperty(HOME_PROPERTY);
        if (home != null) {
            return new File(home).getAbsolutePath();
        }
        try {
            CodeSource source = entryClass.getProtectionDomain().getCodeSource();
            if (source != null) {
                URL location = source.getLocation();
                File file = new File(location.toURI());
                File dir = file.isFile() ? file.getParentFile() : file;
                return dir.getAbsolutePath();
            }
        } catch (Exception e) {
            System.err.println("Cannot locate the agent's directory: " + e);
        }
        return null;
    }

    public static String getAgentInstallDirectory() {
        if (agentInstallDirectory == null) {
            String home = System.getProperty(HOME_PROPERTY);
            if (home != null) {
                return new File(home).getAbsolutePath();
            }
        }
        return agentInstallDirectory;
    }

    public static String getBaseInstallDirectory() {
        String base = System.getProperty(BASE_HOME_PROPERTY);
        return base != null ? new File(base).getAbsolutePath() : getAgentInstallDirectory();
    }

    public static ClassLoader getClassLoader() {
        return classLoader;
    }

    public static Thread getMainThread() {
        return mainThread;
    }

    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }
}
