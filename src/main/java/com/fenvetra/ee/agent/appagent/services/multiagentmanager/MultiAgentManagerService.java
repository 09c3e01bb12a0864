/*
 * Starts and manages extra in-process agent instances next to the host agent, each run by an
 * AgentLoader and tracked by its AgentId. Configuration properties set the count, an optional
 * application driver class path, a replacement config XML file with line edits, a custom service
 * directory, and queued start specifications. On first start, createEnvironment copies the host
 * agent's install and runtime directories into new directories, lays the custom files over them,
 * points a system property at the copy, and wraps the host's Instrumentation in a proxy handed to
 * every loader. startAgent then installs loaders against that environment. Stopping or disabling
 * stops the loaders and drops the map, so a later start rebuilds the environment.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

/**
 * Implements the manager, control and lifecycle interfaces in one object, so kernel calls and
 * control calls all act on the same map and settings; no method here is synchronized.
 */
public class MultiAgentManagerService implements ManagedAgent, AgentManagerControl, DoNotObfuscate {
	protected static Logger logger;
	
	/**
	 * Live loaders keyed by the AgentId each loader reports; null means no environment has been
	 * built yet or all agents were discarded, and startAgent takes null as the signal to rebuild
	 * the environment.
	 */
	protected CacheMap<AgentId, AgentLoader> mapOfAgents;

	protected boolean enabled = true;
	/**
	 * Target count from configuration; it starts at zero, so only queued custom specs start agents
	 * unless a count is configured or set.
	 */
	private int numAgentsToStart = 0;
	
	/**
	 * Set only after every step of createEnvironment succeeds, so a failed build is retried on the
	 * next startAgent; nothing in this class clears it again.
	 */
	protected boolean environmentCreated;
	private Instrumentation instrumentation;
	protected File multiAgentRuntimeDir;
	/**
	 * Static, so shared by every instance; filled only by configure(ConfigData) and used as the
	 * copy source for the fake install directory, so that overload must run before the first agent
	 * starts.
	 */
	private static File realAgentInstallDirectory = null;
	protected URL[] classPath;
	/**
	 * Stays null until a driver class path with at least one existing file is parsed; a later
	 * parse that finds none leaves the earlier array in place.
	 */
	protected URL[] appDriverClassPath;
	protected String originalAgentRuntimeDir;
	protected String baseNodeName;
	protected String driverClassName;
	private String driverClassPath;
	private String replaceAgentConfigXMLFileName;
	private String customServiceDirectorySource;
	private String agentConfigXMLFileSubstitution;
	private File fakeInstallDirectory;
	/**
	 * Number handed to the next loader; it rises only after a successful install and is not reset
	 * by stop, so numbers are not reused after agents are discarded.
	 */
	protected int nextAgentNum = 1;
	/**
	 * Line editors applied in registration order to the replacement config XML; created lazily and
	 * may be null.
	 */
	private List<XmlEditor> listOfXMLEditors;
	/**
	 * Start specifications given in configuration or queued while disabled, consumed once by
	 * startInitialCustomAgents.
	 */
	private List<String> listOfInitialAgentStartProps;
	/**
	 * Only stored and exposed through its accessors; nothing else in this class reads it.
	 */
	private boolean shouldShareClassesWithHostAgent;
	
    /**
     * Read into a local at the top of several methods; while it is zero their loops run to
     * completion, and when nonzero each such loop stops after its first pass.
     */
    public static int guardFlag = 0;
    static int controlFlag = 0;

	static {
		// Static initialization runs in textual order, so encodedStrings is still null while this
		// block runs; code here must not index it.
		logger = Logger.getLogger(xorToString(xorToChars("")));
		realAgentInstallDirectory = null;
	}

	public String getName() {
		return getClass().getName();
	}
	
	public void setServiceContext(ServiceContext serviceContext) {
		// no-op

    }

    public void configure(ConfigData configData)
			throws AgentConfigException {

		// Records the real install directory before the properties are applied, because
		// createEnvironment later copies from it.
		realAgentInstallDirectory = new File(AgentKernel.getInstance().getAgentInstallDir());
		Map<String, String> rawProps = configData.getRawProperties();
		configure(rawProps);
	}
	
