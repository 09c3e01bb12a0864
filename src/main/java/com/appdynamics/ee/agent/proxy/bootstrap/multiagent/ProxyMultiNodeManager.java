/*
 * Manages the PHP proxy node agents through one process-wide instance. createEnvironment must run
 * before startProxy, because it creates the agent map when that map is null and sets the classpath
 * and runtime directory that the start task reads. startProxy builds a ProxyNodeAgent for each
 * request. A new id gets a fresh data socket directory, is recorded in the static starting-agents
 * map and is started asynchronously by an AgentStartTask. A repeat request for an id still
 * starting reuses that directory. For an already registered agent, the request calls into the
 * agent's own class loader by reflection to get a configuration response.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.BtDetailsFormatter;
import com.appdynamics.ee.agent.proxy.bootstrap.ProxyBootstrap;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentId;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

/**
 * The {@link MultiAgentManagerService} specialized for PHP proxies.
 */
public class ProxyMultiNodeManager extends MultiAgentManagerService {
    /**
     * Created once in the static block, after the string table is filled, and returned by
     * getInstance.
     */
    private static ProxyMultiNodeManager instance;
    protected static Logger logger;

    /**
     * This map is static and so shared by every manager. It holds agents whose start task is
     * queued or running, keyed by id, and an id's entry is removed by AgentStartTask or by the
     * error path of startProxy.
     */
    protected static CacheMap<AgentId, ProxyNodeAgent> mapOfStartingAgents;

    /**
     * setClassPath builds the agent classpath from this directory.
     */
    protected String originalInstallDir;

    private static final String[] strings;

    public static ProxyMultiNodeManager getInstance() {
        return instance;
    }

    private ProxyMultiNodeManager() {
    }

    public void createEnvironment(String appInstallDir, String originalAgentRuntimeDir) throws IOException, URISyntaxException {
        // The map is created only when absent, so calling createEnvironment again keeps the agents
        // already registered.
        if (mapOfAgents == null) {
            mapOfAgents = new CacheMap<>();
        }

        this.originalInstallDir = appInstallDir;
        this.originalAgentRuntimeDir = originalAgentRuntimeDir;

        // Computed once here and later passed to each agent's start by AgentStartTask.
        classPath = setClassPath(originalInstallDir);

        System.setProperty(strings[1], originalInstallDir);
    }

    // the data socket dir path is always set on the returned response
    public PHPAgentProtobufs.StartNodeResponse.Builder startProxy(Properties props) throws Exception {

        ProxyNodeAgent agent = null;
        String pathToSocketFile = null;
        PHPAgentProtobufs.StartNodeResponse.Builder response = PHPAgentProtobufs.StartNodeResponse.newBuilder();
        int originalAgentCount = ProxyNodeAgent.agentCount;

        try {
            if (!enabled) {
                createInitialCustomStartAgent(createString(props));
                logger.info(strings[5]);
            }
            // An agent object is built for every request, even when its id already exists. Its
            // settings serve as the lookup key, and it is started only when the id is new. The
            // constructor receives the canonical form of the runtime directory.
            agent = new ProxyNodeAgent(nextAgentNum, new File(originalAgentRuntimeDir).getCanonicalPath(), this, props);

            boolean bothAgentsExist = true;
            // The unlocked check lets requests for registered agents skip the lock. The second
            // check, made inside the lock that AgentStartTask also takes, decides whether this
            // request starts the agent or joins a start already pending.
            if (!mapOfAgents.containsKey(agent.getSettings())) {

                synchronized (mapOfAgents) {
                    if (!mapOfAgents.containsKey(agent.getSettings())) {
                        bothAgentsExist = false;
                        logger.info(BtDetailsFormatter.concatLabeled(strings[16], agent.getApplicationName(), agent.getComponentName(), agent.getNodeName()));
                        ProxyNodeAgent proxyNode = mapOfStartingAgents.get(agent.getSettings());

                        // With no start pending, this request claims the id. It takes the next
                        // data socket directory and records the agent before queuing
                        // AgentStartTask with no delay, so a repeat request that arrives before
                        // the start finishes finds it. The task waits for this lock before it
                        // runs.
                        if (proxyNode == null) {
                            pathToSocketFile = ProxyBootstrap.nextDirPath();
                            agent.setRuntimeDir(pathToSocketFile);
                            AgentId agentId = agent.getSettings();
                            mapOfStartingAgents.put(agentId, agent);
                            logger.info(strings[19] + agentId.toString() + strings[15] + pathToSocketFile);
                            AgentConfiguration.getScheduler().schedule(new AgentStartTask(this, agent), 0L, AgentTimeUnit.MILLISECONDS);
                        } else {
                            // A start is already pending for this id, so the caller gets the
                            // directory that start will use.
                            pathToSocketFile = proxyNode.getRuntimeDir();
                            logger.info(strings[13] + proxyNode.getSettings().toString() + strings[17] + pathToSocketFile);
                        }
                    }
                }
            }

            // Still true when the id was found in the agent map at either the unlocked or the
            // locked check.
            if (bothAgentsExist) {

                if (logger.isDebugEnabled()) {
                    logger.debug(strings[14]);
                }
                // The entry can be gone by now, for example if an error path removed it. That case
                // is only logged.
                ProxyNodeAgent contains = (ProxyNodeAgent) mapOfAgents.get(agent.getSettings());

                if (contains != null) {
                    pathToSocketFile = contains.getRuntimeDir();
                    // The classes are loaded through the agent's own class loader, so these calls
                    // reach that agent's copies of its classes and static state.
                    ClassLoader agentClassLoader = contains.getClassLoader();
                    Class autoClass = agentClassLoader.loadClass(strings[11]);
                    Class appAgentConfigurationClass = agentClassLoader.loadClass(strings[3]);
                    Class agentConfigurationClass = agentClassLoader.loadClass(strings[18]);
                    Object appAgentConfiguration = appAgentConfigurationClass.getMethod(strings[6]).invoke(null);
                    Method setBootstrapStartConfigId = agentConfigurationClass.getMethod(strings[10], long.class);
                    // The start config id is set to -1 before the configuration is read. invoke
                    // widens the boxed int to the long parameter.
                    setBootstrapStartConfigId.invoke(appAgentConfiguration, -1);
                    Method getAgentConfiguration = agentConfigurationClass.getMethod(strings[4]);
                    Object appAgentConfig = getAgentConfiguration.invoke(appAgentConfiguration);
                    Method initialize = autoClass.getMethod(strings[2], appAgentConfigurationClass);
                    Method getInstance = autoClass.getMethod(strings[12]);
                    // getInstance is static and is invoked with a null target. Its result is the
                    // target for initialize, and the bytes initialize returns are parsed into the
                    // ConfigResponse set on the response.
                    Object bytesObj = initialize.invoke(getInstance.invoke(null, null), appAgentConfig);
                    response.setConfigResponse(PHPAgentProtobufs.ConfigResponse.parseFrom((byte[]) bytesObj));
                    if (originalAgentCount != 0) {
                        AFastMethodInterceptor.flag = !AFastMethodInterceptor.flag;
                        logger.error(strings[8] + agent.getSettings());
                    }
                } else {
                    logger.error(strings[8] + agent.getSettings());
                }
            }
        } catch (Exception e) {
            // The failure is logged, both maps are cleared for this id and the agent is stopped,
            // so a later request starts over. The exception is not rethrown, so the caller still
            // gets a response.
            logger.error(strings[7], e);

            if (agent != null && agent.getSettings() != null) {
                AgentId agentId = agent.getSettings();
                mapOfStartingAgents.remove(agentId);
                mapOfAgents.remove(agentId);
            }

            stopProxyNode(agent);
        }
        finally {
            if (pathToSocketFile != null) {
                response.setDataSocketDirPath(pathToSocketFile);

                if (originalAgentCount != 0) {
                    response.setDataSocketDirPath(strings[9]);
                }
            }
            else {
                // When no branch produced a directory, entry 9 of the string table is used as the
                // path.
                response.setDataSocketDirPath(strings[9]);
            }
        }
        return response;
    }

