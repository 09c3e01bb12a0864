/*
 * Holds the settings GuidDispatcher reads: the loader strategy, the helper class name, the tracker
 * and validator method names and parameter types, and the monitored method name. It reloads them
 * from an XML file whenever the agent's config manager reports that the file changed. The
 * constructor fixes the config directory under the agent install dir. setDataConfig then reads the
 * file name from the data config properties and registers this object as the change listener, so
 * onFileChanged expects setDataConfig to have run first. loadConfigFile parses the file, and
 * validateMethods sets enabled only when both methods resolve. The mutable settings are volatile
 * so that monitor threads see values written by the reload thread.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.List;

public class GuidMonitorConfig implements ConfigurableTracker, ConfigChangeListener {
    private static final String[] MESSAGES = {decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare(""))};
    private static final Logger LOG = Logger.getLogger(decode(prepare("")));

    /**
     * Starts false, so GuidMonitor's hooks do nothing until a file has loaded and validated.
     */
    private volatile boolean enabled = false;

    /**
     * Set once in the constructor. Every watched and loaded path is built from it.
     */
    private String configDirectory;
    /**
     * The file name last registered for watching. onFileChanged compares it with the current
     * property to detect a new source.
     */
    private String configFileName;
    private volatile ClassLoaderStrategy classLoaderStrategy;
    private volatile String methodName;
    private volatile String className;
    private volatile String trackerMethodName;
    private volatile Class<?>[] trackerMethodParams;
    private volatile String validatorMethodName;
    private volatile Class<?>[] validatorMethodParams;
    private ConfigData dataConfig;
    private ServiceContext agentContext;

    public GuidMonitorConfig(ServiceContext agentContext) {
        this.agentContext = agentContext;
        configDirectory = buildConfigPath();
    }

    public void setDataConfig(ConfigData dataConfig) {
        this.dataConfig = dataConfig;
        this.configFileName = readDataConfigFileName();
        registerConfigWatch(configFileName);
    }

    protected GuidMonitorConfig() {
    }

    /**
     * Sets enabled directly, without validateMethods. The validator name and parameter types stay
     * null unless they are set separately.
     */
    protected GuidMonitorConfig(ClassLoaderStrategy classLoaderStrategy, String methodName, String className, String trackerMethodName, Class<?>[] trackerMethodParams) {
        this.classLoaderStrategy = classLoaderStrategy;
        this.methodName = methodName;
        this.className = className;
        this.trackerMethodName = trackerMethodName;
        this.trackerMethodParams = trackerMethodParams;
        this.enabled = true;
    }

    public String getMethodName() {
        return methodName;
    }

    public ClassLoaderStrategy getClassLoaderStrategy() {
        return classLoaderStrategy;
    }

    public String getClassName() {
        return className;
    }

    public String getTrackerMethodName() {
        return trackerMethodName;
    }

    public Class<?>[] getTrackerMethodParams() {
        return trackerMethodParams;
    }

    public String getValidatorMethodName() {
        return validatorMethodName;
    }

    public void setValidatorMethodName(String validatorMethodName) {
        this.validatorMethodName = validatorMethodName;
    }

    public Class<?>[] getValidatorMethodParams() {
        return validatorMethodParams;
    }

    public void setValidatorMethodParams(Class<?>[] validatorMethodParams) {
        this.validatorMethodParams = validatorMethodParams;
    }

    public void setClassLoaderStrategy(ClassLoaderStrategy classLoaderStrategy) {
        this.classLoaderStrategy = classLoaderStrategy;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setTrackerMethodName(String trackerMethodName) {
        this.trackerMethodName = trackerMethodName;
    }

    public void setTrackerMethodParams(Class<?>[] trackerMethodParams) {
        this.trackerMethodParams = trackerMethodParams;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A null or missing file is ignored, and the previous settings stay in place.
     */
    public void loadConfigFile(File configFile) {
        if (configFile != null && configFile.exists()) {
            LOG.info(MESSAGES[6]
                    + configFile.getAbsolutePath());
            try {
                com.appdynamics.org.w3c.dom.Document doc = XmlUtils.parseFile(configFile);

                Element root = doc.getDocumentElement();

                // Enum.valueOf throws when the name is unknown or null. The catch below handles
                // this.
                classLoaderStrategy = ClassLoaderStrategy.valueOf(XmlUtils.getChildText((Node) root, MESSAGES[5]));
                className = XmlUtils.getChildText((Node) root, MESSAGES[9]);

                Element bizLoggerTracker = XmlUtils.getChildElement((Node) root, MESSAGES[2]);
                // The tracker and validator elements use the same child tags for the method name
                // and the parameter list; only the parent element differs.
                trackerMethodName = XmlUtils.getChildText((Node) bizLoggerTracker, MESSAGES[4]);
                trackerMethodParams = parseClasses(XmlUtils.getChildText((Node) bizLoggerTracker, MESSAGES[8]));

                Element bizLoggerValidator = XmlUtils.getChildElement((Node) root, MESSAGES[7]);
                validatorMethodName = XmlUtils.getChildText((Node) bizLoggerValidator, MESSAGES[4]);
                validatorMethodParams = parseClasses(XmlUtils.getChildText((Node) bizLoggerValidator, MESSAGES[8]));

                methodName = XmlUtils.getChildText((Node) root, MESSAGES[1]);

                // Runs only after every field has been assigned, so enabled reflects the complete
                // new settings.
                validateMethods();
            } catch (Throwable e) {
                LOG.info(MESSAGES[3], e);
            }
        }
    }

    /**
     * Builds the path as the install dir, a platform separator, and then a fixed subfolder name.
     */
    private String buildConfigPath() {
        StringBuilder builder = new StringBuilder();
        builder.append(agentContext.getAgent().getInstallDir());
        builder.append(File.separator);
        builder.append(MESSAGES[0]);
        return builder.toString();
    }

    private String readDataConfigFileName() {
        // The file name comes from the data config properties. If the property is absent, a
        // default name is used.
        String fileName = (String) dataConfig.getProperties().get(MESSAGES[14]);
        if (fileName == null) {
            fileName = MESSAGES[13];
        }
        return fileName;
    }

    private void validateMethods() {
        // both the tracker and the validator method must resolve for the monitor to be enabled
        GUIDContextTrackerMethod trackerMethod = GUIDContextTrackerMethod.getAndValidateTrackerMethod(trackerMethodName, trackerMethodParams.length);
        if (trackerMethod == null) {
            this.enabled = false;
            return;
        }
        trackerMethod = GUIDContextTrackerMethod.getAndValidateTrackerMethod(validatorMethodName, validatorMethodParams.length);
        if (trackerMethod == null) {
            this.enabled = false;
            return;
        }
        this.enabled = true;
    }

    public void loadConfigFile(String configFile) {
        loadConfigFile(new File(configFile));
    }

    /**
     * Splits the list into names and loads each one with Class.forName, which initializes the
     * class. The array length always equals the number of names; for example, two names with
     * loaderFlag at 0 give two Class objects. When the flag is nonzero, the loop stops after the
     * first name, and the later slots stay null.
     */
    private Class[] parseClasses(String classNames) throws ClassNotFoundException {
        int flag = ClassLoaderStrategy.loaderFlag;
        Class[] classes;
        List params = StringUtils.splitToList(classNames);
        classes = new Class[params.size()];
        int i = 0;
        for (Object param : params) {
            classes[i++] = Class.forName((String) param);
            if (flag != 0) {
                break;
            }
        }
        return classes;
    }

    /**
     * The checksums are not consulted. Each notification re-reads the file name and reloads the
     * whole file.
     */
    public void onFileChanged(String fileName, long oldCheckSum, long newCheckSum) {
        LOG.info(MESSAGES[11]
                + fileName + MESSAGES[10]);
        String currentConfigFileName = readDataConfigFileName();
        // Check if the source of the config data has changed.
        if (!configFileName.equals(currentConfigFileName)) {
            // If the property now names a different file, a watch is registered on the new one as
            // well.
            registerConfigWatch(currentConfigFileName);
        }
        // append the new file name to our folder path and load it
        loadConfigFile(configDirectory
                + File.separator
                + currentConfigFileName);
    }

    private void registerConfigWatch(String fileName) {
        // the monitoring folder plus the configured file name
        agentContext
                .getAgent()
                .getConfigManager()
                .registerConfigFileChange(
                        configDirectory
                                + File.separator + fileName,
                        this
                );
    }

    /**
     * Clears every setting and disables the monitor until the next successful load.
     */
    public void reset(String filename) {
        int flag = ClassLoaderStrategy.loaderFlag;
        LOG.info(MESSAGES[11]
                + filename + MESSAGES[12]);

        enabled = false;
        classLoaderStrategy = null;
        methodName = null;
        className = null;
        trackerMethodName = null;
        trackerMethodParams = null;
        validatorMethodName = null;
        validatorMethodParams = null;
        // When AFastMethodInterceptor.flag is set, this increments the shared
        // ClassLoaderStrategy.loaderFlag, for example from 0 to 1. GuidDispatcher and parseClasses
        // read that value.
        if (AFastMethodInterceptor.flag) {
            flag++;
            ClassLoaderStrategy.loaderFlag = flag;
        }
    }

    /**
     * The char is XORed only for a one-char input; any other length is returned unchanged.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x50;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key picked by index mod 5, then interns the result.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