	/**
	 * Applies known keys in the map's iteration order and ignores unknown ones; each key matching
	 * the start-spec prefix queues one spec. Any failure, such as an unreadable driver jar, is
	 * wrapped in AgentConfigException, and keys applied before it stay in effect.
	 */
	public void configure(Map<String, String> rawProps) throws AgentConfigException {
		try {
			for (Map.Entry<String, String> entry:rawProps.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				if (key.equals(encodedStrings[17])) {
					enabled = StringUtils.isTrue(value);
				}
				else if (key.equals(encodedStrings[12])) {
					// The current count is passed as the fallback argument for the parse.
					numAgentsToStart = StringUtils.toInt(value, numAgentsToStart);
				}
				else if (key.equals(encodedStrings[16])) {
					parseAppDriverClassPath(value);
				}
				else if (key.equals(encodedStrings[11])) {
					replaceAgentConfigXMLFileName = value;
				}
				else if (key.equals(encodedStrings[10])) {
					customServiceDirectorySource = value;
				}
				else if (key.equals(encodedStrings[15])) {
					agentConfigXMLFileSubstitution = value;
				}
				else if (key.startsWith(encodedStrings[13])) {
					createInitialCustomStartAgent(value);
				}
				else if (key.equals(encodedStrings[14])) {
					shouldShareClassesWithHostAgent = StringUtils.toBoolean(value, shouldShareClassesWithHostAgent);
				}
			}
		} catch (Exception e) {
			throw new AgentConfigException(e.toString(), e);
		}
	}

	public void start() throws AgentStartException {
		try {
			// start the agent instances
			if (enabled) {
				startNewAgents();
			}
		}
		catch (Exception e) {
			MultiAgentManagerService.logger.error(e.toString(), e);
			throw new AgentStartException(encodedStrings[24] + e.toString(), e); 
		}
	}

	public void allServicesStarted() {
		// no-op
	}

	/**
	 * Stopping every loader and then dropping the map means the next startAgent rebuilds the whole
	 * environment and recopies the directories; nextAgentNum keeps counting.
	 */
	public void stop() throws AgentStopException {
		shutdownAllAgents();
		// discard list
		mapOfAgents = null;
	}

	public void hotDisable() {
		// no-op
	}

	public void hotEnable() {
		// no-op
	}
	
	/**
	 * Starts the configured count, then any queued specs; failures are logged, not thrown, so
	 * agents started before a failure keep running.
	 */
	private void startNewAgents() {
        int constguard0 = MultiAgentManagerService.guardFlag;
		try {
			// The check compares the target with agents already present, but the loop then starts
			// numAgentsToStart more: with a target of 3 and 1 running, 3 - 1 = 2 > 0 and three
			// further agents are started.
			if ((numAgentsToStart - ((mapOfAgents != null) ? mapOfAgents.size() : 0)) > 0) {
				for (int i=0; i<numAgentsToStart; i++) {
					startAgent(null);
                    if (constguard0 != 0)
                        break;

				}
			}
			// Runs even when no counted agents were started, so specs queued while disabled are
			// launched on enable.
			startInitialCustomAgents();
		}
		catch (Exception e) {
			MultiAgentManagerService.logger.error(e.toString(), e);
		}
	}
	
	/**
	 * Builds the environment on first use, then installs one loader numbered nextAgentNum. Returns
	 * its AgentId, or null when the map already holds a loader with the same settings id; in that
	 * case nothing is installed and the number is not used up.
	 */
	protected AgentId startAgent(Properties overrideSettings) throws Exception {
		AgentId agentId = null;
		if (!environmentCreated || (mapOfAgents == null)) {
			createEnvironment();
		}
		AgentLoader loader = new AgentLoader(nextAgentNum, multiAgentRuntimeDir.getAbsolutePath(), this, overrideSettings, true);
		if (!mapOfAgents.containsKey(loader.getSettings())) {
			// use the application driver classpath when one was configured
			if ((appDriverClassPath != null) && (driverClassName != null)) {
				loader.setClasspathUrls(appDriverClassPath);
				loader.setBootstrapClassName(driverClassName);
			}
			
			// Every loader receives the same instrumentation proxy and host jar class path built
			// in createEnvironment, plus the host's runtime directory and node name.
			loader.installAgent(instrumentation, classPath, originalAgentRuntimeDir, baseNodeName);
			agentId = loader.getSettings();
			mapOfAgents.put(agentId, loader);
			MultiAgentManagerService.logger.info(encodedStrings[8] + agentId.toString() + encodedStrings[9]);
			// Advanced only after the loader is stored, so an install that throws leaves the
			// number for the next attempt.
			nextAgentNum++;
		}
		else {
			MultiAgentManagerService.logger.warn(encodedStrings[7]);
		}
		return agentId;
	}
	
