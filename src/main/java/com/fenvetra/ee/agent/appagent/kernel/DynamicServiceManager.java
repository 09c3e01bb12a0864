/*
 * Finds, starts and stops pluggable services by polling directories on disk, and runs command
 * files that appear in those directories. The constructor schedules this object as a repeating
 * task, and configure picks the install directory, the runtime directory and an optional node-name
 * subdirectory. Each pass first registers this object's own MBean and does nothing more until that
 * succeeds. It then scans each directory: a new subdirectory holding a jar whose manifest names a
 * main class gets its own class loader and is configured, started and recorded in maps keyed by
 * the subdirectory name, and a service whose directory is gone is stopped and dropped. A command
 * file whose modification time has advanced is run through a shared CommandFileProcessor, and
 * MBean registrations that MBeanManager refuses wait in a list that is retried on every pass.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigImpl;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.DynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.DynamicServiceHook;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceLifecycleListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceInfo;
import com.fenvetra.ee.agent.appagent.services.jmxservice.Config;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedStringSet;
import com.fenvetra.ee.agent.util.LoggerErrorListener;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.ServiceClassLoader;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Plays three roles: the scheduled task whose run method drives polling, the hook that started
 * services call back into (registerMBean, createLogger, getNodeProperty), and a managed bean whose
 * enable and activate operations steer polling and individual services.
 */