    /**
     * Accepts null. Any failure while stopping is logged and swallowed, so the error path in
     * startProxy can call it without further checks.
     */
    public void stopProxyNode(ProxyNodeAgent agent) {
        try {
            if (agent != null) {
                agent.stopAgent();
            }
        } catch (Exception e) {
            logger.error(strings[0], e);
        }
    }

    @Override
    protected URL[] setClassPath(String installDir) throws MalformedURLException {

        // Two entries are files in a subdirectory of the install directory, and one is a path
        // appended directly to it. The array's order sets the lookup order for any URL class
        // loader built from it.
        File classPathFile = new File(installDir + strings[23], strings[20]);
        File phpClassPathFile = new File(installDir + strings[23], strings[22]);
        File oracleClassPathFile = new File(installDir + strings[21]);

        return new URL[] {
                classPathFile.toURI().toURL(),
                oracleClassPathFile.toURI().toURL(),
                phpClassPathFile.toURI().toURL()
        };
    }

    // give AgentStartTask access to the inherited manager state
    static CacheMap agentMap(ProxyMultiNodeManager manager) {
        return manager.mapOfAgents;
    }

    static URL[] appDriverClassPath(ProxyMultiNodeManager manager) {
        return manager.appDriverClassPath;
    }

    static String driverClassName(ProxyMultiNodeManager manager) {
        return manager.driverClassName;
    }

    static URL[] agentClassPath(ProxyMultiNodeManager manager) {
        return manager.classPath;
    }

    static String agentRuntimeDir(ProxyMultiNodeManager manager) {
        return manager.originalAgentRuntimeDir;
    }

    static String baseNodeName(ProxyMultiNodeManager manager) {
        return manager.baseNodeName;
    }

    /**
     * Returns the value before the increment. The method takes no lock itself, but AgentStartTask
     * calls it while holding the agent map lock.
     */
    static int incrementNextAgentNum(ProxyMultiNodeManager manager) {
        return manager.nextAgentNum++;
    }

    // strings are stored XOR-encoded and decoded when the class loads
    private static char[] prepare(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-character input gets an extra XOR before the cyclic decode, while longer inputs go
        // straight to decode.
        if (chars.length == 1) {
            chars[0] ^= 0x18;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Uses the same position-modulo-5 cycle as AgentStartTask with its own keys. It works
            // in place on the array it is given, which prepare creates fresh from toCharArray.
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(prepare(encoded[index]));
        }
        strings = decoded;
        // The instance is created only after the string table is filled.
        instance = new ProxyMultiNodeManager();
        logger = Logger.getLogger(decode(prepare("")));
        mapOfStartingAgents = new CacheMap<>();
    }
}
