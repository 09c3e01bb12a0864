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
  protected static final String sharedClassName;
  protected static final String shutdownClassName;
  protected final MultiAgentManagerService manager;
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
  protected Class<?> bootstrapClass;
  protected URL[] classpathUrls;
  protected String bootstrapClassName;
  protected AgentBootstrap agentHandle;
  private AgentId settings;
  private static final String[] propertyKeys;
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
    propertyKeys = new String[] { propertyNames[8], propertyNames[12], propertyNames[10], propertyNames[3], propertyNames[0], propertyNames[9], propertyNames[5], propertyNames[1], propertyNames[15], propertyNames[14], propertyNames[4], propertyNames[6], propertyNames[11] };
  }

  protected AgentLoader(int paramInt, String paramString, MultiAgentManagerService paramMultiAgentManagerService, Properties paramProperties, boolean paramBoolean)
  {
    this.instanceId = paramInt;
    this.installDir = paramString;
    this.manager = paramMultiAgentManagerService;
    applyConfiguration(paramProperties, paramBoolean);
  }

  private void applyConfiguration(Properties paramProperties, boolean paramBoolean)
  {
    String port = null;
    String useSslStr = null;
    String proxyPortStr = null;

    if (paramProperties != null)
    {
      this.controllerHost = paramProperties.getProperty(propertyNames[27]);
      this.applicationName = paramProperties.getProperty(propertyNames[29]);
      this.componentName = paramProperties.getProperty(propertyNames[32]);
      this.nodeName = paramProperties.getProperty(propertyNames[34]);
      useSslStr = paramProperties.getProperty(propertyNames[36]);
      this.keyStorePath = paramProperties.getProperty(propertyNames[35]);
      this.keyPassword = paramProperties.getProperty(propertyNames[25]);
      this.proxyHost = paramProperties.getProperty(propertyNames[24]);
      this.proxyUser = paramProperties.getProperty(propertyNames[30]);
      this.proxyPassword = paramProperties.getProperty(propertyNames[28]);
      this.tempDirectory = paramProperties.getProperty(propertyNames[26]);
      proxyPortStr = paramProperties.getProperty(propertyNames[33]);
      port = paramProperties.getProperty(propertyNames[31]);
    }

    if (port != null)
      this.controllerPort = StringUtils.getInt(port, 8090);
    if (useSslStr != null)
      this.useSsl = StringUtils.getBoolean(useSslStr, false);
    if (proxyPortStr != null) {
      this.proxyPort = StringUtils.getInt(proxyPortStr, 0);
    }

    // Fill anything still missing from the host agent's configuration
    if (paramBoolean)
    {
      IConfigurationChannel localIConfigurationChannel = JavaAgent.getInstance().getKernel().getConfigManager().getIConfigChannel();
      if (this.controllerHost == null)
        this.controllerHost = localIConfigurationChannel.getControllerHost();
      if (this.applicationName == null)
        this.applicationName = localIConfigurationChannel.getApplicationName();
      if (this.componentName == null)
        this.componentName = localIConfigurationChannel.getComponentName();
      if (this.nodeName == null) {
        this.nodeName = localIConfigurationChannel.getComponentNodeName();

        this.nodeName += "" + Integer.toString(this.instanceId);
      }
      if (port == null)
        this.controllerPort = localIConfigurationChannel.getControllerPort();
      if (this.tempDirectory == null)
        this.tempDirectory = createTempDirectory();
    }
  }

  protected void applySystemProperties()
  {
    System.setProperty(propertyNames[8], this.componentName);
    System.setProperty(propertyNames[12], this.nodeName);
    System.setProperty(propertyNames[10], this.applicationName);
    System.setProperty(propertyNames[3], this.controllerHost);
    System.setProperty(propertyNames[0], Integer.toString(this.controllerPort));
    System.setProperty(propertyNames[9], this.installDir);
    System.setProperty(propertyNames[5], Boolean.toString(this.useSsl));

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
    System.setProperty(propertyNames[11], propertyNames[2] + Integer.toString(this.instanceId));
  }

  protected static Properties snapshotSystemProperties()
  {
    int i = MultiAgentManagerService.controlFlag;
    Properties localProperties = new Properties();
    String[] arrayOfString = propertyKeys; int j = arrayOfString.length; for (int k = 0; k < j; ++k) { String str1 = arrayOfString[k];

      String str2 = System.getProperty(str1);
      if (str2 != null)
      {
        localProperties.setProperty(str1, str2);
        if (i != 0) {
          localProperties.setProperty(str1, unsetMarker);
        }
      }
      else
      {
        localProperties.setProperty(str1, unsetMarker);
      }

      if (i != 0)
        break; } 
    return localProperties;
  }

  protected static void restoreSystemProperties(Properties paramProperties)
  {
    int i = MultiAgentManagerService.controlFlag;
    Iterator localIterator = paramProperties.entrySet().iterator();
    while (localIterator.hasNext())
    {
      Map.Entry localEntry = (Map.Entry)localIterator.next();
      String str1 = (String)localEntry.getKey();
      String str2 = (String)localEntry.getValue();

      if (str2 != unsetMarker)
      {
        System.setProperty(str1, str2);
        if (i != 0)
          System.getProperties().remove(str1);
      }
      else
      {
        System.getProperties().remove(str1);
      }

      if (i != 0)
        break;
    }
  }

  private String createTempDirectory()
  {
    String str = System.getProperty(propertyNames[23]);
    StringBuilder localStringBuilder = new StringBuilder(str);
    localStringBuilder.append(File.separator)
      .append(propertyNames[22])
      .append(File.separator)
      .append(this.nodeName);
    new File(localStringBuilder.toString()).mkdirs();
    return localStringBuilder.toString();
  }

  protected void copyInstallDirectory(String paramString1, String paramString2)
    throws IOException
  {
    File localFile = new File(new File(new File(this.installDir), propertyNames[19]), this.nodeName);
    localFile.mkdirs();

    File sourceDir = new File(new File(new File(paramString1), propertyNames[19]), paramString2);

    if (sourceDir.isDirectory())
      FileUtils.copyDirectory(sourceDir, localFile, null);
  }

  public void installAgent(Instrumentation paramInstrumentation, URL[] paramArrayOfURL, String paramString1, String paramString2)
    throws Exception
  {
    Properties localProperties = snapshotSystemProperties();
    try
    {
      applySystemProperties();

      copyInstallDirectory(paramString1, paramString2);

      Method localMethod = loadAgentEntryPoint(paramArrayOfURL);
      localMethod.invoke(null, new Object[] { "", paramInstrumentation });

      if ((this.classpathUrls != null) && (this.bootstrapClassName != null))
        startBootstrapAgent();
    }
    finally
    {
      restoreSystemProperties(localProperties);
    }
  }

  private Method loadAgentEntryPoint(URL[] paramArrayOfURL)
    throws NoSuchMethodException, MalformedURLException, ClassNotFoundException
  {
    AgentClassLoader localAgentClassLoader = new AgentClassLoader(paramArrayOfURL, AgentLoader.class.getClassLoader());

    this.bootstrapClass = localAgentClassLoader.loadClass(propertyNames[18]);

    if (this.manager.isShouldShareClassesWithHostAgent())
    {
      try
      {
        Class<?> localClass = localAgentClassLoader.loadClass(sharedClassName);
        Method localMethod = localClass.getMethod(propertyNames[17], new Class[] { AgentClassLoader.sharedInstance.getClass() });
        localMethod.setAccessible(true);
        localMethod.invoke(null, new Object[] { AgentClassLoader.sharedInstance });
      }
      catch (Exception localException)
      {
        logger.error(localException.toString(), localException);
      }
    }

    return this.bootstrapClass.getMethod(propertyNames[16], new Class[] { String.class, Instrumentation.class });
  }

  private ClassLoader getAgentClassLoader() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    Method localMethod = this.bootstrapClass.getMethod(propertyNames[20], new Class[0]);
    return (ClassLoader)localMethod.invoke(null, new Object[0]);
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

  public void setClasspathUrls(URL[] paramArrayOfURL)
  {
    this.classpathUrls = paramArrayOfURL;
  }

  public void setBootstrapClassName(String paramString)
  {
    this.bootstrapClassName = paramString;
  }

  protected void startBootstrapAgent()
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException
  {
    ClassLoader localClassLoader = getAgentClassLoader();

    if (localClassLoader != null)
    {
      URLClassLoader localURLClassLoader = new URLClassLoader(this.classpathUrls, localClassLoader);
      this.agentHandle = ((AgentBootstrap)localURLClassLoader.loadClass(this.bootstrapClassName).newInstance());
      this.agentHandle.start(this.nodeName, getSettings(), this.installDir);

      if (MultiAgentManagerService.controlFlag == 0)
        return;
    }
    logger.warn(propertyNames[21]);
  }

  void stopAgent()
  {
    if (this.agentHandle != null) {
      this.agentHandle.stop();
    }
    try
    {
      ClassLoader localClassLoader = getAgentClassLoader();
      Class<?> localClass = localClassLoader.loadClass(shutdownClassName);
      Method localMethod = localClass.getMethod("");
      Object localObject = localMethod.invoke(null, new Object[0]);

      localMethod = localClass.getMethod("");
      localMethod.invoke(localObject, new Object[0]);
    } catch (Exception localException) {
      logger.error(localException.toString(), localException);
    }
  }

  public AgentId getSettings()
  {
    if (this.settings == null)
      this.settings = new AgentId(this.applicationName, this.componentName, this.nodeName, this.controllerHost, this.controllerPort, this.keyStorePath, this.keyPassword);
    return this.settings;
  }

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
    for (int i = 0; i < arrayOfChar.length; ++i) {
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ new int[] { 13, 38, 123, 13, 11 }[(i % 5)]);
    }

    return new String(arrayOfChar).intern();
  }
}