public class DynamicServiceManager
        implements DynamicServiceHook, JavaSpecificHook,
        ServiceLifecycleListener,
        DynamicServiceManagerMBean, DoNotObfuscate
{
    /**
     * Property keys that configure reads from the supplied ConfigData; each falls back to the
     * matching default constant below when the key is absent.
     */
    public static final String EXTERNAL_SERVICE_DIRECTORY_PROP_NAME = decode(toXorChars(""));

    public static final String SERVICE_COMMANDS_FILE_PROP_NAME = decode(toXorChars(""));

    public static final String SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME = decode(toXorChars(""));

    public static final String EXTERNAL_SERVICE_DIRECTORY_DEFAULT = decode(toXorChars(""));

    public static final String SERVICE_COMMANDS_FILE_DEFAULT = decode(toXorChars(""));

    public static final String SERVICE_COMMANDS_RESULTS_FILE_DEFAULT = decode(toXorChars(""));

    private static Logger logger = Logger.getLogger(decode(toXorChars("")));

    /**
     * Prepended by createLogger to the class name a service passes in.
     */
    private static final String LOGGER_PREFIX = decode(toXorChars(""));

    /**
     * The time, in seconds, to delay after the Agent starts before scheduling the first pass through the external services directory.
     */
    public static final int INITIAL_DELAY_IN_SECONDS = com.fenvetra.ee.util.string.StringUtils.getInt(
            com.fenvetra.ee.util.PropertyUtils.getProperty(decode(toXorChars(""))), 30);

    /**
     * The time, in seconds, between passes through the external services directory.
     */
    public static final int POLL_INTERVAL_IN_SECONDS = com.fenvetra.ee.util.string.StringUtils.getInt(
            com.fenvetra.ee.util.PropertyUtils.getProperty(decode(toXorChars(""))), 30);

    /**
     * Name of the service's properties file, relative to its directory, used when the jar manifest
     * does not name one.
     */
    public static final String SERVICE_PROPERTIES = decode(toXorChars(""));

    /**
     * Overwritten by configure, which falls back to the default again when the configured value is
     * null.
     */
    private String serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;

    private String serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;

    /**
     * Keyed by absolute directory path and touched only by pollDirectoryForNewServices. No entry
     * means the directory was never scanned, 1 means it was scanned with no command file seen, and
     * any other value is the last-modified time of the command file already handled.
     */
    private final Map<String, Long> serviceCommandFileLastModifiedTimeMap = new HashMap<String, Long>();

    /**
     * Keyed by subdirectory name, not path, so if the install and runtime directories both hold a
     * subdirectory named foo, only the first one scanned is started and the second is skipped
     * while the first stays in this map.
     */
    private final Map<String, DynamicService> dynamicServiceMap = new ConcurrentHashMap<String, DynamicService>();

    /**
     * Service name to absolute home path, which deleteRemovedServices compares against the
     * directories found by the latest pass.
     */
    private final Map<String, String> dynamicServiceHomeDirectoryMap = new ConcurrentHashMap<String, String>();

    /**
     * Service name to the properties loaded for it; its key set is what
     * getRegisteredDynamicServices reports.
     */
    private final Map<String, Map<String, String>> servicePropertiesMap = new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * Names that polling must not start. Every read and write is synchronized on the set itself,
     * because JMX operations and the polling task reach it from different threads.
     */
    private final Set<String> deactivatedServices = new BoundedStringSet<String>(500, strings[13], strings[14]);

    /**
     * Must be set before the first poll: registerMBean reads the JMX service from it, and the
     * notify methods cast it to AgentKernelSpi.
     */
    private ServiceContext serviceContext;

    /**
     * Chosen by configure; set to null when it resolves to the same path as the runtime directory,
     * so that path is scanned only once.
     */
    private File installServicesDir;

    private File runtimeServicesDir;

    /**
     * When set, this subdirectory of the runtime directory is skipped in the runtime scan and then
     * scanned as a directory of services in its own right.
     */
    private String nodeName;

    /**
     * Cleared through setEnabled; while false, every poll only writes a debug line.
     */
    private volatile boolean isMBeanEnabled = true;

    private volatile boolean mbeanRegistered;

    private ObjectName on;

    private MBeanManager mbeanManager;

    /**
     * Reset by configure and setExternalServiceDirectory so that the next pass logs the
     * directories in use again.
     */
    private boolean usingMessageWritten;

    /**
     * Created on first use and reused, so command scripts from every directory run through one
     * processor, one after another.
     */
    private CommandFileProcessor commandFileProcessor;

    /**
     * handle for the scheduled task that polls the external services directories
     */
    private ScheduledTask future = null;

    /**
     * MBeans which have not yet been registered with the agent's MBeanServer
     */
    private final List<PendingMBeanRegistration> pendingMBeanRegistrations = new ArrayList<PendingMBeanRegistration>();

    /**
     * An immutable zero-length {@code List<File>}.
     */
    private static final Collection<File> EMPTY_FILE_COLLECTION = Collections.emptyList();

    /*
     * No dynamic services should start until the JMX service has been initialized.
     */
    private long serviceStartTime;

    /**
     * Counts polls that ended without this object's MBean registered; it drives the info and
     * warning messages and is never reset.
     */
    private int numRegistrationAttempts;

    private static final int NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD = 5;

    /**
     * Polling begins from the constructor, and the first pass runs after INITIAL_DELAY_IN_SECONDS,
     * so setServiceContext and configure have to be called within that window.
     */
    public DynamicServiceManager()
    {
        init();
    }

    /**
     * Records the start time that registerMBean measures the JMX startup delay from, then
     * schedules this object to repeat every POLL_INTERVAL_IN_SECONDS. Any failure is logged, and
     * the task is cancelled if it was already created.
     */
    public void init()
    {
        try
        {
            serviceStartTime = System.currentTimeMillis();
            mbeanManager = new MBeanManager();

            // schedule the runnable to process the external services directory
            future = AgentConfiguration.getScheduler()
                    .schedule(this, INITIAL_DELAY_IN_SECONDS,
                            POLL_INTERVAL_IN_SECONDS, AgentTimeUnit.SECONDS);

            logger.info(strings[11] +
                    POLL_INTERVAL_IN_SECONDS + strings[10]);
        }
        catch (Throwable tex)
        {
            logger.error(strings[12] + tex.toString() +
                    strings[9], tex);

            if (future != null)
            {
                // future is non-null here only when scheduling succeeded and a later step threw.
                cancelFuture();
            }
        }

    }

    private void cancelFuture()
    {
        try
        {
            future.cancel(false);
        }
        catch (Throwable tex)
        {
            logger.error(strings[12] + tex.toString() +
                    strings[15], tex);
        }
    }

    /**
     * Returns true once this object's MBean is in place, and false while the JMX service is
     * missing or its startup delay has not yet passed. Example: with startupDelayInSeconds at 60,
     * a poll 30 seconds after init sees serviceStartTime + 60000 still ahead of the clock and
     * returns false.
     */
    private boolean registerMBean()
    {
        boolean started = true;

        if (!mbeanRegistered)
        {
            try
            {
                started = false;
                JMXService jmxService = (JMXService) serviceContext.getService(JMXService.class);

                if (jmxService != null)
                {
                    long currentTimeMillis = System.currentTimeMillis();
                    if (serviceStartTime + Config.startupDelayInSeconds * 1000L < currentTimeMillis)
                    {
                        // The public registerMBean returns the passed-in name even when it only
                        // queues the bean, so this sets mbeanRegistered to true whenever a name
                        // could be built, whether the bean is registered yet or not.
                        started = (mbeanRegistered = registerMBean(this, getMBeanObjectName(), null) != null);
                    }

                    return started;
                }

                // Reached only when the context holds no JMX service; started stays false and the
                // poll retries on the next cycle.
                if (logger.isDebugEnabled())
                {
                    logger.debug(strings[24]);
                }
            }
            catch (Throwable t)
            {
                logger.error(strings[23], t);
                // After an exception the flag is set, so this call returns false but later calls
                // return true without trying again.
                mbeanRegistered = true;
            }
        }
        return started;
    }

    /**
     * Builds a name from the domain in the string table and a single key property whose value is
     * MBEAN_TYPE_VALUE.
     */
    private ObjectName getMBeanObjectName() throws MalformedObjectNameException
    {
        ObjectName result = null;
        Hashtable keys = new Hashtable();
        keys.put(strings[30], MBEAN_TYPE_VALUE);
        result = new ObjectName(strings[29], keys);
        return result;
    }

    /**
     * Read from a system-level property with this class's simple name as the second argument;
     * instance methods read it, so it is set before any of them run.
     */
    public static String MBEAN_TYPE_VALUE = com.fenvetra.ee.util.PropertyUtils.getProperty(
            decode(toXorChars("")),
            DynamicServiceManager.class.getSimpleName());

    /**
     * Periodically responsible for scanning the external services directory for new directories.
     */
    public void run()
    {
        try
        {
            // Every Throwable is caught here, so a failing pass only writes a log line.
            pollForNewServices();
        }
        catch (Throwable e)
        {
            logger.error(strings[40], e);
        }
    }

    /**
     * Scans {@link #installServicesDir} and {@link #runtimeServicesDir} for new subdirectories.
     * <p/>
     * Directories that have already been processed are ignored.  So if a new subdirectory is created underneath the external
     * services directory, it is started when this method is called.
     *
     * @throws java.io.IOException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws AgentConfigException
     * @throws ClassNotFoundException
     * @throws AgentStartException
     */
    private void pollForNewServices()
            throws IOException, ClassNotFoundException, InstantiationException,
            IllegalAccessException, AgentConfigException, AgentStartException
    {
        /*
         * Only proceed if mbeans are enabled.
         */
        if (isMBeanEnabled)
        {
            // Logs the scanned paths once: the install directory, the runtime directory and, when
            // a node name is set, the node subdirectory, separated by strings[34].
            if (!usingMessageWritten)
            {
                StringBuilder b = new StringBuilder();
                if (installServicesDir != null)
                {
                    b.append(installServicesDir.getAbsolutePath());
                };
                if (runtimeServicesDir != null)
                {
                    if(b.length() > 0)
                    {
                        b.append(strings[34]);
                    }
                    b.append(runtimeServicesDir.getAbsolutePath());
                    if(nodeName != null)
                    {
                        b.append(strings[34]).append(runtimeServicesDir.getAbsolutePath())
                         .append(File.separator).append(nodeName);
                    }
                }
                logger.info(strings[35] + b.toString() + "");
                usingMessageWritten = true;
            }
            // Scans for services only after this object's MBean is in place; otherwise the pass
            // just counts the attempt.
            if(registerMBean())
            {
                // The order is install directory, then runtime directory with the node
                // subdirectory excluded, then the node subdirectory itself. Example: runtime
                // /w/svc with node n scans /w/svc skipping n, then /w/svc/n. An exception thrown
                // from any of these scans leaves this method, so deleteRemovedServices and the
                // pending registrations are skipped for that pass.
                List<File> serviceFiles = new ArrayList<File>();
                if (installServicesDir != null)
                {
                    serviceFiles.addAll(pollDirectoryForNewServices(installServicesDir, null));
                }
                if (runtimeServicesDir != null)
                {
                    serviceFiles.addAll(pollDirectoryForNewServices(runtimeServicesDir, nodeName));
                    if (nodeName != null)
                    {
                        serviceFiles.addAll(pollDirectoryForNewServices(new File(runtimeServicesDir, nodeName), null));
                    }
                }

                // identify any directories that are no longer present on the file system
                // and remove the services that are associated with those directories
                deleteRemovedServices(serviceFiles);
                // Retries MBeans that services asked to register while MBeanManager was refusing
                // them.
                registerPendingMBeans();
                return;
            }

            //
            // don't produce a lot of spurious warnings, but warn once if the MBeanServer
            // isn't available for more than a few poll cycles.
            //
            if (numRegistrationAttempts++ == 0)
            {
                // The first failed attempt takes the counter from 0 to 1 and logs at info level
                // only.
                logger.info(strings[36]);
                return;
            }
            // Attempts two to four stay silent; the fifth failed poll makes the counter equal the
            // threshold and logs the single warning, and later polls are silent again.
            if (numRegistrationAttempts == NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD)
            {
                logger.warn(String.format(strings[37], NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD));
            }
            return;
        }
        if (logger.isDebugEnabled())
        {
            logger.debug(strings[38]);
        }
    }

    /**
     * Returns the subdirectories found in inputDirectory, leaving out any named excludedDir, and
     * starts services for those not yet known. Along the way it runs the command file when it has
     * changed. When the path is not a directory or cannot be listed, it returns the shared empty
     * list, which callers only copy from.
     */
    private Collection<File> pollDirectoryForNewServices(File inputDirectory, String excludedDir)
            throws IOException, ClassNotFoundException, InstantiationException,
            IllegalAccessException, AgentConfigException, AgentStartException
    {
        Collection<File> result = EMPTY_FILE_COLLECTION;
        long commandFileMod = 0;
        // Previous command-file time for this exact directory path; a directory seen for the first
        // time starts at 0.
        Long modTime = serviceCommandFileLastModifiedTimeMap.get(inputDirectory.getAbsolutePath());

        if (modTime != null)
        {
            commandFileMod = modTime.longValue();
        }
        long previousCommandFileMod = commandFileMod;

        if (inputDirectory.isDirectory())
        {
            // get a list of all entries in this directory
            File[] dirList = inputDirectory.listFiles();
            if (dirList != null)
            {
                result = new ArrayList<File>();
                for (File file : dirList)
                {
                    // first look for child directories
                    if (file.isDirectory())
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(strings[3] + file.getAbsolutePath());
                        }
                        // exclude node name directories
                        if (excludedDir == null || !excludedDir.equals(file.getName()))
                        {

                            // add all directories to a list - this allows the caller to find and delete removed directories
                            // regardless of whether or not the service is now successfully running.
                            result.add(file);

                            // at this point, only look at those children that are not in the dynamic service map
                            // those that are in the map have already been successfully started, so just skip over them
                            if (!dynamicServiceMap.containsKey(file.getName()))
                            {
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug(strings[4] + file.getName());
                                }
                                boolean serviceDeactivated;
                                // Locked on the set itself because deactivateService and
                                // activateService change it from other threads.
                                synchronized (deactivatedServices)
                                {
                                    serviceDeactivated = deactivatedServices.contains(file.getName());
                                }

                                if (!serviceDeactivated)
                                {
                                    if (logger.isDebugEnabled())
                                    {
                                        logger.debug(file.getName() + strings[2]);
                                    }
                                    // create a ServiceInfo object from the service properties file and the manifest of the service jar
                                    // note that this returns null if no service jar is found
                                    ServiceInfo serviceInfo = parseServiceInfo(file.getAbsolutePath(), file.getName());
                                    // A null here means the directory holds no jar whose manifest
                                    // names a main class; the directory is still in result, so it
                                    // is tried again next pass.
                                    if (serviceInfo != null)
                                    {
                                        String serviceClassName = serviceInfo.getConfigData().getClassName();
                                        logger.info(strings[5] + serviceClassName);
                                        // Each service gets its own loader whose parent is this
                                        // class's loader, holding the service jar and, when
                                        // present, the strings[0] subdirectory of the service
                                        // directory.
                                        ServiceClassLoader serviceClassLoader = new ServiceClassLoader(getClass().getClassLoader(),
                                                new LoggerErrorListener(logger));
                                        serviceClassLoader.addJar(serviceInfo.getJarPath());

                                        File serviceConfigDir = new File(file + File.separator + strings[0]);
                                        if (serviceConfigDir.exists())
                                        {
                                            serviceClassLoader.addDirectory(file + File.separator + strings[0]);
                                        }
                                        // A ClassNotFoundException or any failure below propagates
                                        // out of the whole pass: later entries in this directory
                                        // are not scanned that cycle, and the service, not being
                                        // in the map, is tried again next pass.
                                        Class dynaServiceClass = serviceClassLoader.loadClass(serviceClassName);
                                        if (logger.isDebugEnabled())
                                        {
                                            logger.debug(strings[1] + dynaServiceClass);
                                        }

                                        // The service must provide whatever constructor
                                        // ReflectionHelper.instantiate uses and implement
                                        // DynamicService, or the cast fails.
                                        DynamicService dynamicService = (DynamicService) ReflectionHelper.instantiate(dynaServiceClass);

                                        // configure the service and start it
                                        dynamicService.setServiceContext(serviceContext);
                                        dynamicService.configure(serviceInfo.getConfigData());
                                        dynamicService.setServiceHook(this);
                                        dynamicService.start();

                                        // report the start of the service to the controller
                                        notifyControllerNewServiceStarted(file.getName(), serviceClassName);

                                        dynamicServiceMap.put(file.getName(), dynamicService);
                                        dynamicServiceHomeDirectoryMap.put(file.getName(), file.getAbsolutePath());
                                        servicePropertiesMap.put(file.getName(), serviceInfo.getConfigData().getProperties());
                                    }
                                    else
                                    {
                                        if (logger.isDebugEnabled())
                                        {
                                            logger.debug(strings[6] + file.getName());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (file.getName().equals(serviceCommandsFileName))
                    {
                        // look to see if the command file was changed
                        if (file.lastModified() > commandFileMod)
                        {

                            // a command file already present the first time this directory is scanned
                            // may be a stale file left over from an earlier agent run, so it is not executed
                            if (commandFileMod > 0)
                            {
                                // use a single CommandFileProcessor to run all script files
                                // as a way of making sure we execute them in a serial fashion
                                if (commandFileProcessor == null)
                                {
                                    // Takes mbeanManager so the scripts can act on registered
                                    // MBeans.
                                    commandFileProcessor = new CommandFileProcessor(mbeanManager);
                                }

                                // The results file is written into the same directory as the
                                // command file.
                                File resultsFile = new File(inputDirectory, serviceCommandsResultsFileName);

                                // runScript returns two counts, which end up in the controller
                                // event together with both file paths.
                                notifyControllerCommandFileProcessed(file, resultsFile, commandFileProcessor.runScript(file, resultsFile));
                            }
                            // Records the time even when the file was not run, so a stale file
                            // seen on the first scan is treated as already handled.
                            commandFileMod = file.lastModified();
                        }
                    }
                }
            }
        }

        // if the command file wasn't created, we should still save the
        // directory state so we can detect when it is eventually created
        if (commandFileMod == 0)
            commandFileMod = 1;
        // check to see whether this run changed the command file
        // and save the value if necessary
        if (commandFileMod != previousCommandFileMod)
        {
            // Example: the first scan finds no command file, so 0 becomes 1 and is stored. A file
            // created later with time T satisfies both T > 1 and 1 > 0, so it runs. A file already
            // present on the first scan only has its time T stored, and it runs again once its
            // time passes T.
            serviceCommandFileLastModifiedTimeMap.put(inputDirectory.getAbsolutePath(), commandFileMod);
        }

        return result;
    }


    /*
     * Figure out if we need to delete any services. Looks to see if any services that were started were
     * not actually encountered on the file system during the most recent poll.
     */
    private void deleteRemovedServices(List<File> dynaServiceDirList)
    {
        // For each tracked service, looks for its home path among the directories this pass found;
        // the ConcurrentHashMap iterator allows removing the entry while looping.
        Iterator<Map.Entry<String, String>> itr = dynamicServiceHomeDirectoryMap.entrySet().iterator();
        while (itr.hasNext())
        {
            Map.Entry<String, String> entry = itr.next();
            String serviceName = entry.getKey();
            String serviceHomeDir = entry.getValue();
            boolean f = false;
            for (File dynaServiceDir : dynaServiceDirList)
            {
                if (dynaServiceDir.getAbsolutePath().equals(serviceHomeDir))
                {
                    f = true;
                    break;
                }
            }
            if (!f)
            {
                // there was a removed service
                DynamicService dynaService = dynamicServiceMap.remove(serviceName);
                // reap it
                if (dynaService != null)
                {
                    try
                    {
                        // Stop failures are logged and the entry is still removed below, so the
                        // service is never stopped twice. If its directory comes back, the next
                        // pass starts a fresh instance.
                        dynaService.stop();
                        logger.info(strings[20] + serviceName + strings[21]);
                        notifyControllerNewServiceStopped(serviceName);
                    }
                    catch (Throwable tex)
                    {
                        logger.error(strings[22] + serviceName, tex);
                    }
                }
                // Runs even when no running instance was found, so a stale home-path entry cannot
                // stay behind.
                itr.remove();
            }
        }
    }

    /**
     * Sends an INFO agent event through ControllerEventNotifier on the shared scheduler; the cast
     * requires the service context to be an AgentKernelSpi.
     */
    private void notifyControllerNewServiceStarted(String serviceName, String className)
    {
        AgentEventData eventData = new AgentEventData(TimeUtil.getCurrentTime(),
                NotificationSeverity.INFO, EventType.AGENT_EVENT, null,
                strings[32] + serviceName +
                        strings[33] + className);
        new ControllerEventNotifier(eventData,
                       (AgentKernelSpi) serviceContext,
                AgentConfiguration.getScheduler()).send();
    }

    private void notifyControllerNewServiceStopped(String serviceName)
    {
        AgentEventData eventData = new AgentEventData(TimeUtil.getCurrentTime(),
                NotificationSeverity.INFO, EventType.AGENT_EVENT, null,
                strings[7] +
                        serviceName + strings[8]);
        new ControllerEventNotifier(eventData,
                       (AgentKernelSpi) serviceContext,
                AgentConfiguration.getScheduler()).send();
    }

    /**
     * counts must hold at least two entries; indexes 0 and 1 are put into the message.
     */
    private void notifyControllerCommandFileProcessed(File commandFile, File resultsFile, int[] counts)
    {
        AgentEventData eventData = new AgentEventData(TimeUtil.getCurrentTime(),
                NotificationSeverity.INFO, EventType.AGENT_EVENT, null,
                strings[25] +
                        commandFile.toString() + strings[27] + Integer.toString(counts[0]) +
                        strings[26] + Integer.toString(counts[1]) +
                        strings[28] + resultsFile.toString());
        new ControllerEventNotifier(eventData,
                       (AgentKernelSpi) serviceContext,
                AgentConfiguration.getScheduler()).send();
    }

    /**
     * Returns null when locateServiceJarFile finds no suitable jar. The properties file is
     * optional: when it is missing, the service is configured with an empty map.
     */
    private ServiceInfo parseServiceInfo(String dynaServiceDir, String dynaServiceName)
            throws IOException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(strings[3] + dynaServiceDir);
        }
        String[] mainClassAndPropertyFileInfo = locateServiceJarFile(dynaServiceDir);
        if (mainClassAndPropertyFileInfo == null)
        {
            return null;
        }
        String mainClass = mainClassAndPropertyFileInfo[1];
        logger.info(strings[39] + mainClass + "");
        // The file name from the manifest, or SERVICE_PROPERTIES, is resolved against the service
        // directory, not the jar.
        String propFile = dynaServiceDir + File.separator + mainClassAndPropertyFileInfo[2];
        Properties serviceProps = new Properties();
        if (new File(propFile).exists())
        {
            try (FileInputStream propStream = new FileInputStream(propFile))
            {
                serviceProps.load(propStream);
            }
        }
        // Construct a ServiceInfo from the service jar, main class and properties
        ServiceInfo svcInfo = new ServiceConfigImpl(dynaServiceName, mainClass, null, null, convertNameValuePairsToMap(serviceProps), null, null, null, mainClassAndPropertyFileInfo[0]);
        return svcInfo;
    }

    /**
     * Returns {jar path, main class, properties file name} for the first jar in the listing whose
     * manifest has a strings[16] attribute, or null when there is none. File.listFiles has no
     * fixed order, so with several such jars it is not fixed which one wins.
     */
    private String[] locateServiceJarFile(String dynaServiceDir)
    {
        String[] jarFileAndMainClass = null;
        File[] fileList = new File(dynaServiceDir).listFiles();

        for (File file : fileList)
        {
            // not interested in directories
            if (!file.isDirectory())
            {
                // and we are only interested in jar files
                if (file.getName().endsWith(strings[18]))
                {
                    JarFile jarFile = null;
                    try
                    {
                        jarFile = new JarFile(file);
                        Manifest mf = jarFile.getManifest();
                        if (mf != null)
                        {
                            String mainClass = mf.getMainAttributes().getValue(strings[16]);
                            if (mainClass != null)
                            {
                                String propFile = mf.getMainAttributes().getValue(strings[17]);
                                // Falls back to SERVICE_PROPERTIES when the manifest has no
                                // strings[17] attribute.
                                jarFileAndMainClass = new String[]{file.getAbsolutePath(), mainClass, (propFile != null ?
                                        propFile : SERVICE_PROPERTIES)
                                };
                                // Returning inside the try still runs the finally block, so the
                                // jar is closed.
                                return jarFileAndMainClass;
                            }
                        }
                    }
                    catch (IOException anEx)
                    {
                        // A jar that cannot be read is logged and skipped, and the search moves on
                        // to the next file.
                        logger.warn(anEx.toString() + strings[19] + file.getAbsolutePath(), anEx);
                    }
                    finally
                    {
                        if (jarFile != null)
                        {
                            try
                            {
                                jarFile.close();
                            }
                            catch (IOException closeEx)
                            {
                                // the manifest has already been read
                            }
                        }
                    }
                }
            }
        }
        return jarFileAndMainClass;
    }

    /**
     * Copies every name from propertyNames, which also covers any defaults, into a new HashMap;
     * null input gives an empty map.
     */
    private Map<String, String> convertNameValuePairsToMap(Properties properties)
    {
        Map<String, String> props = new HashMap<String, String>();
        if (properties != null)
        {
            Enumeration keyEnum = properties.propertyNames();
            while (keyEnum.hasMoreElements())
            {
                String name = (String) keyEnum.nextElement();
                props.put(name, properties.getProperty(name));
            }
        }
        return props;
    }


    public String getNodeProperty(String prop)
    {
        return serviceContext.getKernel().getConfigManager().getNodeProperty(prop);
    }

    public String getName()
    {
        return DynamicServiceManager.class.getSimpleName();
    }


    public void setServiceContext(ServiceContext serviceContext)
    {
        this.serviceContext = serviceContext;
    }

    /**
     * The service configuration contains the location of the external services directory and the names of the command
     * and command results files.  If the configured external services directory does not exist, it is resolved under the
     * agent install directory; if none is configured, the default directory under the agent install directory is used.
     *
     * @param configData Contains the service configuration
     * @throws com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException
     *          Thrown when the configuration cannot be read.
     */
    public void configure(ConfigData configData) throws AgentConfigException
    {
        try
        {
            // A configured path is used as is only when it exists and is a directory. Otherwise it
            // is taken relative to the agent install directory; for example, a missing svc becomes
            // installDir/svc.
            String serviceDirectory = (String) configData.getProperties().get(EXTERNAL_SERVICE_DIRECTORY_PROP_NAME);
            if (serviceDirectory != null)
            {
                installServicesDir = new File(serviceDirectory);
                if (!installServicesDir.exists() || !installServicesDir.isDirectory())
                {
                    installServicesDir = null;
                }
            }

            if (installServicesDir == null)
            {
                //default external services dir to under the install dir
                IKernel agentKernel = JavaAgent.getInstance().getKernel();
                String absolutePath = agentKernel.getInstallDir() + File.separator + (serviceDirectory != null ? serviceDirectory : EXTERNAL_SERVICE_DIRECTORY_DEFAULT);
                installServicesDir = new File(absolutePath);
            }
            serviceCommandsFileName = (String) configData.getProperties().get(SERVICE_COMMANDS_FILE_PROP_NAME);
            if (serviceCommandsFileName == null)
            {
                serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;
            }
            serviceCommandsResultsFileName = (String) configData.getProperties().get(SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME);
            if (serviceCommandsResultsFileName == null)
            {
                serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;
            }
            AgentRuntimeSettings settings = AgentRuntimeSettings.getInstance();
            String wdString = settings.getWorkingDirectory();
            if(wdString != null)
            {
                // The runtime directory is the working directory plus the same relative name; if
                // it matches the install path, the install directory is dropped below so the scan
                // does not find each service twice.
                runtimeServicesDir = new File(wdString, serviceDirectory != null ? serviceDirectory : EXTERNAL_SERVICE_DIRECTORY_DEFAULT);
                if(runtimeServicesDir.getAbsolutePath().equals(installServicesDir.getAbsolutePath()))
                {
                    installServicesDir = null;
                }
            }
            nodeName = (settings.getNodeInfo().hasNodeName() ? settings.getNodeInfo().getNodeName() : null);
            usingMessageWritten = false;
        }
        catch (Throwable tex2)
        {
            // Any failure while configuring also cancels the polling task, so no directory is
            // scanned afterwards.
            logger.error(strings[12] + tex2.toString() + strings[31], tex2);
            if (future != null)
            {
                cancelFuture();
            }
        }

    }

    /**
     * No work is done here: polling was scheduled by init in the constructor, and stop leaves both
     * the task and started services running.
     */
    public void start() throws AgentStartException
    {

    }

    public void allServicesStarted()
    {

    }

    public void stop() throws AgentStopException
    {

    }

    public void hotDisable()
    {

    }

    public void hotEnable()
    {

    }

    /**
     * First retries the queued beans, then tries this one. When MBeanManager returns null, the
     * bean is queued and the passed-in name is returned, so callers cannot tell a queued bean from
     * a registered one.
     */
    public synchronized ObjectName registerMBean(IDynamicMBeanBase mBean, ObjectName objectName, DynamicService dynamicService)
    {
        registerPendingMBeans();

        ObjectName registeredName = _registerMBean(mBean, objectName, dynamicService);
        if (registeredName == null)
        {
            pendingMBeanRegistrations.add(new PendingMBeanRegistration(this, mBean, objectName, dynamicService));
            // return the passed-in ObjectName in case something wants it while it's pending
            registeredName = objectName;
        }
        return registeredName;
    }

    /**
     * Shares the object lock with registerMBean so the pending list is never changed by two
     * threads at once; an entry leaves the list only once MBeanManager returns a name.
     */
    private synchronized void registerPendingMBeans()
    {
        Iterator<PendingMBeanRegistration> iterator = pendingMBeanRegistrations.iterator();
        while (iterator.hasNext())
        {
            PendingMBeanRegistration pending = iterator.next();
            if (_registerMBean(PendingMBeanRegistration.getBase(pending), PendingMBeanRegistration.getName(pending),
                    PendingMBeanRegistration.getService(pending)) != null)
            {
                iterator.remove();
            }
        }
    }

    /**
     * A null return means MBeanManager did not register the bean, and both callers then keep it
     * pending.
     */
    private ObjectName _registerMBean(IDynamicMBeanBase mBean, ObjectName objectName, DynamicService dynamicService)
    {
        return mbeanManager.registerMBean(mBean, objectName, dynamicService);
    }

    /**
     * Invoked to deregister an MBean.
     *
     * @param objectName the fully qualified name of the MBean to unregister.
     */
    public void deregisterMBean(ObjectName objectName)
    {
        mbeanManager.unregisterMBean2(objectName);
    }

    public String[] getMBeanServerDomainNames()
    {
        return mbeanManager.getDomains();
    }

    public ObjectName getObjectName()
    {
        return on;
    }

    public boolean isEnabled()
    {
        return isMBeanEnabled;
    }

    /**
     * Read at the start of each poll; turning it off stops discovery, removal and command-file
     * runs, but leaves running services alone.
     */
    public void setEnabled(boolean enabled)
    {

        this.isMBeanEnabled = enabled;
    }

    public String getDynamicServiceMBeanObjectNames()
    {
        return mbeanManager.getRegisteredNames();
    }

    /**
     * Gets the names of the dynamic services started by this service.
     */
    public String getRegisteredDynamicServices()
    {
        StringBuilder infoBuffer = new StringBuilder();
        Set<String> dynaSvcNames = servicePropertiesMap.keySet();
        for (String dynaServiceName : dynaSvcNames)
        {
            if (infoBuffer.length() > 0)
            {
                infoBuffer.append("");
            }
            infoBuffer.append(dynaServiceName);
        }
        return infoBuffer.toString();
    }

    /**
     * Marks a service as deactivated so that it is not started again, and hot-disables it if it is running.
     */
    public void deactivateService(String name)
    {
        // Adding the name first also stops polling from starting the service later; hot-disable is
        // applied only when it is already running.
        synchronized (deactivatedServices)
        {
            deactivatedServices.add(name);
        }
        DynamicService svc = dynamicServiceMap.get(name);
        if (svc != null)
        {
            svc.hotDisable();
        }
    }

    /**
     * Marks a service as re-activated.
     */
    public void activateService(String name)
    {
        boolean f = false;
        synchronized (deactivatedServices)
        {
            // hotEnable runs only when the name was actually in the set; a service that was never
            // started is picked up by the next poll instead.
            f = deactivatedServices.remove(name);
        }
        if (f)
        {
            DynamicService svc = dynamicServiceMap.get(name);
            if (svc != null)
            {
                svc.hotEnable();
            }
        }
    }

    public void setObjectName(ObjectName objectName)
    {
        this.on = objectName;
    }

    public Logger createLogger(String className)
    {
        return Logger.getLogger(LOGGER_PREFIX + className);
    }

    public String getExternalServiceDirectory()
    {
        return installServicesDir.toString();
    }

    /**
     * Replaces only the install directory. Services started from the old one no longer match a
     * scanned path, so the next pass stops and removes them.
     */
    public void setExternalServiceDirectory(String serviceDirectory)
    {
        installServicesDir = new File(serviceDirectory);
        usingMessageWritten = false;
    }

    /**
     * Filled by the static block below. No static initializer above this line reads it, so it is
     * ready before any instance code needs it; a static field placed earlier that used it would
     * hit a null array.
     */
    private static final String[] strings = new String[41];
    static
    {
        strings[0] = decode(toXorChars(""));
        strings[1] = decode(toXorChars(""));
        strings[2] = decode(toXorChars(""));
        strings[3] = decode(toXorChars(""));
        strings[4] = decode(toXorChars(""));
        strings[5] = decode(toXorChars(""));
        strings[6] = decode(toXorChars(""));
        strings[7] = decode(toXorChars(""));
        strings[8] = decode(toXorChars(""));
        strings[9] = decode(toXorChars(""));
        strings[10] = decode(toXorChars(""));
        strings[11] = decode(toXorChars(""));
        strings[12] = decode(toXorChars(""));
        strings[13] = decode(toXorChars(""));
        strings[14] = decode(toXorChars(""));
        strings[15] = decode(toXorChars(""));
        strings[16] = decode(toXorChars(""));
        strings[17] = decode(toXorChars(""));
        strings[18] = decode(toXorChars(""));
        strings[19] = decode(toXorChars(""));
        strings[20] = decode(toXorChars(""));
        strings[21] = decode(toXorChars(""));
        strings[22] = decode(toXorChars(""));
        strings[23] = decode(toXorChars(""));
        strings[24] = decode(toXorChars(""));
        strings[25] = decode(toXorChars(""));
        strings[26] = decode(toXorChars(""));
        strings[27] = decode(toXorChars(""));
        strings[28] = decode(toXorChars(""));
        strings[29] = decode(toXorChars(""));
        strings[30] = decode(toXorChars(""));
        strings[31] = decode(toXorChars(""));
        strings[32] = decode(toXorChars(""));
        strings[33] = decode(toXorChars(""));
        strings[34] = decode(toXorChars(""));
        strings[35] = decode(toXorChars(""));
        strings[36] = decode(toXorChars(""));
        strings[37] = decode(toXorChars(""));
        strings[38] = decode(toXorChars(""));
        strings[39] = decode(toXorChars(""));
        strings[40] = decode(toXorChars(""));
    }

    /**
     * toCharArray gives a fresh array, which decode then changes in place; only a one-character
     * input is XORed with 'u' here.
     */
    private static char[] toXorChars(final String s)
    {
        char[] c = s.toCharArray();
        if(c.length == 1) c[0] ^= 'u';
        return c;
    }

    /**
     * XORs each character with a five-character key chosen by index modulo 5. Example: index 7
     * gives 7 % 5 = 2 and uses '?'.
     */
    private static String decode(char[] e)
    {
        char[] d = e;
        int n = d.length;
        for (int i=0; i<n; i++)
        {
            switch ( i % 5 )
            {
                case 0: d[i] ^= 'D'; break;
                case 1: d[i] ^= 'z'; break;
                case 2: d[i] ^= '?'; break;
                case 3: d[i] ^= '\t'; break;
                // Handles index modulo 5 equal to 4.
                default: d[i] ^= 'u';
            }
        }
        // Interning makes equal results share one String instance.
        return new String(d).intern();
    }
}
