/*
 * Registers dynamic MBeans with the JMX servers in the JVM, choosing the server whose default
 * domain matches the object name's domain and otherwise the first known server. Each successful
 * registration is stored under the name the server returned, together with that server, a JDK
 * proxy bound to the server and name, and the caller's context. Later lookups and unregistration
 * go through this map. The server list and the domain list are discovered on first use and then
 * cached.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.MBeanContext;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

class MBeanRegistry
{
  private static Logger logger;
  private volatile MBeanServer[] servers;
  private volatile String[] domains;
  /**
   * The static STRINGS array is filled during class initialization, before any instance exists, so
   * its entries are ready here although it is declared below.
   */
  private final ConcurrentHashMap<ObjectName, MBeanRegistration> registrations = new ConcurrentStringMap<>(500, STRINGS[10], STRINGS[9]);
  
  private static final String[] STRINGS = {
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars(""))
  };
  
  static {
    logger = Logger.getLogger(decode(toChars("")));
  }
  
  public ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName name, MBeanContext context) {
    ObjectName registeredName = null;
    String domain = name.getDomain();
    
    MBeanServer server = findServerByDomain(domain);
    
    if (logger.isDebugEnabled()) {
      logger.debug(STRINGS[2] + domain + " " + server);
      logger.debug(STRINGS[7] + (this.servers != null ? Integer.valueOf(this.servers.length) : STRINGS[3]));
    }
    // This is the fallback when no default domain matches: with servers {A, B} and no match, A
    // receives the MBean.
    if ((server == null) && (this.servers != null) && (this.servers.length > 0)) {
      server = this.servers[0];
    }
    if (server == null) logger.warn(STRINGS[4] + name + "");
    if (server != null) {
      // registeredName is set as soon as the server accepts the MBean, so if createProxy or
      // setObjectName then throws, the error is logged but the name is still returned. A failure
      // in setObjectName also leaves the map entry in place.
      try {
        ObjectInstance instance = server.registerMBean(mbean, name);
        registeredName = instance.getObjectName();
        logger.info(STRINGS[6] + registeredName.toString() + STRINGS[1]);
        IDynamicMBeanBase proxy = createProxy(server, registeredName);
        // The key is the name the server returned, and that is the name findServerByName and
        // unregisterMBean2 must be given.
        this.registrations.put(registeredName, new MBeanRegistration(registeredName, server, proxy, context));
        proxy.setObjectName(registeredName);
      } catch (Exception e) {
        logger.error(STRINGS[8] + e.toString() + STRINGS[5] + name.toString(), e);
      }
    }
    return registeredName;
  }
  
  MBeanServer findServerByName(ObjectName name) {
    MBeanRegistration registration = this.registrations.get(name);
    if (registration != null)
      return MBeanRegistration.serverOf(registration);
    return null;
  } 
  MBeanServer findServerByDomain(String domain) {
    MBeanServer result = null;
    getServers();
    if (this.servers != null) {
      for (MBeanServer server : this.servers) {
        // domain must be non-null because equals is called on it, and servers whose default domain
        // is null never match.
        if (domain.equals(server.getDefaultDomain())) {
          return server;
        }
      }
    }
    return result;
  }
  
  MBeanServer[] getServers() {
    if (this.servers == null) {
      // A null agent id asks for every server created through MBeanServerFactory, and the platform
      // server is used when there are none, so after the first call the cache holds at least one
      // server. Concurrent first calls may each build an array, and the last assignment wins.
      List list = MBeanServerFactory.findMBeanServer(null);
      if ((list == null) || (list.isEmpty()))
        list = Collections.singletonList(ManagementFactory.getPlatformMBeanServer());
      if ((list != null) && (list.size() > 0))
        this.servers = ((MBeanServer[])list.toArray(new MBeanServer[list.size()]));
    }
    return this.servers;
  }
  
  private IDynamicMBeanBase createProxy(MBeanServer server, ObjectName name)
  {
    return (IDynamicMBeanBase)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IDynamicMBeanBase.class }, new ProxyInvocationHandler(server, name));
  }
  

  public void unregisterMBean2(ObjectName name)
  {
    MBeanRegistration registration = this.registrations.get(name);
    if (registration != null) {
      try {
        registration.getServer().unregisterMBean(name);
      } catch (Exception e) {
        logger.error(STRINGS[0] + name.toString(), e);
      }
      // The entry is removed even when the server refuses to unregister the MBean, and names that
      // were never registered are ignored.
      this.registrations.remove(name);
    }
  }
  

  public String[] getDomains()
  {
    // When AgentKernel.breakFlag is nonzero on entry, the loop stops after the first server.
    int flag = AgentKernel.breakFlag;
    if (this.domains == null)
    {
      Set<String> domainSet = new HashSet<>();
      getServers();
      if (this.servers != null)
      {
        for (MBeanServer server : this.servers)
        {
          String domain = server.getDefaultDomain();
          if (domain != null) {
            domainSet.add(domain);
          }
          if (flag != 0) {
            break;
          }
        }
        // The set drops duplicates when several servers share a default domain, and the array is
        // cached for all later calls.
        this.domains = domainSet.toArray(new String[domainSet.size()]);
      }
    }
    
    return this.domains;
  }
  
  String getRegisteredNames() {
    int flag = AgentKernel.breakFlag;
    StringBuilder builder = new StringBuilder();
    // Names are appended in the map's iteration order, with the separator placed only between
    // entries.
    for (MBeanRegistration registration : this.registrations.values()) {
      if (builder.length() > 0) {
        builder.append("");
      }
      builder.append(registration.getObjectName().toString());
      if (flag != 0) {
        break;
      }
    }
    return builder.toString();
  }
  
  static Logger getLogger() {
    return logger;
  }
  
  // Unmasks the first character of a single-character constant before decoding.
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x79;
    }
    return chars;
  }
  
  // Decodes an XOR-masked string constant.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The XOR key repeats every five characters and is picked by the position modulo 5.
      switch (i % 5) {
        case 0:
          key = 9;
          break;
        case 1:
          key = 9;
          break;
        case 2:
          key = 90;
          break;
        case 3:
          key = 111;
          break;
        default:
          key = 121;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