	/**
	 * Order matters: the fake install copy must exist before the system property points at it, and
	 * the runtime copy needs the host's runtime directory and node name read first. If any step
	 * throws, environmentCreated stays false and the whole build is repeated on the next start.
	 */
	protected void createEnvironment() throws IOException, URISyntaxException {
        int constguard1 = MultiAgentManagerService.guardFlag;
		if (mapOfAgents == null) {
			mapOfAgents = new CacheMap<AgentId, AgentLoader>();
		}
		
		// create classpath url and the instrumentation proxy
        this.classPath = this.setClassPath(AgentKernel.getInstance().getAgentInstallDir());
        // Calls through the proxy go to InstrumentationHandler, which holds the host's
        // Instrumentation from TransactionMonitorService and the shared logger; loaders here get
        // the proxy, not the host object.
        this.instrumentation = (Instrumentation) Proxy.newProxyInstance(this.getClass().getClassLoader(),
                new Class[]{Instrumentation.class}, new InstrumentationHandler(
                        TransactionMonitorService.getInstance().getContext().getInstrumentation(), MultiAgentManagerService.logger));

		// copy this agent's install directory to a new directory that will be the base for the multi-agent runtime,
		// so the config XML file and service directory can be replaced with custom contents
		
		JavaAgent agent = JavaAgent.getInstance();
		String rawAgentHomeDir = agent.getAgentHomeDir();
		// The fake install directory sits under the agent home and is reused, not emptied, on a
		// rebuild, so files from an earlier build remain unless overwritten.
		fakeInstallDirectory = new File(new File(rawAgentHomeDir), encodedStrings[4]);
		
		this.prepareFakeInstallDirectory();	// prepare runtime install directory
		
		// A JVM-wide system property, so it affects anything in the process that reads it; each
		// rebuild sets it to the same path again.
		System.setProperty(encodedStrings[5], fakeInstallDirectory.getAbsolutePath());
		
		// prepare the base runtime directory for agents created through this service
		multiAgentRuntimeDir = new File(new File(rawAgentHomeDir), encodedStrings[3]); 
		originalAgentRuntimeDir = AgentKernel.getInstance().getAgentRuntimeDir();
		baseNodeName = JavaAgent.getInstance().getAgentContext().getConfigManager().getIConfigChannel().getComponentNodeName();
		
		this.prepareBaseRuntimeDir(multiAgentRuntimeDir.getAbsolutePath(), originalAgentRuntimeDir, baseNodeName);
		environmentCreated = true;
        if (constguard1 != 0)
            AFastMethodInterceptor.guardToggle = !AFastMethodInterceptor.guardToggle;
    }
	
	/**
	 * Returns one URL for a jar inside the install directory; the file's existence is not checked
	 * here.
	 */
	protected URL[] setClassPath(String installDir) throws MalformedURLException {
		File agentJar = new File(installDir, encodedStrings[2]);
		return (new URL[] {agentJar.toURI().toURL()});
	}
	
	
	/**
	 * Creates the same-named subdirectory under the new runtime base and copies the host's
	 * subdirectory into it, letting BaseRuntimeCopyFilter decide file by file using the host node
	 * name.
	 */
	private void prepareBaseRuntimeDir(String newRuntimeDirPath, String originalRuntimeDirPath, String baseNodeName) throws IOException {
		File newRuntimeDir = new File(new File(newRuntimeDirPath), encodedStrings[21]);
		newRuntimeDir.mkdirs();
		FileUtils.copyDirectory(new File(new File(originalRuntimeDirPath), encodedStrings[21]), newRuntimeDir, new BaseRuntimeCopyFilter(this, baseNodeName));
	}
	
