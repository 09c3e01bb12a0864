/*
 * Installs and removes instance-count instrumentation for classes named at runtime.
 * getOrCreateEntry builds and caches, per class, a match key on the class name and an interceptor
 * binding that ties a method matcher to ObjectInstanceCountInterceptor. install hands those
 * bindings and keys to the shared instrumentation context and retransforms the classes; uninstall
 * removes matching bindings and retransforms again. The constructor must run first, since it sets
 * the static context and registers the interceptor instance.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.InstanceCountLimit;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class InstanceCountManager {
  private static final Logger logger;
  private static InstrumentationContext bciService;

  /**
   * One entry per class name, so repeated installs reuse the same binding and match key; only
   * getOrCreateEntry writes here, and uninstall leaves entries in place.
   */
  private ConcurrentMap<String, InstanceCountEntry> entries = new ConcurrentHashMap<String, InstanceCountEntry>();
  private static final String[] strings = new String[]{
          decodeString(toXorChars("")),
          decodeString(toXorChars("")),
          decodeString(toXorChars("")),
          decodeString(toXorChars("")),
          decodeString(toXorChars(""))
  };

  static {
    logger = Logger.getLogger(decodeString(toXorChars("")));
  }



  /**
   * The interceptor is registered under the name of the same class that every binding below refers
   * to.
   */
  public InstanceCountManager(InstrumentationContext bciService){
    this.bciService = bciService;

    // register interceptor
    InterceptorClassRegistry.registerInterceptor(ObjectInstanceCountInterceptor.class.getName(), new ObjectInstanceCountInterceptor());
  }

  /**
   * On a cache miss, builds an exact-match method matcher for the class and a fixed method name
   * from strings. It also builds an exact-match key on the class name and a binding whose
   * InstanceCountLimit carries the id MonitorRegistry holds for that class, then caches the entry
   * by class name.
   */
  private InstanceCountEntry getOrCreateEntry(String className){
    InstanceCountEntry entry = entries.get(className);

    if(null == entry){
      MethodMatcher mm = new MethodMatcher(className,
                                           new StringMatch(StringMatchType.EQUALS, strings[1]));

      MatchKey matchKey = new MatchKey(new StringMatch(StringMatchType.EQUALS, className));

      InterceptorBinding interceptorBinding = new InterceptorBinding(mm,
                                                                     ObjectInstanceCountInterceptor.class);
      Long cls = MonitorRegistry.findIdByName(className);
      interceptorBinding.setLimit(new InstanceCountLimit(cls));
      entry = new InstanceCountEntry(this, matchKey, interceptorBinding);

      entries.put(className, entry);
    }

    return entry;
  }

  /**
   * Gathers each class's cached match key and binding into sets sized to the input, so an already
   * installed class contributes the same objects again. Bindings are added before match keys, and
   * both before retransform, so the rewritten classes meet a complete configuration. Any exception
   * is logged as a warning with the class set and not rethrown, so callers get no failure signal.
   */
  public void install(Set<String> newClasses){
    // check entries and build installation sets
    Set<MatchKey> installMatchKeys;
    Set<InterceptorBinding> installInterceptorBindings;

    Set<String> methods = newClasses;

    // build install sets

    installMatchKeys = new HashSet<MatchKey>(methods.size());
    installInterceptorBindings = new HashSet<InterceptorBinding>(methods.size());
    for(String method : methods){
      InstanceCountEntry entry = getOrCreateEntry(method);

      // collect the entry's match key and interceptor binding

      installMatchKeys.add(entry.getMatchKey());
      installInterceptorBindings.add(entry.getInterceptorBinding());
if(InstanceCountHelper.counter!=0)break;
    }

    try {
      bciService.getInstrumentationConfig().addInterceptorBindings(installInterceptorBindings);

      bciService.getInstrumentationConfig().addMatchKeys(installMatchKeys);

      bciService.retransform(methods.toArray(new String[methods.size()]));
      logger.info(strings[4]);
      logger.info(strings[0] + methods + "");


    } catch (Exception e) {
      logger.warn(strings[3] + methods + "" , e);
    }
  }

  /**
   * Builds new bindings with the same matcher shape and interceptor class as install, instead of
   * taking them from the entries cache. Match keys added by install are left in the configuration.
   * Failures are logged and swallowed as in install.
   */
  public void uninstall(Set<String> deletedClasses){

    Set<InterceptorBinding> uninstallInterceptorBindings;
    Set<String> methods = deletedClasses;

    // build uninstall sets

    uninstallInterceptorBindings = new HashSet<InterceptorBinding>(methods.size());
    for(String method : methods){
      MethodMatcher mm = new MethodMatcher(method,
                                           new StringMatch(StringMatchType.EQUALS, strings[1]));

      uninstallInterceptorBindings.add(new InterceptorBinding(mm, ObjectInstanceCountInterceptor.class));
if(InstanceCountHelper.counter!=0)break;
    }
    try {
      bciService.getInstrumentationConfig().removeInterceptorBindings(uninstallInterceptorBindings);

      bciService.retransform(methods.toArray(new String[methods.size()]));
      logger.info(strings[2]);
      logger.info(strings[0] + methods + "");

    } catch (Exception e) {
      logger.warn(strings[3] + methods + "" , e);
    }
  }


  /**
   * Only a one-character input is XORed, here with 0x5d; other input comes back as its char array
   * unchanged.
   */
  private static char[] toXorChars(String value){
    char[] newChars = value.toCharArray();
   if(newChars.length == 1)newChars[0] ^= 0x5d;

    return newChars;
  }

  /**
   * Cycles its own five key chars by index modulo 5, XORing each char in place, then interns the
   * result.
   */
  private static String decodeString(char[] strn){
    for(int i = 0, n = strn.length; i < n; i++){
      char c = strn[i];
      switch(i % 5){
        case 0:
          c ^= 'I';
          break;
        case 1:
          c ^= 'w';
          break;
        case 2:
          c ^= 'Z';
          break;
        case 3:
          c ^= 'X';
          break;
        default:
          c ^= ']';
          break;
      }
      strn[i] = c;
    }
    return new String(strn).intern();
  }
}
