/*
 * Configures and starts one extra agent instance inside the running JVM. The constructor merges
 * override properties with the host agent's configuration. installAgent then snapshots selected
 * JVM-wide system properties and publishes this instance's settings as system properties. It
 * copies a per-node directory, loads an entry class through its own class loader, calls its entry
 * method with the Instrumentation, and may start a bootstrap object. In a finally block it
 * restores the saved properties, so the loaded agent must read its settings during the entry call;
 * stopAgent later reuses the class loader obtained from the entry class.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class AgentLoader implements ManagedAgent
{
  private static final String reservedConstant;

  // Marker value meaning "property was not set"; compared by identity on restore.
  private static final String unsetMarker;

  protected static Logger logger;
  /**
   * Class loaded from the agent's class loader when classes are shared with the host agent.
   */
  protected static final String sharedClassName;
  /**
   * Class loaded from the agent's class loader in stopAgent to run its two-step shutdown call.
   */
  protected static final String shutdownClassName;
  protected final MultiAgentManagerService manager;
  /**
   * Appended to the inherited node name and to the value written for propertyNames[11], so each
   * instance gets distinct values.
   */
  private final int instanceId;
  protected String nodeName;
  private String componentName;
  private String applicationName;
  private String controllerHost;
  private String keyStorePath;
  private String keyPassword;
  private String proxyHost;
  private String proxyUser;
  private String proxyPassword;
  private String tempDirectory;
  private boolean useSsl;
  private int controllerPort;
  private int proxyPort;
  protected final String installDir;
  /**
   * Set by loadAgentEntryPoint; getAgentClassLoader calls a static method on it, so it must be
   * loaded first.
   */
  protected Class<?> bootstrapClass;
  /**
   * Both this and bootstrapClassName must be set through their setters before installAgent for
   * startBootstrapAgent to run.
   */
  protected URL[] classpathUrls;
  protected String bootstrapClassName;
  protected AgentBootstrap agentHandle;
  /**
   * Built lazily by getSettings and then cached.
   */
  private AgentId settings;
  /**
   * Keys that snapshotSystemProperties saves and restoreSystemProperties resets; each is an entry
   * of propertyNames.
   */
  private static final String[] propertyKeys;
  /**
   * Table of 37 strings used as property keys, class and method names, path segments and a log
   * message.
   */
  private static final String[] propertyNames;

  static
  {
    String[] arrayOfString = new String[37];
    reservedConstant = fromXorChars(toXorCharArray(""));
    shutdownClassName = fromXorChars(toXorCharArray(""));
    unsetMarker = fromXorChars(toXorCharArray(""));
    sharedClassName = fromXorChars(toXorCharArray(""));
    arrayOfString[0] = fromXorChars(toXorCharArray(""));
    arrayOfString[1] = fromXorChars(toXorCharArray(""));
    arrayOfString[2] = fromXorChars(toXorCharArray(""));
    arrayOfString[3] = fromXorChars(toXorCharArray(""));
    arrayOfString[4] = fromXorChars(toXorCharArray(""));
    arrayOfString[5] = fromXorChars(toXorCharArray(""));
    arrayOfString[6] = fromXorChars(toXorCharArray(""));
    arrayOfString[7] = fromXorChars(toXorCharArray(""));
    arrayOfString[8] = fromXorChars(toXorCharArray(""));
    arrayOfString[9] = fromXorChars(toXorCharArray(""));
    arrayOfString[10] = fromXorChars(toXorCharArray(""));
    arrayOfString[11] = fromXorChars(toXorCharArray(""));
    arrayOfString[12] = fromXorChars(toXorCharArray(""));
    arrayOfString[13] = fromXorChars(toXorCharArray(""));
    arrayOfString[14] = fromXorChars(toXorCharArray(""));
    arrayOfString[15] = fromXorChars(toXorCharArray(""));
    arrayOfString[16] = fromXorChars(toXorCharArray(""));
    arrayOfString[17] = fromXorChars(toXorCharArray(""));
    arrayOfString[18] = fromXorChars(toXorCharArray(""));
    arrayOfString[19] = fromXorChars(toXorCharArray(""));
    arrayOfString[20] = fromXorChars(toXorCharArray(""));
    arrayOfString[21] = fromXorChars(toXorCharArray(""));
    arrayOfString[22] = fromXorChars(toXorCharArray(""));
    arrayOfString[23] = fromXorChars(toXorCharArray(""));
    arrayOfString[24] = fromXorChars(toXorCharArray(""));
    arrayOfString[25] = fromXorChars(toXorCharArray(""));
    arrayOfString[26] = fromXorChars(toXorCharArray(""));
    arrayOfString[27] = fromXorChars(toXorCharArray(""));
    arrayOfString[28] = fromXorChars(toXorCharArray(""));
    arrayOfString[29] = fromXorChars(toXorCharArray(""));
    arrayOfString[30] = fromXorChars(toXorCharArray(""));
    arrayOfString[31] = fromXorChars(toXorCharArray(""));
    arrayOfString[32] = fromXorChars(toXorCharArray(""));
    arrayOfString[33] = fromXorChars(toXorCharArray(""));
    arrayOfString[34] = fromXorChars(toXorCharArray(""));
    arrayOfString[35] = fromXorChars(toXorCharArray(""));
    arrayOfString[36] = fromXorChars(toXorCharArray(""));
    propertyNames = arrayOfString;
    logger = Logger.getLogger(fromXorChars(toXorCharArray("")));
    // Must come after propertyNames is assigned, because it reads entries from that array.
    propertyKeys = new String[] { propertyNames[8], propertyNames[12], propertyNames[10], propertyNames[3], propertyNames[0], propertyNames[9], propertyNames[5], propertyNames[1], propertyNames[15], propertyNames[14], propertyNames[4], propertyNames[6], propertyNames[11] };
  }

  /**
   * instanceId is assigned before applyConfiguration because the inherited node name gets it as a
   * suffix.
   */
  protected AgentLoader(int agentNumber, String installDir, MultiAgentManagerService manager, Properties overrideSettings, boolean inheritHostConfig)
  {
    this.instanceId = agentNumber;
    this.installDir = installDir;
    this.manager = manager;
    applyConfiguration(overrideSettings, inheritHostConfig);
  }

  /**
   * Override values win; with inheritHostConfig, every field still null is filled from the host
   * agent. Without inheriting, a missing port stays 0, SSL stays false and the proxy port stays 0.
   */
  private void applyConfiguration(Properties overrideSettings, boolean inheritHostConfig)
  {
    String port = null;
    String useSslStr = null;
    String proxyPortStr = null;

    if (overrideSettings != null)
    {
      this.controllerHost = overrideSettings.getProperty(propertyNames[27]);
      this.applicationName = overrideSettings.getProperty(propertyNames[29]);
      this.componentName = overrideSettings.getProperty(propertyNames[32]);
      this.nodeName = overrideSettings.getProperty(propertyNames[34]);
      useSslStr = overrideSettings.getProperty(propertyNames[36]);
      this.keyStorePath = overrideSettings.getProperty(propertyNames[35]);
      this.keyPassword = overrideSettings.getProperty(propertyNames[25]);
      this.proxyHost = overrideSettings.getProperty(propertyNames[24]);
      this.proxyUser = overrideSettings.getProperty(propertyNames[30]);
      this.proxyPassword = overrideSettings.getProperty(propertyNames[28]);
      this.tempDirectory = overrideSettings.getProperty(propertyNames[26]);
      proxyPortStr = overrideSettings.getProperty(propertyNames[33]);
      port = overrideSettings.getProperty(propertyNames[31]);
    }

    // The port is checked through the local string, because the int field cannot record that no
    // port was given; 8090 is the fallback passed to getInt.
    if (port != null)
      this.controllerPort = StringUtils.getInt(port, 8090);
    if (useSslStr != null)
      this.useSsl = StringUtils.getBoolean(useSslStr, false);
    if (proxyPortStr != null) {
      this.proxyPort = StringUtils.getInt(proxyPortStr, 0);
    }

    // Fill anything still missing from the host agent's configuration
    if (inheritHostConfig)
    {
      // Reads the host agent's configuration through its singleton, so the host agent must already
      // be running.
      IConfigurationChannel hostChannel = JavaAgent.getInstance().getKernel().getConfigManager().getIConfigChannel();
      if (this.controllerHost == null)
        this.controllerHost = hostChannel.getControllerHost();
      if (this.applicationName == null)
        this.applicationName = hostChannel.getApplicationName();
      if (this.componentName == null)
        this.componentName = hostChannel.getComponentName();
      if (this.nodeName == null) {
        this.nodeName = hostChannel.getComponentNodeName();

        // Example: host node name "web" and instanceId 2 give "web2".
        this.nodeName += "" + Integer.toString(this.instanceId);
      }
      if (port == null)
        this.controllerPort = hostChannel.getControllerPort();
      // Runs after the node name is filled, because createTempDirectory puts nodeName in the path.
      if (this.tempDirectory == null)
        this.tempDirectory = createTempDirectory();
    }
  }

  /**
   * System.setProperty throws NullPointerException for a null value, so the component, node,
   * application, controller host and installDir must be non-null here.
   */
  protected void applySystemProperties()
  {
    System.setProperty(propertyNames[8], this.componentName);
    System.setProperty(propertyNames[12], this.nodeName);
    System.setProperty(propertyNames[10], this.applicationName);
    System.setProperty(propertyNames[3], this.controllerHost);
    System.setProperty(propertyNames[0], Integer.toString(this.controllerPort));
    System.setProperty(propertyNames[9], this.installDir);
    System.setProperty(propertyNames[5], Boolean.toString(this.useSsl));

    // The key password property is written only when a keystore path is present; a missing
    // password is written as an empty string.
    if (this.keyStorePath != null)
    {
      System.setProperty(propertyNames[1], this.keyStorePath);

      if (this.keyPassword != null)
      {
        System.setProperty(propertyNames[15], this.keyPassword);

        if (MultiAgentManagerService.controlFlag != 0)
        {
          System.setProperty(propertyNames[15], "");
        }

      }
      else
      {
        System.setProperty(propertyNames[15], "");
      }

    }

    // The proxy port is written whenever a proxy host is set, even if it is still 0. Proxy
    // credentials are written only when a user is set.
    if (this.proxyHost != null)
    {
      System.setProperty(propertyNames[14], this.proxyHost);
      System.setProperty(propertyNames[4], Integer.toString(this.proxyPort));

      if (this.proxyUser != null)
      {
        System.setProperty(propertyNames[7], this.proxyUser);

        if (this.proxyPassword != null)
          System.setProperty(propertyNames[13], this.proxyPassword);
      }
    }
    if (this.tempDirectory != null) {
      System.setProperty(propertyNames[6], this.tempDirectory);
    }
    // Value is propertyNames[2] followed by the instance number, for example the prefix plus "3"
    // for instance 3.
    System.setProperty(propertyNames[11], propertyNames[2] + Integer.toString(this.instanceId));
  }

  /**
   * Records each key's current value, or unsetMarker when the property is absent. Properties,
   * being a Hashtable, cannot hold null values.
   */
  protected static Properties snapshotSystemProperties()
  {
    int i = MultiAgentManagerService.controlFlag;
    Properties snapshot = new Properties();
    int keyCount = propertyKeys.length; for (int k = 0; k < keyCount; ++k) { String key = propertyKeys[k];

      String value = System.getProperty(key);
      if (value != null)
      {
        snapshot.setProperty(key, value);
        if (i != 0) {
          snapshot.setProperty(key, unsetMarker);
        }
      }
      else
      {
        snapshot.setProperty(key, unsetMarker);
      }

      if (i != 0)
        break; } 
    return snapshot;
  }

  /**
   * Puts back each saved value. Keys saved with unsetMarker are removed, so a property that was
   * absent becomes absent again instead of being left with this instance's value.
   */
  protected static void restoreSystemProperties(Properties saved)
  {
    int i = MultiAgentManagerService.controlFlag;
    Iterator it = saved.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry entry = (Map.Entry)it.next();
      String key = (String)entry.getKey();
      String value = (String)entry.getValue();

      // Identity comparison: the snapshot stored the unsetMarker reference itself, so this matches
      // exactly the entries recorded as unset.
      if (value != unsetMarker)
      {
        System.setProperty(key, value);
        if (i != 0)
          System.getProperties().remove(key);
      }
      else
      {
        System.getProperties().remove(key);
      }

      if (i != 0)
        break;
    }
  }

  /**
   * Builds base + separator + propertyNames[22] + separator + nodeName, with the base taken from
   * system property propertyNames[23]. The result of mkdirs is ignored and the path is returned
   * either way.
   */
  private String createTempDirectory()
  {
    StringBuilder path = new StringBuilder(System.getProperty(propertyNames[23]));
    path.append(File.separator)
      .append(propertyNames[22])
      .append(File.separator)
      .append(this.nodeName);
    new File(path.toString()).mkdirs();
    return path.toString();
  }

  /**
   * Creates installDir/propertyNames[19]/nodeName. The base node's directory under the original
   * runtime directory is copied into it when that directory exists; otherwise the target stays
   * empty.
   */
  protected void copyInstallDirectory(String originalRuntimeDir, String baseNodeName)
    throws IOException
  {
    File targetDir = new File(new File(new File(this.installDir), propertyNames[19]), this.nodeName);
    targetDir.mkdirs();

    File sourceDir = new File(new File(new File(originalRuntimeDir), propertyNames[19]), baseNodeName);

    if (sourceDir.isDirectory())
      FileUtils.copyDirectory(sourceDir, targetDir, null);
  }

  public void installAgent(Instrumentation instrumentation, URL[] agentUrls, String originalRuntimeDir, String baseNodeName)
    throws Exception
  {
    // Taken before anything is written, so the finally block can undo applySystemProperties.
    Properties savedProperties = snapshotSystemProperties();
    try
    {
      applySystemProperties();

      copyInstallDirectory(originalRuntimeDir, baseNodeName);

      // Static entry method called with an empty argument string while this instance's properties
      // are in effect.
      loadAgentEntryPoint(agentUrls).invoke(null, new Object[] { "", instrumentation });

      if ((this.classpathUrls != null) && (this.bootstrapClassName != null))
        startBootstrapAgent();
    }
    finally
    {
      // Runs even when loading fails, so the host agent sees its own properties again.
      restoreSystemProperties(savedProperties);
    }
  }

  /**
   * Each call builds a new class loader whose parent is this class's loader. It stores the entry
   * class for later use and returns its public (String, Instrumentation) method.
   */
  private Method loadAgentEntryPoint(URL[] agentUrls)
    throws NoSuchMethodException, MalformedURLException, ClassNotFoundException
  {
    AgentClassLoader agentClassLoader = new AgentClassLoader(agentUrls, AgentLoader.class.getClassLoader());

    this.bootstrapClass = agentClassLoader.loadClass(propertyNames[18]);

    if (this.manager.isShouldShareClassesWithHostAgent())
    {
      try
      {
        Class<?> sharedClass = agentClassLoader.loadClass(sharedClassName);
        // The parameter type is the runtime class of the shared instance, so the lookup matches
        // the exact type passed in.
        Method shareMethod = sharedClass.getMethod(propertyNames[17], new Class[] { AgentClassLoader.sharedInstance.getClass() });
        shareMethod.setAccessible(true);
        shareMethod.invoke(null, new Object[] { AgentClassLoader.sharedInstance });
      }
      catch (Exception e)
      {
        // A failure to share classes is logged and does not stop the agent from loading.
        logger.error(e.toString(), e);
      }
    }

    return this.bootstrapClass.getMethod(propertyNames[16], new Class[] { String.class, Instrumentation.class });
  }

  private ClassLoader getAgentClassLoader() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    // Calls a public static no-argument method on the entry class and casts its result to
    // ClassLoader.
    return (ClassLoader)this.bootstrapClass.getMethod(propertyNames[20], new Class[0]).invoke(null, new Object[0]);
  }

  public String getNodeName()
  {
    return this.nodeName;
  }

  public String getComponentName()
  {
    return this.componentName;
  }

  public String getApplicationName()
  {
    return this.applicationName;
  }

  public void setClasspathUrls(URL[] classpathUrls)
  {
    this.classpathUrls = classpathUrls;
  }

  public void setBootstrapClassName(String bootstrapClassName)
  {
    this.bootstrapClassName = bootstrapClassName;
  }

  /**
   * The bootstrap class is loaded through a URLClassLoader whose parent is the agent's class
   * loader, so it can see the agent's classes. newInstance needs an accessible no-argument
   * constructor.
   */
  protected void startBootstrapAgent()
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException
  {
    ClassLoader agentClassLoader = getAgentClassLoader();

    if (agentClassLoader != null)
    {
      URLClassLoader bootstrapLoader = new URLClassLoader(this.classpathUrls, agentClassLoader);
      this.agentHandle = ((AgentBootstrap)bootstrapLoader.loadClass(this.bootstrapClassName).newInstance());
      this.agentHandle.start(this.nodeName, getSettings(), this.installDir);

      if (MultiAgentManagerService.controlFlag == 0)
        return;
    }
    // Reached when the agent's class loader is null, so no bootstrap object is started.
    logger.warn(propertyNames[21]);
  }

  /**
   * Stops the bootstrap object if one was started, then runs the shutdown class. Every exception
   * from the shutdown step is logged rather than thrown.
   */
  void stopAgent()
  {
    if (this.agentHandle != null) {
      this.agentHandle.stop();
    }
    try
    {
      ClassLoader agentClassLoader = getAgentClassLoader();
      Class<?> shutdownClass = agentClassLoader.loadClass(shutdownClassName);
      Method method = shutdownClass.getMethod("");
      // The first method is called statically; its result becomes the receiver of the second call.
      Object instance = method.invoke(null, new Object[0]);

      method = shutdownClass.getMethod("");
      method.invoke(instance, new Object[0]);
    } catch (Exception e) {
      logger.error(e.toString(), e);
    }
  }

  /**
   * The first call fixes the values; later changes to the fields do not reach the cached object.
   */
  public AgentId getSettings()
  {
    if (this.settings == null)
      this.settings = new AgentId(this.applicationName, this.componentName, this.nodeName, this.controllerHost, this.controllerPort, this.keyStorePath, this.keyPassword);
    return this.settings;
  }

  /**
   * Single-character input gets an extra XOR with 0xB before fromXorChars runs; other lengths pass
   * through unchanged, and an empty string gives an empty array.
   */
  private static char[] toXorCharArray(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();

    if (arrayOfChar.length == 1)
    {
      arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0xB);
    }
    return arrayOfChar;
  }

  // Decodes a string by XOR-ing each char with a repeating five-value key.
  private static String fromXorChars(char[] paramArrayOfChar)
  {
    char[] arrayOfChar = paramArrayOfChar;
    // Works in place on the passed array; the key index cycles every five chars, so index 7 uses
    // key[2], which is 123.
    for (int i = 0; i < arrayOfChar.length; ++i) {
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ new int[] { 13, 38, 123, 13, 11 }[(i % 5)]);
    }

    // intern returns the canonical instance for equal text.
    return new String(arrayOfChar).intern();
  }
}