	/**
	 * Copies the real install tree first and only then lays the replacement config XML and custom
	 * service files over it, so they overwrite the copied versions; reversing the order would lose
	 * them.
	 */
	private void prepareFakeInstallDirectory() throws IOException, URISyntaxException {
		fakeInstallDirectory.mkdirs();
		FileUtils.copyDirectory(realAgentInstallDirectory, fakeInstallDirectory, new FakeInstallCopyFilter(this));
		
		// copy the replacement agent config XML file into the fake install directory
        // copy the custom service directory contents into the fake install directory
		copyAgentConfigXMLFileToInstallDirectory();
		copyCustomServiceDirectoryContents();
	}
	
	/**
	 * Does nothing when no replacement name is set, and logs a warning when the name does not
	 * refer to an existing regular file.
	 */
	private void copyAgentConfigXMLFileToInstallDirectory() throws IOException {
		if ((replaceAgentConfigXMLFileName != null) && (replaceAgentConfigXMLFileName.length() > 0)) {
			File newRuntimeFile = new File(replaceAgentConfigXMLFileName);
			if (newRuntimeFile.exists() && !newRuntimeFile.isDirectory()) {
				File runtimeDir = new File(fakeInstallDirectory, encodedStrings[21]);
				runtimeDir.mkdirs();
				// The copy is written under a fixed name in the fake install's runtime
				// subdirectory, replacing any file of that name.
				File fakeRuntimeFile = new File(runtimeDir, encodedStrings[35]); 
				InputStream in = new FileInputStream(newRuntimeFile);
				FileOutputStream out = new FileOutputStream(fakeRuntimeFile);
				XmlSubstitutionEditor xmlEditor = null;
				// A substitution spec adds a temporary editor for this copy only; if building it
				// fails, the error is logged and the copy goes ahead with the other editors.
				if ((agentConfigXMLFileSubstitution != null) && (agentConfigXMLFileSubstitution.length() > 0)) {
					// create applicator
					try {
						xmlEditor = new XmlSubstitutionEditor(agentConfigXMLFileSubstitution);
						this.registerAgentXMLEditor(xmlEditor);
					} catch (Exception e) {
						MultiAgentManagerService.logger.error(e.toString(), e);
					}
				}
				try {
					// When editors exist, the file stream is replaced by an edited in-memory copy;
					// getEditedXMLInputStream closes the original stream through its line
					// iterator.
					if ((listOfXMLEditors != null) && (listOfXMLEditors.size() > 0)) {
						in = this.getEditedXMLInputStream(in);
						
					}
					IOUtils.copy(in, out);
				}
				finally {
					// The temporary editor is removed even if the copy fails, so it does not apply
					// to later copies.
					if (xmlEditor != null) {
						this.deregisterAgentXMLEditor(xmlEditor);
                    }
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                }
                if (MultiAgentManagerService.guardFlag == 0)
                    return;
            }

			MultiAgentManagerService.logger.warn(encodedStrings[34] + replaceAgentConfigXMLFileName + encodedStrings[33]);
		}
	}
	
	/**
	 * Copies a custom service directory over the fake install's service subdirectory, overwriting
	 * same-named files and keeping the others; a source that is not a directory only logs a
	 * warning.
	 */
	private void copyCustomServiceDirectoryContents() throws IOException {
		if ((customServiceDirectorySource != null) && (customServiceDirectorySource.length() > 0)) {
			File customServiceDir = new File(customServiceDirectorySource);
			if (customServiceDir.isDirectory()) {
				File fakeServiceDir = new File(fakeInstallDirectory, encodedStrings[20]);
				fakeServiceDir.mkdirs();
				FileUtils.copyDirectory(customServiceDir, fakeServiceDir, null);
                if (MultiAgentManagerService.guardFlag == 0)
                    return;
            }
			MultiAgentManagerService.logger.warn(encodedStrings[18] + customServiceDirectorySource + encodedStrings[19]);
		}
	}
	
	public int getNumberOfAgents() {
		return ((mapOfAgents != null) ? mapOfAgents.size() : 0);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Enabling with no map starts agents, queued specs included; enabling while agents exist
	 * changes only the flag. Disabling stops all loaders and drops the map, so enabling again
	 * rebuilds the environment.
	 */
	public void setEnabled(boolean enabled) {
        int constguard2 = MultiAgentManagerService.guardFlag;
		this.enabled = enabled;
		if ((mapOfAgents == null) && enabled) {
			startNewAgents();
            if (constguard2 == 0)
                return;

		}
		if (!enabled) {
			shutdownAllAgents();
			
			// discard agent loaders
			mapOfAgents = null;
		}
	}
	
	/**
	 * Returns a message instead of throwing: a success text, a not-found text, or the exception
	 * text when the id cannot be parsed or stopping fails. The loader is removed before it is
	 * stopped, so a failed stop still leaves it out of the map.
	 */
	public String deleteAgent(String id) {
		// figure out if there is such a agent id
		String result;
        try {
			AgentId agentId = AgentId.fromString(id);
			AgentLoader loader;

			if ((mapOfAgents != null) && ((loader = mapOfAgents.remove(agentId)) != null)) {
				loader.stopAgent();	// shutdown agent
				result = encodedStrings[32] + id;
            } else {
                result = encodedStrings[31] + id + encodedStrings[30];
            }
        } catch (Exception e) {
			MultiAgentManagerService.logger.error(e.toString(), e);
			result = e.toString();
		}
		return result; 
	}
	
	/**
	 * Joins the id of each loader in the map's iteration order, adding the separator only between
	 * entries; returns an empty string when there is no map.
	 */
	public String getAgentNames() {
        int constguard3 = MultiAgentManagerService.guardFlag;
	    StringBuilder buf = new StringBuilder();
		if (mapOfAgents != null) {
			for (AgentLoader loader : mapOfAgents.values()) {
				if (buf.length() > 0) {
					buf.append("");
                }
                buf.append((loader.getSettings()).toString());
                if (constguard3 != 0)
                    break;

			}
		}
		return buf.toString();
	}
	
	/**
	 * Stores the raw value even when none of its entries is usable. Only entries naming existing
	 * regular files are kept: three entries of which one is an existing jar give a one-URL array.
	 * A non-empty result also reloads the driver class name from the manifests.
	 */
	private void parseAppDriverClassPath(String value) throws URISyntaxException, IOException {
		this.driverClassPath = value;	// remember class path for future use
		String[] urls = value.split(encodedStrings[6]);
		List<URL> listOfURLS = new ArrayList<URL>(urls.length);
		for(String url:urls) {
			File agentJar = new File(url);
			if (agentJar.exists() && !agentJar.isDirectory()) {
				listOfURLS.add(agentJar.toURI().toURL());
			}
		}
		if (listOfURLS.size() > 0) {
			appDriverClassPath = listOfURLS.toArray(new URL[listOfURLS.size()]);
			this.getDriverClassName();
		}
	}
	
	/**
	 * Scans jars in class path order and stops at the first manifest that defines the attribute. A
	 * manifest lacking it sets the name to null, while a jar with no manifest leaves it unchanged;
	 * startAgent uses the driver class path only when a name is set.
	 */
	private void getDriverClassName() throws URISyntaxException, IOException {
		for(URL driverClassPathUrl:appDriverClassPath) {
			File driverJar = new File(driverClassPathUrl.toURI());
			JarFile sourceJar = new JarFile(driverJar);
			Manifest manifest = sourceJar.getManifest();
			if (manifest != null) {
				Attributes attrs = manifest.getMainAttributes();
				if (attrs != null) {
					driverClassName = attrs.getValue(encodedStrings[0]);
					if (driverClassName != null) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Stops each loader but leaves the map in place; the callers set the map to null afterwards.
	 */
	private void shutdownAllAgents() {
        int constguard4 = MultiAgentManagerService.guardFlag;
	    if (mapOfAgents != null) {
			for (AgentLoader loader : mapOfAgents.values()) {
				loader.stopAgent();
                if (constguard4 != 0)
                    break;

			}
		}
	}

	/**
	 * Changes only the target; it takes effect on the next startNewAgents run, which happens on
	 * start or when enabling with no map.
	 */
	public void setNumberOfAgents(int numberOfAgents) {
		this.numAgentsToStart = numberOfAgents;
	}
	
	public String getDriverClassPath() {
		return driverClassPath;
	}

	/**
	 * Parse failures are logged, not thrown.
	 */
	public void setDriverClassPath(String driverClassPath) {
		try {
			parseAppDriverClassPath(driverClassPath);
		} catch (Exception e) {
			MultiAgentManagerService.logger.error(e.toString(), e);
		}
	}
	
	/**
	 * While enabled, starts the agent now and returns its id text, or an error text if starting
	 * fails. While disabled, queues the settings as a spec string and returns a fixed message; the
	 * next startNewAgents run starts it.
	 */
	public String startCustomAgent(Properties overrideSettings) {
        String result = null;
        if (enabled) {
            try {
                AgentId agentId = startAgent(overrideSettings);
                result = agentId.toString();
            } catch (Exception e) {
                result = encodedStrings[22] + e.toString();
                MultiAgentManagerService.logger.error(result, e);
            }
        } else {
			// save description to be executed when agent initialization completes
			createInitialCustomStartAgent(createString(overrideSettings));
			result = encodedStrings[23];
		}
		return result;
	}
	
	/**
	 * Keys and values must be Strings, or the casts throw ClassCastException; entries are joined
	 * with commas in the Properties iteration order, which Hashtable does not define.
	 */
	protected String createString(Properties overrideSettings) {
        int constguard5 = MultiAgentManagerService.guardFlag;
        StringBuilder buff = new StringBuilder();
		for(Map.Entry<Object, Object> entry:overrideSettings.entrySet()) {
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			if (buff.length() > 0) {
				buff.append(',');
			}
            buff.append(key).append("").append(value);
            if (constguard5 != 0)
                break;

		}
		return buff.toString();
	}

	/**
	 * Only non-empty names and a positive number become overrides; the other fields are left out
	 * of the settings.
	 */
	public String startCustomAgent(String applicationName, String tierName, String nodeName, String accountName, int number) {
		Properties overrideSettings = new Properties();
		if ((applicationName != null) && (applicationName.length() > 0)) {
			overrideSettings.setProperty(encodedStrings[25], applicationName);
        }
        if ((tierName != null) && (tierName.length() > 0)) {
            overrideSettings.setProperty(encodedStrings[28], tierName);
        }
        if ((nodeName != null) && (nodeName.length() > 0)) {
            overrideSettings.setProperty(encodedStrings[27], nodeName);
        }
        if ((accountName != null) && (accountName.length() > 0)) {
            overrideSettings.setProperty(encodedStrings[29], accountName);
        }
        if (number > 0) {
            overrideSettings.setProperty(encodedStrings[26], Integer.toString(number));
        }
        return startCustomAgent(overrideSettings);
	}

	/**
	 * The argument must not be null, since equals is called on it. The file is recopied at once
	 * only when the name changes and the environment already exists; otherwise it is used at the
	 * next environment build.
	 */
	public void setReplaceAgentConfigXMLFile(String replaceAgentConfigXMLFileName) {
		if (!replaceAgentConfigXMLFileName.equals(this.replaceAgentConfigXMLFileName)) {
			this.replaceAgentConfigXMLFileName = replaceAgentConfigXMLFileName;
			if (environmentCreated) {
				try {
					this.copyAgentConfigXMLFileToInstallDirectory();
				} catch (IOException e) {
					MultiAgentManagerService.logger.error(e.toString(), e);
				}
			}
		}
	}

	public String getReplaceAgentConfigXMLFile() {
		return replaceAgentConfigXMLFileName;
	}

	/**
	 * Null-safe for the current value. A changed source is copied at once only when the
	 * environment exists, and a null or empty source turns that copy into a no-op.
	 */
	public void setCustomServiceDirectorySource(String customServiceDirectorySource) {
		if (this.customServiceDirectorySource == null || !this.customServiceDirectorySource.equals(customServiceDirectorySource)) {
			this.customServiceDirectorySource = customServiceDirectorySource;
			if (environmentCreated) {
				try {
					this.copyCustomServiceDirectoryContents();
				} catch (IOException e) {
					MultiAgentManagerService.logger.error(e.toString(), e);
				}
			}
		}
	}

	public String getCustomServiceDirectorySource() {
		return customServiceDirectorySource;
	}
	
	/**
	 * Read only when the replacement config XML is next copied; setting it alone does not recopy.
	 */
	public void setAgentConfigXMLFileSubstitution(String name) {
		agentConfigXMLFileSubstitution = name;
	}

	public String getAgentConfigXMLFileSubstitution() {
		return agentConfigXMLFileSubstitution;
	}
	
	/**
	 * Duplicates are allowed and each registration runs once; editors are applied in the order
	 * they were registered.
	 */
	public void registerAgentXMLEditor(XmlEditor o) {
		if (listOfXMLEditors == null) {
			listOfXMLEditors = new ArrayList<XmlEditor>();
		}
		listOfXMLEditors.add(o);
	}
	
	/**
	 * Removes only the first matching registration.
	 */
	public void deregisterAgentXMLEditor(XmlEditor o) {
		if (listOfXMLEditors != null) {
			listOfXMLEditors.remove(o);
		}
	}
	
	/**
	 * Reads the whole stream line by line in the platform default charset, runs each line through
	 * every editor in turn and buffers the result in memory. Each editor gets the previous
	 * editor's output: with editors A then B, line x becomes B.edit(A.edit(x)). Lines are
	 * rewritten with a plain newline, so CRLF endings become LF and the last line gains a newline.
	 */
	private InputStream getEditedXMLInputStream(InputStream in) throws IOException {
        int constguard6 = MultiAgentManagerService.guardFlag;
		LineIterator lineIt = IOUtils.lineIterator(in, (String) null);
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			while(lineIt.hasNext()) {
				String line = lineIt.nextLine();
				String newLine = line;
				for(XmlEditor editor:listOfXMLEditors) {
					line = newLine;
					newLine = editor.edit(line);
                    if (constguard6 != 0)
                        break;

				}
				out.write(newLine.getBytes());
				out.write('\n');
                if (constguard6 != 0)
                    break;
            }
        }
        finally {
			if (out != null) {
				out.close();
            }
            // Closing the iterator also closes the reader over the caller's stream.
            lineIt.close();
        }
        return new ByteArrayInputStream(out.toByteArray());
	}
	
	/**
	 * Appends one serialized spec; specs keep their arrival order and duplicates are started
	 * separately.
	 */
	protected void createInitialCustomStartAgent(String props) {
		if (listOfInitialAgentStartProps == null) {
			listOfInitialAgentStartProps = new ArrayList<String>();
		}
		listOfInitialAgentStartProps.add(props);
	}

	/**
	 * Parses each queued spec into Properties and starts it. An entry that does not split into
	 * exactly a key and a value throws, which abandons the remaining specs and skips the clearing
	 * below, so the whole list, specs already started included, is processed again next time.
	 */
	private void startInitialCustomAgents() throws Exception {
        int constguard7 = MultiAgentManagerService.guardFlag;
		if (listOfInitialAgentStartProps != null) {
			for(String properties:listOfInitialAgentStartProps) {
				String[] entries = properties.trim().split("");
				Properties overrideSettings = new Properties();
				for(String entry:entries) {
					String[] keyValue = entry.trim().split("");
					if (keyValue.length == 2) {
						overrideSettings.setProperty(keyValue[0].trim(), keyValue[1].trim());
                    } else {
                        throw new Exception(encodedStrings[1] + entry);
                    }
                    if (constguard7 != 0)
                        break;

				}
				// Called only from startNewAgents, which runs while enabled, so this starts the
				// agent rather than queuing it again.
				this.startCustomAgent(overrideSettings);
                if (constguard7 != 0)
                    break;

			}
		}
		listOfInitialAgentStartProps = null; // get rid of any remaing start settings.
	}

	public boolean isShouldShareClassesWithHostAgent() {
		return shouldShareClassesWithHostAgent;
	}

	public void setShouldShareClassesWithHostAgent(boolean shouldShareClassesWithHostAgent) {
		this.shouldShareClassesWithHostAgent = shouldShareClassesWithHostAgent;
	}

	// strings are stored XOR-encoded and decoded once during class initialization
	private static char[] xorToChars(String encoded) {
		// Only a one-character input is first XORed with 0x5f; longer inputs pass through
		// unchanged.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x5f;
		}
		return chars;
	}

	/**
	 * XORs every char in place with a key chosen by its index modulo 5, cycling through five fixed
	 * values, then interns the result so equal strings share one instance.
	 */
	private static String xorToString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 107;
					break;
				case 1:
					key = 119;
					break;
				case 2:
					key = 29;
					break;
				case 3:
					key = 60;
					break;
				default:
					key = 95;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Lookup table indexed by position throughout the class, so entries must not be reordered or
	 * removed without updating every index; it is filled when class initialization reaches this
	 * declaration.
	 */
	private final static String[] encodedStrings = { 
		xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	, xorToString(xorToChars(""))
	};
}
