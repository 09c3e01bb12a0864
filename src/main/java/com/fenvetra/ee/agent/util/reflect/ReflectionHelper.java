/*
 * Resolves classes, fields, methods and annotations by name at runtime, and caches each lookup in
 * static maps keyed by Class or by the path string so that repeated requests skip reflection. Type
 * tests walk superclass and interface names held in cached String arrays. Field reads go through
 * resolveFieldValue and method calls through invokeMethodCached; each stores either the member it
 * found or a MISSING_FIELD or MISSING_METHOD marker per class and name. Dotted paths are split by
 * splitPath, argument lists by parseParameters, and resolveChainReporting walks the parts,
 * disabling a ReflectSettings on failure. Many loops exit early when the inherited
 * ReflectUtil.controlFlag is nonzero, and describeClassTo can change that flag, so the behaviour
 * described below assumes it is zero.
 */
package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AgentInternalError;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.Option;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.ReferenceType;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.logging.NamedLogger;
import com.fenvetra.ee.util.reflect.MethodCacheKey;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ReflectionHelper extends ReflectUtil
{
  /**
   * Caps how many widened argument-type lists addSuperclassCombinations collects before
   * findMethodInCombinations tries them one by one.
   */
  private static final int MAX_COMBINATIONS = 10;
  private static final String[] EMPTY_STRINGS;
  /**
   * Per class, maps a MethodCacheKey (method name plus argument type names) to the resolved Method
   * or to MISSING_METHOD. invokeMethodCached fills it and getCachedMethod reads it.
   */
  private static ConcurrentMap<Class, Cache<MethodCacheKey, Method>> methodCache;
  /**
   * Per target class, maps a member path string to the Field or Method that resolveMemberValue
   * found, or to NULL_SENTINEL when nothing was found, so a failed lookup is not repeated.
   */
  private static Cache<Class, Cache<String, Object>> resultCache;
  /**
   * Keyed by the whole member path string including its parenthesised argument list.
   * parseParameters fills this map and parameterValueCache together, and their arrays line up
   * index by index.
   */
  private static Map<String, Class[]> parameterTypeCache;
  private static Map<String, Object[]> parameterValueCache;
  /**
   * Maps a dotted path string to the parts splitPath produced. clearCaches does not empty it, so
   * it keeps one entry for each distinct path ever resolved.
   */
  private static Map<String, String[]> pathCache;
  /**
   * Per class, maps a field name to the resolved Field or to MISSING_FIELD. resolveFieldValue and
   * getPublicFieldValueOf share it, so whichever of them first resolves a name decides what the
   * other sees for that class and name.
   */
  private static ConcurrentMap<Class, ConcurrentMap<String, Field>> fieldCache;
  /**
   * Flattened, de-duplicated supertype names per class, filled by getSupertypeNames and not
   * emptied by clearCaches.
   */
  private static Cache<Class, String[]> supertypeNameCache;
  /**
   * Names of the interfaces each class implements directly, filled by getDirectInterfaceNames.
   */
  private static Cache<Class, String[]> interfaceNameCache;
  private static Cache<Class, String[]> nameCache;
  /**
   * Starts as a NamedLogger from the static initializer, and initLogger replaces it. Volatile, so
   * other threads see the replacement without extra locking.
   */
  private static volatile AgentLogger logger;
  /**
   * Marker values stored in methodCache and fieldCache for a lookup that failed. Callers compare
   * against them by identity.
   */
  private static Method MISSING_METHOD;
  private static Field MISSING_FIELD;
  /**
   * Shared exception instances that are thrown again on each cached miss, so a repeated failed
   * lookup does not build a new exception or stack trace.
   */
  private static ReflectionException2 missingFieldException;
  private static ReflectionException2 missingMethodException;
  /**
   * Declared annotations per Method, used by getMethodAnnotationValue.
   */
  private static Cache<Method, Annotation[]> methodAnnotationCache;
  /**
   * Declared member methods per annotation type, so reading annotation values does not call
   * getDeclaredMethods repeatedly.
   */
  private static Cache<Class<? extends Annotation>, Method[]> annotationMethodCache;
  /**
   * getDeclaredFields results per class for getUsableFields. The Field objects in it are shared
   * across calls, including the accessible flag set on them.
   */
  private static Map<Class, Field[]> declaredFieldCache;
  /**
   * Simple names per class. getSimpleName clears the whole map once its approximate size reaches
   * SIMPLE_NAME_CACHE_LIMIT, instead of evicting single entries.
   */
  private static final Cache<Class<?>, String> simpleNameCache;
  private static final int SIMPLE_NAME_CACHE_LIMIT = 1000;
  /**
   * Per class, the getAnnotations result held as one WeakReference per annotation. dereferenceAll
   * drops referents that have been collected.
   */
  private static final Cache<Class<?>, List<WeakReference<Annotation>>> allAnnotationCache;
  /**
   * Same layout as allAnnotationCache, but holding getDeclaredAnnotations results.
   */
  private static final Cache<Class<?>, List<WeakReference<Annotation>>> declaredAnnotationCache;
  private int counter;
  /**
   * Stored in resultCache in place of null, so that a cached miss can be told apart from an absent
   * entry. resolveMemberValue turns it back into null before returning.
   */
  private static final Object NULL_SENTINEL;
  private static final char NAME_SEPARATOR = '.';
  private static String placeholderKey;
  public static int interceptCount;
  /**
   * Message fragments and names that the methods below pick by index. Each entry passes through
   * toXorCharArray and then fromXorChars while the class initialises. This initializer appears
   * before the static block, and static initializers run in source order, so the static block can
   * already read entries such as the logger name at index 122.
   */
  private static final String[] encodedStrings = {
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
    fromXorChars(toXorCharArray("")),
  };

  private static void noop() { }

  // Switches to a log4j-backed logger.
  public static void initLogger() {
    // Uses the same logger name, encodedStrings[122], as the NamedLogger created in the static
    // initializer, so both loggers report under one name.
    logger = new LoggerAdapter(Logger.getLogger(ReflectionHelper.encodedStrings[122]));
  }

  /**
   * Drops the method, field, result, parameter and annotation caches so later lookups reflect
   * afresh. The supertype, interface, simple-name, path, declared-field and method-annotation
   * caches keep their entries.
   */
  public static void clearCaches() {
    methodCache.clear();
    fieldCache.clear();
    resultCache.clear();
    parameterTypeCache.clear();
    parameterValueCache.clear();
    allAnnotationCache.clear();
    declaredAnnotationCache.clear();
  }

  /**
   * Throws NullPointerException for a null target, unlike getClassName(Object), which returns
   * null.
   */
  public static String getObjectClassName(final Object target) {
    return getClassName(target.getClass());
  }

  /**
   * Returns Class.getSimpleName through a cache. When getSimpleName throws InternalError, it falls
   * back to deriving the name from the binary name.
   */
  public static String getSimpleName(final Class<?> type) {
    String name = ReflectionHelper.simpleNameCache.get(type);
    if (name != null) {
      return name;
    }
    // Array names are built from the component type's simple name plus the suffix in
    // encodedStrings[121], recursing once per dimension. The array name itself is not cached; only
    // the innermost component's name is.
    if (type.isArray()) {
      return getSimpleName(type.getComponentType()) + ReflectionHelper.encodedStrings[121];
    }
    try {
      name = type.getSimpleName();
      // Once the approximate size reaches 1000, the entire cache is emptied before the new entry
      // goes in, which keeps the size near the limit without per-entry eviction.
      if (ReflectionHelper.simpleNameCache.approximateSize() >= SIMPLE_NAME_CACHE_LIMIT) {
        ReflectionHelper.simpleNameCache.clear();
      }
      ReflectionHelper.simpleNameCache.putIfAbsent(type, name);
      return name;
    }
    catch (InternalError e) {
      if (ReflectionHelper.logger.isDebugEnabled()) {
        final StringBuilder b = new StringBuilder();
        b.append(ReflectionHelper.encodedStrings[119] + type.getName() + "");
        b.append(ReflectionHelper.encodedStrings[120]);
        ReflectionHelper.logger.debug(b.toString(), e);
      }
      // Fallback path: the enclosing class's name is cut off the binary name, so Outer$Inner gives
      // $Inner, which stripEnclosingPrefix turns into Inner. A class with no enclosing class
      // returns its full binary name.
      final Class<?> enclosingClass = type.getEnclosingClass();
      if (enclosingClass == null) {
        return type.getName();
      }
      return stripEnclosingPrefix(type.getName().substring(enclosingClass.getName().length()));
    }
  }

  /**
   * For a name starting with '$', skips that sign and any digits right after it, so "$1Local"
   * becomes "Local" and "$2" becomes an empty string. Any other name is handled at the lastIndexOf
   * step below.
   */
  protected static String stripEnclosingPrefix(final String name) {
    final int length = name.length();
    if (length >= 1 && name.charAt(0) == '$') {
      int i = 1;
      while (i < length && Character.isDigit(name.charAt(i))) {
        ++i;
        if (ReflectUtil.controlFlag != 0) {
          break;
        }
      }
      return name.substring(i);
    }
    // 36 is '$'. The name is cut after the last one, so "A$B" gives "B", and a name without '$' is
    // returned unchanged.
    final int lastIndex = name.lastIndexOf(36);
    if (lastIndex == -1) {
      return name;
    }
    return name.substring(lastIndex + 1);
  }

  public static String getClassName(final Class<?> clazz) {
    return clazz.getName();
  }

  public static String getClassName(final Object target) {
    return target == null ? null : target.getClass().getName();
  }

  /**
   * Chains protection domain, code source and location without null checks, so a class whose
   * protection domain has no code source makes this throw NullPointerException. dumpClassToStdout
   * and describeClassTo check for that case first.
   */
  public static String getCodeLocation(final Class clazz) {
    return clazz.getProtectionDomain().getCodeSource().getLocation().toString();
  }

  /**
   * True when the class itself, any interface in its flattened supertype list, or any superclass
   * has the given binary name. The three checks run in that order and stop at the first hit.
   */
  public static boolean hasTypeNamed(final Class type, final String className) {
    return type.getName().equals(className) || hasSupertypeNamed(type, className) || inheritsFromNamed(type, className);
  }

  /**
   * Checks only the interfaces the class declares directly, not those of its superclasses or
   * superinterfaces. inheritsInterfaceNamed adds the superclass walk.
   */
  public static boolean implementsInterfaceNamed(final Class clazz, final String interfaceName) {
    final String[] interfaceNames = getDirectInterfaceNames(clazz);
    for (int i = 0; i < interfaceNames.length; ++i) {
      if (interfaceName.equals(interfaceNames[i])) {
        return true;
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return false;
  }

  /**
   * Walks the class and then each superclass, testing each one's directly declared interfaces.
   * Interfaces that those interfaces extend are not examined.
   */
  public static boolean inheritsInterfaceNamed(final Class type, final String interfaceName) {
    for (Class previous = type; previous != null; previous = previous.getSuperclass()) {
      final String[] interfaceNames = getDirectInterfaceNames(previous);
      for (int i = 0; i < interfaceNames.length; ++i) {
        if (interfaceName.equals(interfaceNames[i])) {
          return true;
        }
        if (ReflectUtil.controlFlag != 0) {
          break;
        }
      }
      if (ReflectUtil.controlFlag != 0) {
        return false;
      }
    }
    return false;
  }

  /**
   * Same walk as inheritsInterfaceNamed, but tests each name with the StringMatch instead of
   * equality.
   */
  public static boolean inheritsInterfaceMatching(final Class type, final StringMatch matcher) {
    for (Class previous = type; previous != null; previous = previous.getSuperclass()) {
      final String[] interfaceNames = getDirectInterfaceNames(previous);
      for (int i = 0; i < interfaceNames.length; ++i) {
        if (matcher.matchString(interfaceNames[i])) {
          return true;
        }
        if (ReflectUtil.controlFlag != 0) {
          break;
        }
      }
      if (ReflectUtil.controlFlag != 0) {
        return false;
      }
    }
    return false;
  }

  /**
   * Caches the names from getInterfaces() per class. The cached array is returned to callers as
   * is, so modifying it would change the cache. Two threads missing at once both compute the same
   * names, and the later put just replaces an equal array.
   */
  private static String[] getDirectInterfaceNames(final Class type) {
    String[] names = ReflectionHelper.interfaceNameCache.get(type);
    if (names == null) {
      final Class[] interfaces = type.getInterfaces();
      names = new String[interfaces.length];
      for (int i = 0; i < interfaces.length; ++i) {
        names[i] = interfaces[i].getName();
        if (ReflectUtil.controlFlag != 0) {
          break;
        }
      }
      ReflectionHelper.interfaceNameCache.put(type, names);
      return names;
    }
    return names;
  }

  /**
   * Direct interfaces of the class only, tested with the matcher.
   */
  public static boolean implementsInterfaceMatching(final Class clazz, final StringMatch matcher) {
    final String[] interfaceNames = getDirectInterfaceNames(clazz);
    for (int i = 0; i < interfaceNames.length; ++i) {
      if (matcher.matchString(interfaceNames[i])) {
        return true;
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return false;
  }

  /**
   * Scans the list from getSupertypeNames. For a class, that list holds interface names only, so
   * superclass names are not matched here.
   */
  public static boolean hasSupertypeNamed(final Class type, final String supertypeName) {
    final String[] supertypeNames = getSupertypeNames(type);
    for (int i = 0; i < supertypeNames.length; ++i) {
      if (supertypeNames[i].equals(supertypeName)) {
        return true;
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return false;
  }

  /**
   * Builds and caches an insertion-ordered, de-duplicated list of names. For an interface it holds
   * its superinterfaces, depth first. For a class it holds each superclass's interfaces and their
   * superinterfaces, walking up the chain.
   */
  public static String[] getSupertypeNames(final Class clazz) {
    String[] names = ReflectionHelper.supertypeNameCache.get(clazz);
    if (names == null) {
      final LinkedHashSet<String> uniqueNames = new LinkedHashSet<String>();
      if (clazz.isInterface()) {
        collectInterfaceNames(clazz, uniqueNames);
        if (ReflectUtil.controlFlag != 0) {
          collectSupertypeNames(clazz, uniqueNames);
        }
      }
      else {
        collectSupertypeNames(clazz, uniqueNames);
      }
      names = uniqueNames.toArray(new String[uniqueNames.size()]);
      ReflectionHelper.supertypeNameCache.put(clazz, names);
    }
    return names;
  }

  /**
   * Stops once the current class has no superclass, so the topmost class in the chain (Object for
   * an ordinary class) contributes no interfaces. The superclass names themselves are never added.
   */
  private static void collectSupertypeNames(final Class type, final LinkedHashSet<String> names) {
    Class clazz = type;
    while (clazz.getSuperclass() != null) {
      final Class[] interfaces = clazz.getInterfaces();
      for (int i = 0; i < interfaces.length; ++i) {
        names.add(interfaces[i].getName());
        collectInterfaceNames(interfaces[i], names);
        if (ReflectUtil.controlFlag != 0) {
          break;
        }
      }
      clazz = clazz.getSuperclass();
      if (ReflectUtil.controlFlag != 0) {
        return;
      }
    }
  }

  /**
   * Recursive depth-first walk of superinterfaces. The LinkedHashSet keeps the first position of a
   * repeated name, but a shared ancestor is still revisited once per path that reaches it.
   */
  private static void collectInterfaceNames(final Class clazz, final LinkedHashSet<String> names) {
    final Class[] interfaces = clazz.getInterfaces();
    for (int i = 0; i < interfaces.length; ++i) {
      final Class interfaceClass = interfaces[i];
      names.add(interfaceClass.getName());
      collectInterfaceNames(interfaceClass, names);
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
  }

  /**
   * Matcher version of hasSupertypeNamed over the same flattened interface-name list.
   */
  public static boolean hasSupertypeMatching(final Class type, final StringMatch matcher) {
    final String[] supertypeNames = getSupertypeNames(type);
    for (int i = 0; i < supertypeNames.length; ++i) {
      if (matcher.matchString(supertypeNames[i])) {
        return true;
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return false;
  }

  /**
   * Uses Class.isAssignableFrom, so it is true for the same class, its superclasses and its
   * interfaces, and it goes by class-loader identity rather than by name.
   */
  public static boolean isSubtypeOf(final Class type, final Class supertype) {
    return supertype.isAssignableFrom(type);
  }

  /**
   * Name-based counterpart: a type with the same binary name loaded by another class loader also
   * counts.
   */
  public static boolean isSubtypeOf(final Class type, final String className) {
    return hasTypeNamed(type, className);
  }

  /**
   * Checks only the immediate superclass. For an interface or Object, getSuperclass() returns null
   * and this throws NullPointerException.
   */
  public static boolean hasSuperclassNamed(final Class clazz, final String superName) {
    return clazz.getSuperclass().getName().equals(superName);
  }

  /**
   * Immediate superclass only, with the same null behaviour as hasSuperclassNamed.
   */
  public static boolean superclassMatches(final Class clazz, final StringMatch matcher) {
    return matcher.matchString(clazz.getSuperclass().getName());
  }

  /**
   * Tests every superclass name up the chain with the matcher, stopping once a class has no
   * superclass. The starting class's own name is not tested.
   */
  public static boolean hasAncestorMatching(final Class clazz, final StringMatch matcher) {
    for (Class current = clazz; current != null; current = current.getSuperclass()) {
      if (current.getSuperclass() == null) {
        break;
      }
      if (matcher.matchString(current.getSuperclass().getName())) {
        return true;
      }
      if (ReflectUtil.controlFlag != 0) {
        return false;
      }
    }
    return false;
  }

  /**
   * Recursive walk comparing each superclass name with superName. It returns false on reaching the
   * class named by encodedStrings[16] or a class without a superclass, and the starting class's
   * own name is not compared.
   */
  public static boolean inheritsFromNamed(final Class clazz, final String superName) {
    if (clazz.getName().equals(ReflectionHelper.encodedStrings[16])) {
      return false;
    }
    if (clazz.getSuperclass() == null) {
      return false;
    }
    if (clazz.getSuperclass().getName().equals(superName)) {
      return true;
    }
    return inheritsFromNamed(clazz.getSuperclass(), superName);
  }

  /**
   * Same recursion as inheritsFromNamed, testing each superclass name with the matcher.
   */
  public static boolean inheritsFromMatching(final Class clazz, final StringMatch matcher) {
    if (clazz.getName().equals(ReflectionHelper.encodedStrings[16])) {
      return false;
    }
    final Class superclass;
    if ((superclass = clazz.getSuperclass()) == null) {
      return false;
    }
    if (matcher.matchString(superclass.getName())) {
      return true;
    }
    return inheritsFromMatching(clazz.getSuperclass(), matcher);
  }

  /**
   * Same test as isSubtypeOf(Class, Class).
   */
  public static boolean isSubtypeOfClass(final Class type, final Class supertype) {
    return supertype.isAssignableFrom(type);
  }

  /**
   * Looks only at annotations declared directly on the class, through the cached
   * declared-annotation list, so annotations that reach it from superclasses are not seen.
   */
  public static boolean hasAnnotationNamed(final Class clazz, final String annotationName) {
    for (final Annotation annotation : getDeclaredAnnotations(clazz)) {
      if (annotation.annotationType().getName().equals(annotationName)) {
        return true;
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return false;
  }

  /**
   * Walks the class and each superclass, checking each one's declared annotations, so a match on
   * any ancestor counts whether or not the annotation type is marked inherited.
   */
  public static boolean hasInheritedAnnotationNamed(final Class clazz, final String annotationName) {
    Class previous = clazz;
    while (previous != null) {
      for (final Annotation annotation : getDeclaredAnnotations(previous)) {
        if (annotation.annotationType().getName().equals(annotationName)) {
          return true;
        }
        if (ReflectUtil.controlFlag != 0) {
          break;
        }
      }
      previous = previous.getSuperclass();
      if (ReflectUtil.controlFlag != 0) {
        return false;
      }
    }
    return false;
  }

  /**
   * Walks the class and its superclasses, reading each one's declared annotations, and returns
   * true when a value read from a qualifying annotation matches. Any exception raised on the way
   * is logged and turns the answer into false.
   */
  public static boolean hasAnnotationValueMatching(final Class type, final StringMatch matcher) {
    Class previous = type;

    try {
      while (previous != null) {
        final Annotation[] annotations = getAnnotationArray(previous);

        for (int i = 0; i < annotations.length; i++) {
          Class<? extends Annotation> annotationType = annotations[i].annotationType();
          Class retAnnoclass = Class.forName(encodedStrings[23], true, type.getClassLoader());

          // For annotations whose type name equals encodedStrings[23], the member named by
          // encodedStrings[26] is read as a Class array, and each class name in it is tested. A
          // null array is skipped.
          if (annotationType.getName().equals(encodedStrings[23])) {
            final Class[] values = (Class[]) invokeNoArg(annotations[i], encodedStrings[26]);
            if (values != null) {
              for (Class valueClass : values) {
                if (matcher.matchString(valueClass.getName())) {
                  return true;
                }
                if (ReflectUtil.controlFlag != 0) {
                  break;
                }
              }
            }
          }

          if ((annotationType.getName().equals(encodedStrings[24])) &&
              (matcher.matchString((String) invokeNoArg(retAnnoclass, encodedStrings[26])))) {
            return true;
          }

          if (ReflectUtil.controlFlag != 0) {
            break;
          }
        }

        previous = previous.getSuperclass();
        if (ReflectUtil.controlFlag != 0) {
          return false;
        }
      }
      return false;
    } catch (Exception e) {
      logger.error(encodedStrings[25], e);
      return false;
    }
  }

  private static List<Annotation> getDeclaredAnnotations(final Class clazz) {
    return getCachedDeclaredAnnotations(clazz);
  }

  /**
   * Declared annotations of the class itself only, each type name tested with the matcher.
   */
  public static boolean hasDeclaredAnnotationMatching(final Class clazz, final StringMatch matcher) {
    for (final Annotation annotation : getDeclaredAnnotations(clazz)) {
      if (matcher.matchString(annotation.annotationType().getName())) {
        return true;
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return false;
  }

  /**
   * Compares annotation types by name rather than by identity, so an annotation class loaded by
   * another class loader still matches. Recursion ends at null or at Object.
   */
  public static boolean hasInheritedAnnotationType(final Class clazz, final Class annotationType) {
    if (null == clazz) {
      return false;
    }
    if (isObjectClass(clazz)) {
      return false;
    }
    // getAllAnnotations already includes inherited annotations, so a match found on a subclass may
    // come from an ancestor before the recursion reaches that ancestor.
    for (final Annotation annotation : getAllAnnotations(clazz)) {
      if (annotation.annotationType().getName().equals(annotationType.getName())) {
        return true;
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return hasInheritedAnnotationType(clazz.getSuperclass(), annotationType);
  }

  private static boolean isObjectClass(final Class clazz) {
    return clazz == Object.class;
  }

  /**
   * Wraps the name in an EQUALS StringMatch and reuses the matcher search.
   */
  public static boolean hasAnnotationOfName(final Class clazz, final String annotationName) {
    return hasAnnotationMatching(clazz, new StringMatch(StringMatchType.EQUALS, annotationName));
  }

  /**
   * Checks all annotations of the class, inherited ones included, then recurses into the
   * superclass until it reaches Object.
   */
  public static boolean hasAnnotationMatching(final Class clazz, final StringMatch matcher) {
    if (isObjectClass(clazz)) {
      return false;
    }
    for (final Annotation annotation : getAllAnnotations(clazz)) {
      if (matcher.matchString(annotation.annotationType().getName())) {
        return true;
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return hasAnnotationMatching(clazz.getSuperclass(), matcher);
  }

  private static List<Annotation> getAllAnnotations(final Class clazz) {
    return getCachedAnnotations(clazz, ReflectionUtility.AnnotationType.ALL_ANNOTATIONS, ReflectionHelper.allAnnotationCache);
  }

  private static List<Annotation> getCachedDeclaredAnnotations(final Class clazz) {
    return getCachedAnnotations(clazz, ReflectionUtility.AnnotationType.DECLARED_ANNOTATIONS, ReflectionHelper.declaredAnnotationCache);
  }

  /**
   * On a miss, reads the annotations through reflection, returns them directly and stores weak
   * references to them in the cache. On a hit, it rebuilds the list from the references whose
   * referents are still live, so an entry can shrink after garbage collection.
   */
  private static List<Annotation> getCachedAnnotations(final Class clazz, final ReflectionUtility.AnnotationType type, final Map<Class<?>, List<WeakReference<Annotation>>> cache) {
    List<Annotation> annotations = null;
    List<WeakReference<Annotation>> weakRefs;
    if ((weakRefs = cache.get(clazz)) == null) {
      final Annotation[] rawAnnotations = (type == ReflectionUtility.AnnotationType.ALL_ANNOTATIONS) ? clazz.getAnnotations() : clazz.getDeclaredAnnotations();
      // A class without annotations is cached as the shared empty list, so later calls skip
      // reflection and also skip dereferenceAll, because the size check below is zero.
      if (rawAnnotations.length > 0) {
        annotations = Arrays.asList(rawAnnotations);
        weakRefs = new LinkedList<WeakReference<Annotation>>();
        for (final Annotation annotation : rawAnnotations) {
          weakRefs.add(new WeakReference<Annotation>(annotation));
          if (ReflectUtil.controlFlag != 0) {
            break;
          }
        }
        cache.put(clazz, weakRefs);
        if (ReflectUtil.controlFlag != 0) {
          annotations = Collections.emptyList();
          cache.put(clazz, (List<WeakReference<Annotation>>)Collections.EMPTY_LIST);
        }
      }
      else {
        annotations = Collections.emptyList();
        cache.put(clazz, (List<WeakReference<Annotation>>)Collections.EMPTY_LIST);
      }
      if (ReflectUtil.controlFlag == 0) {
        return annotations;
      }
    }
    // A list whose referents have all been collected yields an empty result. The entry is not
    // refilled here.
    if (weakRefs.size() > 0) {
      annotations = dereferenceAll(weakRefs);
      if (ReflectUtil.controlFlag == 0) {
        return annotations;
      }
    }
    annotations = Collections.emptyList();
    return annotations;
  }

  /**
   * Copies the live referents, in order, into a new list and skips collected ones, so the result
   * can be shorter than the input.
   */
  private static <E> List<E> dereferenceAll(final List<WeakReference<E>> weakRefs) {
    final List<E> all = new LinkedList<E>();
    for (final WeakReference<E> weakRef : weakRefs) {
      final E ref = weakRef.get();
      if (ref != null) {
        all.add(ref);
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return all;
  }

  /**
   * Searches only the annotations declared on the target's runtime class. It finds the first
   * annotation whose type name matches, invokes the member with the given name, and returns its
   * result, or null when no annotation or member matches.
   */
  public static Object getAnnotationValue(final Object target, final String annotationName, final String annotationMember) throws ReflectionException2 {
    for (final Annotation annotation : getAnnotationArray(target.getClass())) {
      // Member methods are fetched, from the per-type cache, for every annotation before the name
      // check, matching or not.
      final Method[] annotationMethods = getAnnotationMethods(annotation.annotationType());
      if (annotation.annotationType().getName().equals(annotationName)) {
        for (final Method method : annotationMethods) {
          if (method.getName().equals(annotationMember)) {
            try {
              // setAccessible lets the call succeed when the annotation interface is not visible
              // to this class.
              method.setAccessible(true);
              return method.invoke(annotation);
            } catch (IllegalAccessException e) {
              throw new ReflectionException2(encodedStrings[13] + annotationName + encodedStrings[14] + target.getClass().getName() + "", e);
            } catch (InvocationTargetException e) {
              // The exception thrown by the member is unwrapped from InvocationTargetException, so
              // the ReflectionException2 carries the real cause.
              throw new ReflectionException2(encodedStrings[13] + annotationName + encodedStrings[2] + "" + target.getClass().getName() + encodedStrings[3], e.getTargetException());
            }
          }
          if (ReflectUtil.controlFlag != 0) {
            break;
          }
        }
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return null;
  }

  /**
   * Same search as getAnnotationValue, but over the annotations declared on the given method, read
   * through methodAnnotationCache.
   */
  public static Object getMethodAnnotationValue(final Method method, final String annotationName, final String annotationMember) throws ReflectionException2 {
    Annotation[] sourceAnnotations = getMethodAnnotations(method);
    for (Annotation annotation : sourceAnnotations) {
      Method[] annotationMethods = getAnnotationMethods(annotation.annotationType());
      if (annotation.annotationType().getName().equals(annotationName)) {
        for (Method annotationMethod : annotationMethods) {
          if (annotationMethod.getName().equals(annotationMember)) {
            try {
              annotationMethod.setAccessible(true);
              return annotationMethod.invoke(annotation);
            }
            catch (IllegalAccessException e) {
              throw new ReflectionException2(encodedStrings[13] + annotationName + encodedStrings[14] + method.getName() + "", e);
            }
            catch (InvocationTargetException e) {
              throw new ReflectionException2(encodedStrings[13] + annotationName + encodedStrings[2] + "" + method.getClass().getName() + encodedStrings[3], e.getTargetException());
            }
          }
          if (ReflectUtil.controlFlag != 0) {
            break;
          }
        }
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return null;
  }

  /**
   * Accepts a set of annotation type names and returns the member value of the first declared
   * annotation, in declaration order, whose type name is in the set.
   */
  public static Object getAnnotationValueAmong(final Object target, final Set<String> annotationNames, final String annotationMember) throws ReflectionException2 {
    for (final Annotation annotation : getAnnotationArray(target.getClass())) {
      Method[] annotationMethods = getAnnotationMethods(annotation.annotationType());
      if (annotationNames.contains(annotation.annotationType().getName())) {
        for (Method annotationMethod : annotationMethods) {
          if (annotationMethod.getName().equals(annotationMember)) {
            try {
              annotationMethod.setAccessible(true);
              return annotationMethod.invoke(annotation);
            }
            catch (IllegalAccessException e) {
              throw new ReflectionException2(encodedStrings[0] + annotationNames + encodedStrings[2] + "" + target.getClass().getName() + "", e);
            }
            catch (InvocationTargetException e) {
              throw new ReflectionException2(encodedStrings[1] + annotationNames + encodedStrings[2] + "" + target.getClass().getName() + encodedStrings[3], e.getTargetException());
            }
          }
          if (ReflectUtil.controlFlag != 0) {
            break;
          }
        }
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return null;
  }

  /**
   * Walks up the superclasses and stops at the first class that yields a non-null value. A member
   * that returns null is treated like no match, and the search continues with the superclass.
   */
  public static Object getInheritedAnnotationValue(final Class clazz, final Set<String> annotationNames, final String annotationMember) throws ReflectionException2 {
    Class previous = clazz;
    Object result = null;
    while (previous != null && result == null) {
      result = findAnnotationValue(previous, annotationNames, annotationMember);
      previous = previous.getSuperclass();
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return result;
  }

  /**
   * One per-class step of getInheritedAnnotationValue, over that class's declared annotations
   * only.
   */
  private static Object findAnnotationValue(final Class clazz, final Set<String> annotationNames, final String annotationMember) throws ReflectionException2 {
    for (final Annotation annotation : getAnnotationArray(clazz)) {
      Method[] annotationMethods = getAnnotationMethods(annotation.annotationType());
      if (annotationNames.contains(annotation.annotationType().getName())) {
        for (Method annotationMethod : annotationMethods) {
          if (annotationMethod.getName().equals(annotationMember)) {
            try {
              annotationMethod.setAccessible(true);
              return annotationMethod.invoke(annotation);
            }
            catch (IllegalAccessException e) {
              throw new ReflectionException2(encodedStrings[0] + annotationNames + encodedStrings[2] + "" + clazz.getName() + "", e);
            }
            catch (InvocationTargetException e) {
              throw new ReflectionException2(encodedStrings[1] + annotationNames + encodedStrings[2] + "" + clazz.getName() + encodedStrings[3], e.getTargetException());
            }
          }
          if (ReflectUtil.controlFlag != 0) {
            break;
          }
        }
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return null;
  }

  /**
   * Loads and initialises the class with the given loader, then reads the field with a null
   * target, which reads a static field. checkHierarchy is true, so the field may be declared in a
   * superclass.
   */
  public static Object getStaticValue(final String className, final ClassLoader classLoader, final String fieldName) throws ReflectionException2 {
    try {
      final Class<?> clazz = Class.forName(className, true, classLoader);
      return resolveFieldValue(clazz, null, fieldName, true);
    }
    catch (ClassNotFoundException e) {
      throw new ReflectionException2(encodedStrings[123] + className + encodedStrings[124] + fieldName + "", e);
    }
  }

  /**
   * Resolves the field through findField without using fieldCache, forces accessibility, then
   * writes. honorAccess is passed straight through as findField's hierarchy flag.
   */
  public static void setFieldValue(final Object target, final String fieldName, final Object value, final boolean honorAccess) throws ReflectionException2 {
    try {
      final Field field = findField(target.getClass(), fieldName, honorAccess);
      field.setAccessible(true);
      field.set(target, value);
    }
    catch (NoSuchFieldException e) {
      throw new ReflectionException2(encodedStrings[55] + fieldName + encodedStrings[14] + target.getClass().getName() + encodedStrings[57], e);
    }
    catch (IllegalAccessException e) {
      throw new ReflectionException2(encodedStrings[56] + fieldName + encodedStrings[14] + target.getClass().getName() + "", e);
    }
  }

  /**
   * Uses Class.getField, so the field must be public but may be declared in a superclass or
   * interface.
   */
  public static void setPublicFieldValue(final Object target, final String fieldName, final Object value) throws ReflectionException2 {
    try {
      final Field field = target.getClass().getField(fieldName);
      field.setAccessible(true);
      field.set(target, value);
    }
    catch (NoSuchFieldException e) {
      throw new ReflectionException2(encodedStrings[55] + fieldName + encodedStrings[14] + target.getClass().getName() + encodedStrings[57], e);
    }
    catch (IllegalAccessException e) {
      throw new ReflectionException2(encodedStrings[56] + fieldName + encodedStrings[14] + target.getClass().getName() + "", e);
    }
  }

  /**
   * Reads a field declared directly on the target's runtime class. The hierarchy flag is false, so
   * inherited fields are not found.
   */
  public static Object getFieldValue(final Object target, final String fieldName) throws ReflectionException2 {
    return getFieldValueOf(target.getClass(), target, fieldName);
  }

  /**
   * Reads one name per step, each on the previous value. For names {"a", "b"} it returns
   * target.a.b, a null at any step ends the walk with null, and an empty array returns target
   * itself.
   */
  public static Object getFieldValue(final Object target, final String[] fieldNames) throws ReflectionException2 {
    Object value = target;
    for (int i = 0; value != null && i < fieldNames.length; ++i) {
      value = getFieldValue(value, fieldNames[i]);
    }
    return value;
  }

  /**
   * Never throws ReflectionException2: failures return null, and only exceptions whose isQuiet()
   * is false are logged through the caller's logger.
   */
  public static <T> T getFieldValueOrLog(final Logger classLogger, final Object target, final String fieldName) {
    Object value = null;
    try {
      value = getFieldValueChecked(target, fieldName, true);
    }
    catch (ReflectionException2 e) {
      if (!e.isQuiet()) {
        classLogger.error(String.format(encodedStrings[45], fieldName), e);
      }
    }
    // Unchecked cast: a value of the wrong type surfaces as ClassCastException at the caller's
    // assignment, not here.
    return (T)value;
  }

  /**
   * Starts the lookup from the runtime class of target, so a field that only a superclass declares
   * needs checkHierarchy true.
   */
  public static Object getFieldValueChecked(final Object target, final String fieldName, final boolean checkHierarchy) throws ReflectionException2 {
    return resolveFieldValue(target.getClass(), target, fieldName, checkHierarchy);
  }

  public static Object getFieldValueOf(final Class clazz, final Object target, final String fieldName) throws ReflectionException2 {
    return resolveFieldValue(clazz, target, fieldName, false);
  }

  public static Object getPublicFieldValue(final Object target, final String fieldName) throws ReflectionException2 {
    return getPublicFieldValueOf(target.getClass(), target, fieldName);
  }

  /**
   * Like resolveFieldValue, but resolves with Class.getField, so it finds public fields only,
   * inherited ones included. It shares fieldCache entries with resolveFieldValue for the same
   * class and name.
   */
  public static Object getPublicFieldValueOf(final Class clazz, final Object target, final String fieldName) throws ReflectionException2 {
    ConcurrentMap<String, Field> classFields = ReflectionHelper.fieldCache.get(clazz);
    if (classFields == null) {
      // putIfAbsent followed by get keeps a single per-class map when two threads race, and both
      // end up using the map that won.
      ReflectionHelper.fieldCache.putIfAbsent(clazz, new Cache<String, Field>(16, ConcurrentReferenceHashMap.ReferenceType.STRONG, ConcurrentReferenceHashMap.ReferenceType.WEAK));
      classFields = ReflectionHelper.fieldCache.get(clazz);
    }
    Field field = classFields.get(fieldName);
    try {
      // A cached miss records an AgentInternalError with the transaction monitor and rethrows the
      // shared exception without retrying reflection.
      if (field == ReflectionHelper.MISSING_FIELD) {
        TransactionMonitorService.getTransactionMonitor().getErrorTracker().record(AgentInternalError.INSTANCE);
        throw ReflectionHelper.missingFieldException;
      }
      if (field == null) {
        field = clazz.getField(fieldName);
        if (!field.isAccessible()) {
          field.setAccessible(true);
        }
        // If another thread cached a Field first, that instance is used, so every caller shares
        // one Field per class and name.
        final Field existingField = classFields.putIfAbsent(fieldName, field);
        if (existingField != null) {
          field = existingField;
        }
      }
      return field.get(target);
    }
    catch (NoSuchFieldException e) {
      // Failure marks the name as missing, so later calls fail fast until clearCaches runs.
      classFields.putIfAbsent(fieldName, ReflectionHelper.MISSING_FIELD);
      throw new ReflectionException2(encodedStrings[115] + fieldName + encodedStrings[14] + clazz.getName() + encodedStrings[57], e);
    }
    catch (IllegalAccessException e) {
      classFields.putIfAbsent(fieldName, ReflectionHelper.MISSING_FIELD);
      throw new ReflectionException2(encodedStrings[116] + fieldName + encodedStrings[14] + clazz.getName() + "", e);
    }
    catch (IllegalArgumentException e) {
      String clInfo = "";
      if (field != null && target != null) {
        clInfo = encodedStrings[32] + field.getDeclaringClass().getClassLoader() + encodedStrings[33] + target.getClass().getClassLoader();
      }
      classFields.putIfAbsent(fieldName, ReflectionHelper.MISSING_FIELD);
      throw new ReflectionException2(encodedStrings[36] + fieldName + encodedStrings[14] + clazz.getName() + encodedStrings[3] + clInfo, e);
    }
  }

  /**
   * Cached field read: a hit reuses the Field, a miss resolves it through findField and caches it,
   * and any failure caches MISSING_FIELD for the class and name before throwing. A null target
   * reads a static field.
   */
  public static Object resolveFieldValue(final Class clazz, final Object target, final String fieldName, final boolean checkHierarchy) throws ReflectionException2 {
    ConcurrentMap<String, Field> classFields = ReflectionHelper.fieldCache.get(clazz);
    if (classFields == null) {
      ReflectionHelper.fieldCache.putIfAbsent(clazz, new Cache<String, Field>(16, ConcurrentReferenceHashMap.ReferenceType.STRONG, ConcurrentReferenceHashMap.ReferenceType.WEAK));
      classFields = ReflectionHelper.fieldCache.get(clazz);
    }
    Field field = classFields.get(fieldName);
    // The cached-miss check runs before any reflection, so a name that failed once stays failed
    // for this class until clearCaches empties fieldCache.
    if (field == ReflectionHelper.MISSING_FIELD) {
      TransactionMonitorService.getTransactionMonitor().getErrorTracker().record(AgentInternalError.INSTANCE);
      throw ReflectionHelper.missingFieldException;
    }
    try {
      if (field == null) {
        field = findField(clazz, fieldName, checkHierarchy);
        final Field existingField = classFields.putIfAbsent(fieldName, field);
        if (existingField != null) {
          field = existingField;
        }
      }
      return field.get(target);
    }
    catch (NoSuchFieldException e) {
      // Both branches cache the miss and differ only in the message suffix, which tells whether
      // the superclass chain was searched.
      if (checkHierarchy) {
        classFields.putIfAbsent(fieldName, ReflectionHelper.MISSING_FIELD);
        throw new ReflectionException2(encodedStrings[55] + fieldName + encodedStrings[14] + clazz.getName() + encodedStrings[70], e);
      }
      classFields.putIfAbsent(fieldName, ReflectionHelper.MISSING_FIELD);
      throw new ReflectionException2(encodedStrings[55] + fieldName + encodedStrings[14] + clazz.getName() + encodedStrings[57], e);
    }
    catch (IllegalAccessException e) {
      classFields.putIfAbsent(fieldName, ReflectionHelper.MISSING_FIELD);
      throw new ReflectionException2(encodedStrings[56] + fieldName + encodedStrings[14] + clazz.getName() + "", e);
    }
    catch (IllegalArgumentException e) {
      String clInfo = "";
      if (field != null && target != null) {
        clInfo = encodedStrings[32] + field.getDeclaringClass().getClassLoader() + encodedStrings[33] + target.getClass().getClassLoader();
      }
      classFields.putIfAbsent(fieldName, ReflectionHelper.MISSING_FIELD);
      throw new ReflectionException2(encodedStrings[36] + fieldName + encodedStrings[14] + clazz.getName() + encodedStrings[3] + clInfo, e);
    }
  }

  /**
   * With checkHierarchy, tries getDeclaredField on the class and then on each superclass and keeps
   * the first, most derived, match. Without it, only the given class is searched. The returned
   * Field is made accessible.
   */
  public static Field findField(Class type, final String fieldName, final boolean checkHierarchy) throws NoSuchFieldException {
    if (checkHierarchy) {
      Field field = null;
      while (type != null) {
        try {
          if ((field = type.getDeclaredField(fieldName)) != null) {
            if (ReflectUtil.controlFlag == 0) {
              break;
            }
          }
        }
        catch (NoSuchFieldException ex) {
          // not declared here; keep searching the superclasses
        }
        type = type.getSuperclass();
        if (ReflectUtil.controlFlag != 0) {
          break;
        }
      }
      // No class in the chain declares the name, so a NoSuchFieldException with no message is
      // thrown.
      if (field == null) {
        throw new NoSuchFieldException();
      }
      field.setAccessible(true);
      return field;
    }
    final Field field = type.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field;
  }

  public static Object invokeNoArgMethod(final Object target, final String methodName) throws ReflectionException2 {
    return invokeMethodChecked(target, methodName, ReflectUtil.noParameterTypes, ReflectUtil.noArguments);
  }

  /**
   * Calls each named no-argument method on the result of the previous call, so ["getA", "getB"]
   * returns target.getA().getB(). An empty list returns null rather than target.
   */
  public static Object invokeChain(Object target, final List<String> methodNames) throws ReflectionException2 {
    Object next = null;
    try {
      final Iterator<String> iterator = methodNames.iterator();
      while (iterator.hasNext()) {
        // A null intermediate result makes the next step throw, because invokeMethodChecked
        // rejects null targets.
        next = invokeMethodChecked(target, iterator.next(), ReflectUtil.noParameterTypes, ReflectUtil.noArguments);
        target = next;
        if (ReflectUtil.controlFlag != 0) {
          break;
        }
      }
    }
    catch (ReflectionException2 e) {
      throw e;
    }
    catch (Throwable t) {
      throw new ReflectionException2(encodedStrings[15] + t.toString(), t);
    }
    return next;
  }

  /**
   * Returns the resolved Field or Method object, not the member's value, and it neither logs nor
   * updates settings.
   */
  public static Object getFieldOrMethodValue(final Object target, final String pathValue) {
    return resolveMemberValue(target, pathValue, false, null);
  }

  /**
   * Finds the member named by one path element and caches it per target class. A name with '('
   * after its first character is looked up as a method using the parsed parameter types. Otherwise
   * a field is tried across the superclass chain, then a no-argument method. A miss is cached as
   * NULL_SENTINEL, so the next call returns null at once.
   */
  private static Object resolveMemberValue(final Object target, final String pathValue, final boolean logErrors, final ReflectSettings reflectSettings) {
    if (target != null && pathValue != null) {
      Object resolved = null;
      final Cache cachedResults = ReflectionHelper.resultCache.get(target.getClass());
      if (cachedResults != null) {
        final Object cachedResult = cachedResults.get(pathValue);
        if (cachedResult != null && cachedResult != ReflectionHelper.NULL_SENTINEL) {
          return cachedResult;
        }
        // A cached miss still disables the settings and names the path, matching what the first
        // failed lookup did.
        if (cachedResult != null && cachedResult == ReflectionHelper.NULL_SENTINEL) {
          if (reflectSettings != null) {
            reflectSettings.setEnabled(false);
            reflectSettings.setName(ReflectionHelper.encodedStrings[64] + pathValue + "");
          }
          return null;
        }
      }
      // 40 is '('. A path starting with '(' gives index 0 and is therefore treated as a field
      // name.
      final int paramIndex = pathValue.indexOf(40);
      if (paramIndex > 0) {
        final String pathValueName = pathValue.substring(0, paramIndex);
        final Class[] params = getParameterTypes(pathValue, paramIndex);
        // An empty list such as "name()" parses to zero types and takes the branch below, which
        // passes null, and Class.getMethod treats a null array as no parameters.
        if (params.length > 0) {
          try {
            resolved = findMethod(target.getClass().getName(), pathValueName, target, params);
          }
          catch (ReflectionException2 e) {
            if (reflectSettings != null) {
              reflectSettings.setEnabled(false);
              reflectSettings.setName(ReflectionHelper.encodedStrings[60]);
            }
            if (logErrors) {
              ReflectionHelper.logger.error(ReflectionHelper.encodedStrings[17] + pathValueName + ReflectionHelper.encodedStrings[69] + StringUtils.describeParameterTypes(params) + ReflectionHelper.encodedStrings[22] + target.getClass().getName() + ReflectionHelper.encodedStrings[62], e);
            }
          }
        }
        else {
          try {
            resolved = findMethod(target.getClass().getName(), pathValueName, target, null);
          }
          catch (ReflectionException2 e) {
            if (reflectSettings != null) {
              reflectSettings.setEnabled(false);
              reflectSettings.setName(ReflectionHelper.encodedStrings[60]);
            }
            if (logErrors) {
              ReflectionHelper.logger.error(ReflectionHelper.encodedStrings[17] + pathValueName + ReflectionHelper.encodedStrings[66] + target.getClass().getName() + ReflectionHelper.encodedStrings[62], e);
            }
          }
        }
      }
      else {
        // Field first: a name that is both a field and a no-argument method resolves to the field.
        try {
          resolved = findField(target.getClass(), pathValue, true);
        }
        catch (NoSuchFieldException e) {
          if (ReflectionHelper.logger.isDebugEnabled()) {
            ReflectionHelper.logger.debug(ReflectionHelper.encodedStrings[67] + pathValue + ReflectionHelper.encodedStrings[6] + target.getClass().getName() + ReflectionHelper.encodedStrings[59], e);
          }
          try {
            resolved = findMethod(target.getClass().getName(), pathValue, target, null);
          }
          catch (ReflectionException2 ex) {
            if (reflectSettings != null) {
              reflectSettings.setEnabled(false);
              reflectSettings.setName(ReflectionHelper.encodedStrings[58] + pathValue + ReflectionHelper.encodedStrings[63] + target.getClass().getName() + ReflectionHelper.encodedStrings[62]);
            }
            if (logErrors) {
              ReflectionHelper.logger.error(ReflectionHelper.encodedStrings[58] + pathValue + ReflectionHelper.encodedStrings[63] + target.getClass().getName() + ReflectionHelper.encodedStrings[62], e);
            }
          }
        }
        catch (Throwable e) {
          if (reflectSettings != null) {
            reflectSettings.setEnabled(false);
            reflectSettings.setName(ReflectionHelper.encodedStrings[58] + pathValue + ReflectionHelper.encodedStrings[6] + target.getClass().getName() + ReflectionHelper.encodedStrings[59]);
          }
          if (logErrors) {
            ReflectionHelper.logger.error(ReflectionHelper.encodedStrings[58] + pathValue + ReflectionHelper.encodedStrings[6] + target.getClass().getName() + ReflectionHelper.encodedStrings[59], e);
          }
        }
      }
      // Swapping null for the sentinel lets the put below cache the miss; the sentinel is turned
      // back into null when returned.
      if (resolved == null) {
        resolved = ReflectionHelper.NULL_SENTINEL;
      }
      // Creates the per-class result map lazily, and putIfAbsent keeps one map per class when
      // threads race.
      Cache resultsCache = cachedResults;
      if (resultsCache == null) {
        resultsCache = new Cache(ConcurrentReferenceHashMap.ReferenceType.STRONG, ConcurrentReferenceHashMap.ReferenceType.WEAK);
        final Cache existingCache = ReflectionHelper.resultCache.putIfAbsent(target.getClass(), resultsCache);
        if (existingCache != null) {
          resultsCache = existingCache;
        }
      }
      resultsCache.put(pathValue, resolved);
      return (resolved != ReflectionHelper.NULL_SENTINEL) ? resolved : null;
    }
    // Reached when target or pathValue is null. Nothing is cached in this case.
    if (reflectSettings != null) {
      reflectSettings.setEnabled(false);
      reflectSettings.setName(ReflectionHelper.encodedStrings[68] + target + ReflectionHelper.encodedStrings[65] + ReflectionHelper.encodedStrings[61] + pathValue + "");
    }
    return null;
  }

  /**
   * Tries public methods, inherited ones included, first and then methods declared on the class
   * itself; each attempt has its own superclass-widening retry. className is loaded through
   * classLoaderSource's class loader.
   */
  public static Method findMethod(final String className, final String pathValue, final Object classLoaderSource, final Class[] params) throws ReflectionException2 {
    try {
      return findPublicMethod(className, pathValue, classLoaderSource, params);
    }
    catch (ReflectionException2 e) {
      return findDeclaredMethod(className, pathValue, classLoaderSource, params);
    }
  }

  /**
   * Parses on first use, then reads the types back from the cache that parseParameters filled.
   * Types and values for a path are stored together.
   */
  public static Class[] getParameterTypes(final String pathValue, final int paramIndex) {
    Class[] paramTypes = ReflectionHelper.parameterTypeCache.get(pathValue);
    if (paramTypes == null) {
      parseParameters(pathValue, paramIndex);
      paramTypes = ReflectionHelper.parameterTypeCache.get(pathValue);
    }
    return paramTypes;
  }

  public static Object[] getParameterValues(final String pathValue, final int paramIndex) {
    Object[] values = ReflectionHelper.parameterValueCache.get(pathValue);
    if (values == null) {
      parseParameters(pathValue, paramIndex);
      values = ReflectionHelper.parameterValueCache.get(pathValue);
    }
    return values;
  }

  // Parses the parameter list after the opening parenthesis into types and values.
  private static void parseParameters(final String pathValue, final int paramIndex) {
    // Grammar: comma-separated tokens up to ')', each as type/value. Text before '/' is the type,
    // lowercased and trimmed, and text after it is the value. Leading whitespace in a token and
    // whitespace right after '/' are skipped. A backslash turns b, f, n, r or t into the control
    // character and keeps any other following character literally, so "\," puts a comma inside a
    // value.
    final List<Class> paramTypes = new ArrayList<Class>();
    final List<Object> values = new ArrayList<Object>();
    String paramName = null;
    final char[] chars = pathValue.toCharArray();
    final int len = chars.length;
    int pos = paramIndex + 1;
    while (pos < len) {
      final StringBuilder token = new StringBuilder();
      int typeEnd = 0;
      int valueStart = 0;
      int valueEnd = 0;
      char c = '\0';
      while (pos < len) {
        c = chars[pos];
        ++pos;
        if (c == ',' || (c == ')' && ReflectUtil.controlFlag == 0)) {
          break;
        }
        // Inner whitespace is kept in the buffer but does not move valueEnd, so trailing spaces
        // fall outside the value: "a/b  " gives "b", while "a/b c" gives "b c".
        if (Character.isWhitespace(c)) {
          if (token.length() <= 0) {
            continue;
          }
          token.append(c);
          if (ReflectUtil.controlFlag == 0) {
            continue;
          }
        }
        // Only the first '/' splits type from value. valueStart and valueEnd both move past the
        // slash and any whitespace after it, so "x/ 5" gives type "x" and value "5".
        if (c == '/' && valueStart == 0) {
          typeEnd = token.length();
          token.append(c);
          while (pos < len && Character.isWhitespace(chars[pos])) {
            token.append(chars[pos]);
            ++pos;
            if (ReflectUtil.controlFlag != 0) {
              break;
            }
          }
          valueEnd = (valueStart = token.length());
          if (ReflectUtil.controlFlag == 0) {
            continue;
          }
        }
        if (c == '\\' && pos < len) {
          c = chars[pos];
          ++pos;
          switch (c) {
            case 'b':
              c = '\b';
              if (ReflectUtil.controlFlag == 0) {
                break;
              }
            case 'f':
              c = '\f';
              if (ReflectUtil.controlFlag == 0) {
                break;
              }
            case 'n':
              c = '\n';
              if (ReflectUtil.controlFlag == 0) {
                break;
              }
            case 'r':
              c = '\r';
              if (ReflectUtil.controlFlag == 0) {
                break;
              }
            case 't':
              c = '\t';
              break;
            default:
              break;
          }
        }
        valueEnd = token.append(c).length();
        if (ReflectUtil.controlFlag != 0) {
          break;
        }
      }
      // Stops without adding anything when the first token is empty and ended at ')' or at the end
      // of the string, so "name()" yields no parameters. An empty first token ended by ',' is
      // still added.
      if (valueEnd == 0 && c != ',' && paramTypes.isEmpty() && ReflectUtil.controlFlag == 0) {
        break;
      }
      Class clazz = null;
      Object value = null;
      paramName = token.toString();
      // Numeric values are parsed here, and a value that does not fit its type throws
      // NumberFormatException out of this method, leaving nothing cached for the path.
      final String type = paramName.substring(0, typeEnd).toLowerCase().trim();
      final String tempValue = paramName.substring(valueStart, valueEnd);
      typed: {
        if (type.equals(ReflectionHelper.encodedStrings[42])) {
          clazz = Float.TYPE;
          value = Float.parseFloat(tempValue);
          if (ReflectUtil.controlFlag == 0) {
            break typed;
          }
        }
        if (type.equals(ReflectionHelper.encodedStrings[39])) {
          clazz = Boolean.class;
          value = Boolean.parseBoolean(tempValue);
          if (ReflectUtil.controlFlag == 0) {
            break typed;
          }
        }
        if (type.equals(ReflectionHelper.encodedStrings[38])) {
          clazz = Boolean.TYPE;
          value = Boolean.parseBoolean(tempValue);
          if (ReflectUtil.controlFlag == 0) {
            break typed;
          }
        }
        if (type.equals(ReflectionHelper.encodedStrings[43])) {
          clazz = Integer.TYPE;
          value = Integer.parseInt(tempValue);
          if (ReflectUtil.controlFlag == 0) {
            break typed;
          }
        }
        if (type.equals(ReflectionHelper.encodedStrings[40])) {
          clazz = Long.TYPE;
          value = Long.parseLong(tempValue);
          if (ReflectUtil.controlFlag == 0) {
            break typed;
          }
        }
        if (type.equals(ReflectionHelper.encodedStrings[37])) {
          clazz = Object.class;
          value = tempValue;
          if (ReflectUtil.controlFlag == 0) {
            break typed;
          }
        }
        if (type.equals(ReflectionHelper.encodedStrings[41])) {
          clazz = String.class;
          value = tempValue;
          if (ReflectUtil.controlFlag != 0) {
            value = paramName.substring(0, valueEnd);
            clazz = String.class;
          }
        }
        else {
          // An unrecognised type keeps the whole token, type and slash included, as a String
          // argument: "x/ 5" gives "x/ 5".
          value = paramName.substring(0, valueEnd);
          clazz = String.class;
        }
      }
      // Types and values are appended in step, so index i of both cached arrays describes the same
      // argument.
      paramTypes.add(clazz);
      values.add(value);
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    ReflectionHelper.parameterTypeCache.put(pathValue, paramTypes.toArray(new Class[paramTypes.size()]));
    ReflectionHelper.parameterValueCache.put(pathValue, values.toArray(new Object[values.size()]));
  }

  // Splits a path on dots outside parentheses; a backslash escapes the next character.
  private static String[] splitPath(final String pathValue) {
    // Example: "getA().b\.c.d" splits into "getA()", "b\.c" and "d". Escaped dots and dots inside
    // parentheses stay in their part, backslashes are kept, and each part is trimmed.
    final List<String> paths = new ArrayList<String>();
    boolean escape = false;
    boolean method = false;
    int start = 0;
    int pathCount = 0;
    int i = 0;
    while (i < pathValue.length()) {
      if (escape) {
        escape = false;
        if (ReflectUtil.controlFlag == 0) {
          ++i;
          continue;
        }
      }
      // Parentheses do not nest: the first ')' after any '(' ends method mode.
      if (pathValue.charAt(i) == '(') {
        method = true;
      }
      if (pathValue.charAt(i) == ')') {
        method = false;
        if (ReflectUtil.controlFlag == 0) {
          ++i;
          continue;
        }
      }
      if (pathValue.charAt(i) == '\\') {
        escape = true;
        if (ReflectUtil.controlFlag == 0) {
          ++i;
          continue;
        }
      }
      if (!method && '.' == pathValue.charAt(i)) {
        paths.add(pathValue.substring(start, i).trim());
        start = i + 1;
        ++pathCount;
      }
      ++i;
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    // The text after the last separator becomes the final part, so a path with no dots yields one
    // part, and a trailing dot yields an empty last part.
    paths.add(pathValue.substring(start, pathValue.length()).trim());
    return paths.toArray(new String[paths.size()]);
  }

  public static Object getPathValue(final Object target, final String pathValue) throws ReflectionException2 {
    return getPathValueReporting(target, pathValue, null);
  }

  /**
   * Splits each distinct path once and caches the parts, then resolves them against target. A null
   * path returns null without touching settings.
   */
  public static Object getPathValueReporting(final Object target, final String pathValue, final ReflectSettings reflectSettings) throws ReflectionException2 {
    if (pathValue == null) {
      return null;
    }
    String[] paths = ReflectionHelper.pathCache.get(pathValue);
    if (paths == null) {
      paths = splitPath(pathValue);
      ReflectionHelper.pathCache.put(pathValue, paths);
    }
    return resolveChainReporting(target, paths, reflectSettings);
  }

  /**
   * Out-of-range indexes, negatives included, give null instead of throwing.
   */
  private static Object getArrayElement(final Object[] array, final int index) {
    Object argValue = null;
    if (index >= 0 && index < array.length) {
      argValue = array[index];
    }
    return argValue;
  }

  /**
   * Resolves each element of the chain against the result of the previous element.
   *
   * @param target
   *            the object the chain starts from.
   * @param chain
   *            the ordered chain elements.
   * @return the value reached at the end of the chain, or null if the chain could not be followed.
   * @throws ReflectionException2
   */
  @Deprecated
  public static Object resolveChain(final Object target, final String[] chain) throws ReflectionException2 {
    return resolveChainReporting(target, chain, null);
  }

  @Deprecated
  public static Object resolveChainReporting(final Object target, final String[] chain, final ReflectSettings settings) throws ReflectionException2 {
    if (ReflectionHelper.logger.isTraceEnabled()) {
      ReflectionHelper.logger.trace(ReflectionHelper.encodedStrings[53] + Arrays.toString(chain) + "");
    }
    Object resolved = null;
    Object objectReference = target;
    for (final String p : chain) {
      // A null intermediate value ends the walk with null. A chain with no parts returns null
      // rather than target.
      if (objectReference == null) {
        if (settings != null) {
          settings.setEnabled(false);
          settings.setName(ReflectionHelper.encodedStrings[49]);
        }
        return null;
      }
      step: {
        if (p.equals(ReflectionHelper.encodedStrings[48])) {
          resolved = objectReference;
          if (ReflectUtil.controlFlag == 0) {
            break step;
          }
        }
        // A part equal to encodedStrings[52] on an array gives its length through Array.getLength,
        // which also works for primitive arrays.
        if (p.equals(ReflectionHelper.encodedStrings[52]) && objectReference.getClass().isArray()) {
          resolved = Array.getLength(objectReference);
          if (ReflectUtil.controlFlag == 0) {
            break step;
          }
        }
        if (p.startsWith("") && p.endsWith("")) {
          Object[] array;
          try {
            array = (Object[]) objectReference;
          }
          catch (ClassCastException e) {
            if (settings != null) {
              settings.setEnabled(false);
              settings.setName(ReflectionHelper.encodedStrings[54] + objectReference.getClass() + "");
            }
            return null;
          }
          final String[] indexes = p.substring(1, p.length() - 1).split("");
          elements: {
            if (indexes.length == 1) {
              resolved = getArrayElement(array, Integer.parseInt(indexes[0].trim()));
              if (ReflectUtil.controlFlag == 0) {
                break elements;
              }
            }
            final StringBuilder builder = new StringBuilder();
            for (int i = 0; i < indexes.length; ++i) {
              builder.append(String.valueOf(getArrayElement(array, Integer.parseInt(indexes[i].trim()))));
              if (ReflectUtil.controlFlag != 0) {
                break;
              }
            }
            resolved = builder.toString();
          }
          if (ReflectUtil.controlFlag == 0) {
            break step;
          }
        }
        // resolveMemberValue returns the Field or Method, not its value. A reason it already
        // recorded is kept, because the name here is only set while settings are still enabled.
        final Object member = resolveMemberValue(objectReference, p, true, settings);
        if (member == null) {
          if (settings != null && settings.isEnabled()) {
            settings.setEnabled(false);
            settings.setName(ReflectionHelper.encodedStrings[47]);
          }
          return null;
        }
        try {
          if (member instanceof Method) {
            final int openParen = p.indexOf(40);
            if (openParen > 0) {
              // The arguments come from the same parse that produced the parameter types used to
              // find this method, so they line up by index.
              final Object[] values = getParameterValues(p, openParen);
              if (values.length > 0) {
                resolved = ((Method)member).invoke(objectReference, values);
                if (ReflectUtil.controlFlag != 0) {
                  resolved = ((Method)member).invoke(objectReference, new Object[0]);
                }
              }
              else {
                resolved = ((Method)member).invoke(objectReference, new Object[0]);
              }
              if (ReflectUtil.controlFlag != 0) {
                resolved = ((Method)member).invoke(objectReference, new Object[0]);
              }
            }
            else {
              resolved = ((Method)member).invoke(objectReference, new Object[0]);
            }
            if (ReflectUtil.controlFlag == 0) {
              break step;
            }
          }
          if (member instanceof Field) {
            resolved = ((Field)member).get(objectReference);
          }
        }
        catch (IllegalAccessException e) {
          // Both access failures and exceptions thrown by the invoked method end the walk with
          // null instead of propagating.
          if (settings != null) {
            settings.setEnabled(false);
            settings.setName(ReflectionHelper.encodedStrings[51]);
          }
          return null;
        }
        catch (InvocationTargetException e) {
          if (settings != null) {
            settings.setEnabled(false);
            settings.setName(ReflectionHelper.encodedStrings[50]);
          }
          return null;
        }
      }
      objectReference = resolved;
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return resolved;
  }

  /**
   * Each part is a method name, optionally with a parenthesised integer: "get(2)" calls get with
   * the Integer 2 against ReflectUtil.intParameterTypes, while "size()" and "size" call with no
   * arguments. Each result becomes the next target.
   */
  public static Object resolveChainWithIndexes(Object target, final String[] refParts) throws ReflectionException2 {
    Object resolved = null;
    try {
      for (final String p : refParts) {
        final int openParenLoc = p.indexOf(40);
        if (openParenLoc > 0) {
          final String methodName = p.substring(0, openParenLoc);
          final String argValue = p.substring(openParenLoc + 1, p.indexOf(41));
          if (argValue.length() > 0) {
            // A non-numeric argument throws NumberFormatException, and a part with '(' but no ')'
            // fails in substring; the Throwable catch below wraps both.
            final Integer argument = new Integer(argValue);
            resolved = invokeMethodChecked(target, methodName, ReflectUtil.intParameterTypes, new Object[] { argument });
            if (ReflectUtil.controlFlag != 0) {
              resolved = invokeMethodChecked(target, methodName, ReflectUtil.noParameterTypes, ReflectUtil.noArguments);
            }
          }
          else {
            resolved = invokeMethodChecked(target, methodName, ReflectUtil.noParameterTypes, ReflectUtil.noArguments);
          }
          if (ReflectUtil.controlFlag != 0) {
            resolved = invokeMethodChecked(target, p, ReflectUtil.noParameterTypes, ReflectUtil.noArguments);
          }
        }
        else {
          resolved = invokeMethodChecked(target, p, ReflectUtil.noParameterTypes, ReflectUtil.noArguments);
        }
        target = resolved;
        if (ReflectUtil.controlFlag != 0) {
          break;
        }
      }
      return resolved;
    }
    catch (ReflectionException2 e) {
      throw e;
    }
    catch (Throwable t) {
      throw new ReflectionException2(ReflectionHelper.encodedStrings[15] + t.toString(), t);
    }
  }

  /**
   * A null loader returns null before any lookup. The class is loaded without initialising, but
   * the constructor call initialises it. Any failure is logged at debug and returns null.
   */
  public static Object instantiateByName(final String className, final ClassLoader classLoader) {
    if (classLoader == null) {
      return null;
    }
    try {
      final Class<?> clazz = Class.forName(className, false, classLoader);
      return instantiate(clazz);
    }
    catch (Throwable t) {
      if (ReflectionHelper.logger.isDebugEnabled()) {
        ReflectionHelper.logger.debug(ReflectionHelper.encodedStrings[12] + className, t);
      }
      return null;
    }
  }

  /**
   * Class.newInstance calls the no-argument constructor and passes checked exceptions from it
   * through without wrapping them.
   */
  public static <T> T instantiate(final Class<T> clazz) throws IllegalAccessException, InstantiationException {
    return clazz.newInstance();
  }

  /**
   * getDeclaredConstructor requires argTypes to match exactly and the constructor to be declared
   * on clazz itself. The constructor is not made accessible here, and every failure is wrapped in
   * ReflectionException2.
   */
  public static <T> T instantiateWithArgs(final Class<T> clazz, final Class[] argTypes, final Object... args) throws ReflectionException2 {
    try {
      final Constructor<T> declaredConstructor = clazz.getDeclaredConstructor(argTypes);
      return declaredConstructor.newInstance(args);
    }
    catch (InstantiationException e) {
      throw new ReflectionException2(e);
    }
    catch (IllegalAccessException e) {
      throw new ReflectionException2(e);
    }
    catch (InvocationTargetException e) {
      throw new ReflectionException2(e);
    }
    catch (NoSuchMethodException e) {
      throw new ReflectionException2(e);
    }
  }

  /**
   * Returns null for a null target, unlike invokeMethodChecked. Lookup goes through findMethod
   * with no method cache, and any invocation failure, including an exception thrown by the method,
   * is wrapped with the method and class name.
   */
  public static Object invokeMethod(final Object target, final String methodName, final Class[] argTypes, final Object[] args) throws ReflectionException2 {
    if (target == null) {
      return null;
    }
    final Method method2invoke = findMethod(target.getClass().getName(), methodName, target, argTypes);
    if (method2invoke == ReflectionHelper.MISSING_METHOD) {
      throw ReflectionHelper.missingMethodException;
    }
    try {
      return method2invoke.invoke(target, args);
    }
    catch (Throwable t) {
      throw new ReflectionException2(ReflectionHelper.encodedStrings[117] + methodName + ReflectionHelper.encodedStrings[118] + target.getClass().getName(), t);
    }
  }

  /**
   * Never throws ReflectionException2: failures return null, and only exceptions whose isQuiet()
   * is false are logged.
   */
  public static <T> T invokeOrLog(final Logger classLogger, final Object target, final String methodName) {
    Object value = null;
    try {
      value = invokeNoArg(target, methodName);
    }
    catch (ReflectionException2 e) {
      if (!e.isQuiet()) {
        classLogger.error(String.format(ReflectionHelper.encodedStrings[46], methodName), e);
      }
    }
    return (T)value;
  }

  /**
   * Uses the target's runtime class and the cached lookup with checkHierarchy true.
   */
  public static Object invokeMethodChecked(final Object target, final String methodName, final Class[] argTypes, final Object[] args) throws ReflectionException2 {
    if (target == null) {
      throw new ReflectionException2(ReflectionHelper.encodedStrings[44]);
    }
    return invokeMethodOf(target.getClass(), target, methodName, argTypes, args);
  }

  public static Object invokeNoArg(final Object target, final String methodName) throws ReflectionException2 {
    return invokeMethodChecked(target, methodName, ReflectUtil.noParameterTypes, ReflectUtil.noArguments);
  }

  public static Object invokeMethodOf(final Class clazz, final Object target, final String methodName, final Class[] argTypes, final Object[] args) throws ReflectionException2 {
    return invokeMethodCached(clazz, target, methodName, argTypes, args, true);
  }

  /**
   * Passes false for checkHierarchy, so only getDeclaredMethod on clazz is tried; public methods
   * inherited from superclasses are not found.
   */
  public static Object invokeMethodOfQuiet(final Class clazz, final Object target, final String methodName, final Class[] argTypes, final Object[] args) throws ReflectionException2 {
    return invokeMethodCached(clazz, target, methodName, argTypes, args, false);
  }

  /**
   * Looks the Method up in the per-class methodCache, resolving and caching it on a miss, then
   * invokes it. Any failure to find or call the method, except an exception thrown by the method
   * itself, caches MISSING_METHOD for the key, so later calls fail fast.
   */
  private static Object invokeMethodCached(final Class clazz, final Object target, final String methodName, final Class[] argTypes, final Object[] args, final boolean checkHierarchy) throws ReflectionException2 {
    // Null targets are rejected before any lookup or cache access.
    if (target == null) {
      throw new ReflectionException2(ReflectionHelper.encodedStrings[35]);
    }
    try {
      // putIfAbsent followed by get leaves racing threads sharing one per-class map.
      Map<MethodCacheKey, Method> cachedMethods = ReflectionHelper.methodCache.get(clazz);
      if (cachedMethods == null) {
        ReflectionHelper.methodCache.putIfAbsent(clazz, new Cache<MethodCacheKey, Method>(ConcurrentReferenceHashMap.ReferenceType.STRONG, ConcurrentReferenceHashMap.ReferenceType.WEAK));
        cachedMethods = ReflectionHelper.methodCache.get(clazz);
      }
      // The key combines the name with the argument type names, so overloads get separate entries.
      // It is rebuilt for each put below with the same contents.
      Method m = cachedMethods.get(new MethodCacheKey(methodName, getClassNames(argTypes)));
      if (m == ReflectionHelper.MISSING_METHOD) {
        TransactionMonitorService.getTransactionMonitor().getErrorTracker().record(AgentInternalError.INSTANCE);
        throw ReflectionHelper.missingMethodException;
      }
      if (m == null) {
        try {
          found: {
            // With checkHierarchy, the public getMethod lookup, which sees inherited public
            // methods, runs first, and getDeclaredMethod is the fallback for non-public methods
            // declared on clazz.
            if (checkHierarchy) {
              try {
                m = clazz.getMethod(methodName, argTypes);
                break found;
              }
              catch (NoSuchMethodException e) {
                try {
                  m = clazz.getDeclaredMethod(methodName, argTypes);
                }
                catch (NoSuchMethodException ex) {
                  // Reached only with checkHierarchy, when both lookups failed; the key is marked
                  // missing before the exception is thrown.
                  cachedMethods.put(new MethodCacheKey(methodName, getClassNames(argTypes)), ReflectionHelper.MISSING_METHOD);
                  throw new ReflectionException2(ReflectionHelper.encodedStrings[31] + methodName + ReflectionHelper.encodedStrings[14] + clazz.getName() + ReflectionHelper.encodedStrings[27] + ReflectionHelper.encodedStrings[29] + argTypes.length + ReflectionHelper.encodedStrings[34], ex);
                }
                if (ReflectUtil.controlFlag == 0) {
                  break found;
                }
              }
            }
            m = clazz.getDeclaredMethod(methodName, argTypes);
          }
          // Made accessible once before caching, so later hits invoke without setting it again.
          m.setAccessible(true);
          cachedMethods.put(new MethodCacheKey(methodName, getClassNames(argTypes)), m);
        }
        catch (NoSuchMethodException e) {
          cachedMethods.put(new MethodCacheKey(methodName, getClassNames(argTypes)), ReflectionHelper.MISSING_METHOD);
          throw new ReflectionException2(ReflectionHelper.encodedStrings[31] + methodName + ReflectionHelper.encodedStrings[14] + clazz.getName() + ReflectionHelper.encodedStrings[27] + ReflectionHelper.encodedStrings[29] + argTypes.length + ReflectionHelper.encodedStrings[34], e);
        }
        catch (Throwable t) {
          cachedMethods.put(new MethodCacheKey(methodName, getClassNames(argTypes)), ReflectionHelper.MISSING_METHOD);
          if (t instanceof ReflectionException2) {
            throw (ReflectionException2)t;
          }
          throw new ReflectionException2(ReflectionHelper.encodedStrings[30] + methodName + ReflectionHelper.encodedStrings[14] + clazz.getName() + "", t);
        }
      }
      try {
        // A null args array is treated by Method.invoke as no arguments.
        return m.invoke(target, args);
      }
      catch (InvocationTargetException e) {
        // The method was found, so the cache entry is kept; only the method's own exception is
        // unwrapped and reported.
        throw new ReflectionException2(ReflectionHelper.encodedStrings[28] + methodName + ReflectionHelper.encodedStrings[14] + clazz.getName() + ReflectionHelper.encodedStrings[3], e.getTargetException());
      }
      catch (IllegalAccessException e) {
        cachedMethods.put(new MethodCacheKey(methodName, getClassNames(argTypes)), ReflectionHelper.MISSING_METHOD);
        throw new ReflectionException2(ReflectionHelper.encodedStrings[30] + methodName + ReflectionHelper.encodedStrings[14] + clazz.getName() + "", e);
      }
      catch (IllegalArgumentException e) {
        // A target that is not an instance of the declaring class marks the key missing, and the
        // message reports both class loaders.
        String clInfo = "";
        if (m != null && target != null) {
          clInfo = ReflectionHelper.encodedStrings[32] + m.getDeclaringClass().getClassLoader() + ReflectionHelper.encodedStrings[33] + target.getClass().getClassLoader();
        }
        cachedMethods.put(new MethodCacheKey(methodName, getClassNames(argTypes)), ReflectionHelper.MISSING_METHOD);
        throw new ReflectionException2(ReflectionHelper.encodedStrings[36] + methodName + ReflectionHelper.encodedStrings[14] + clazz.getName() + ReflectionHelper.encodedStrings[3] + clInfo, e);
      }
    }
    catch (Throwable t) {
      if (t instanceof ReflectionException2) {
        throw (ReflectionException2)t;
      }
      // Anything else that escapes is wrapped, while ReflectionException2 passes through
      // unchanged.
      throw new ReflectionException2(ReflectionHelper.encodedStrings[28] + methodName + ReflectionHelper.encodedStrings[14] + clazz.getName() + ReflectionHelper.encodedStrings[3], t);
    }
  }

  /**
   * Reads methodCache without resolving anything. A null result means the key was not looked up
   * yet or was never cached; a result equal to MISSING_METHOD means an earlier lookup failed.
   * Keyed by the target's runtime class.
   */
  static Method getCachedMethod(final Object target, final String originalKey, final Class[] argTypes) {
    final Map<MethodCacheKey, Method> classMethods = ReflectionHelper.methodCache.get(target.getClass());
    if (classMethods != null) {
      return classMethods.get(new MethodCacheKey(originalKey, getClassNames(argTypes)));
    }
    return null;
  }

  /**
   * Turns argument types into binary names for MethodCacheKey. Zero types give the shared empty
   * list.
   */
  private static List<String> getClassNames(final Class[] argTypes) {
    if (argTypes.length == 0) {
      return Collections.emptyList();
    }
    final List<String> names = new ArrayList<String>(argTypes.length);
    for (final Class argType : argTypes) {
      names.add(argType.getName());
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return names;
  }

  /**
   * Returns the exact runtime class of each argument, so primitive values appear as wrapper
   * classes, and a null element throws NullPointerException.
   */
  public static Class[] getRuntimeTypes(final Object[] parameters) {
    final Class[] parameterTypes = new Class[parameters.length];
    int index = 0;
    for (final Object value : parameters) {
      parameterTypes[index++] = value.getClass();
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return parameterTypes;
  }

  /**
   * Collects method names declared on the directly implemented interface with that name. Overloads
   * collapse into one name, and interfaces reached through superclasses or superinterfaces are
   * ignored.
   */
  public static Set<String> getInterfaceMethodNames(final Class type, final String interfaceName) {
    final Set<String> allMethods = new HashSet<String>();
    for (final Class<?> i : type.getInterfaces()) {
      if (interfaceName.equals(i.getName())) {
        for (final Method m : i.getDeclaredMethods()) {
          allMethods.add(m.getName());
          if (ReflectUtil.controlFlag != 0) {
            break;
          }
        }
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return allMethods;
  }

  /**
   * Loads className through object's class loader and looks for a method declared on that class
   * itself. If the exact argument types fail, it retries with widened ones: (ArrayList) also tries
   * (AbstractList), (AbstractCollection) and (Object).
   */
  public static Method findDeclaredMethod(final String className, final String methodName, final Object object, final Class... argTypes) throws ReflectionException2 {
    if (object == null) {
      throw new ReflectionException2(ReflectionHelper.encodedStrings[11]);
    }
    Class<?> cls = null;
    try {
      cls = Class.forName(className, true, object.getClass().getClassLoader());
      final Method m = cls.getDeclaredMethod(methodName, (Class<?>[])argTypes);
      m.setAccessible(true);
      return m;
    }
    catch (ClassNotFoundException e) {
      throw new ReflectionException2(ReflectionHelper.encodedStrings[5] + className + ReflectionHelper.encodedStrings[19] + object.getClass().getClassLoader() + ReflectionHelper.encodedStrings[18], e);
    }
    catch (NoSuchMethodException e) {
      // The retry needs at least one argument type to widen. Errors inside it are logged, and the
      // original NoSuchMethodException is reported.
      if (argTypes != null && argTypes.length > 0) {
        try {
          final Method m = findMethodInCombinations(cls, methodName, true, argTypes);
          if (m != null) {
            return m;
          }
        }
        catch (Exception ex) {
          ReflectionHelper.logger.error(String.format(ReflectionHelper.encodedStrings[20], ex), ex);
        }
      }
      throw new ReflectionException2(ReflectionHelper.encodedStrings[17] + methodName + ReflectionHelper.encodedStrings[21] + StringUtils.describeParameterTypes(argTypes) + ReflectionHelper.encodedStrings[22] + className + ReflectionHelper.encodedStrings[18], e);
    }
  }

  /**
   * Public-method counterpart of findDeclaredMethod: getMethod also finds public methods inherited
   * from superclasses and interfaces.
   */
  private static Method findPublicMethod(final String className, final String methodName, final Object object, final Class... argTypes) throws ReflectionException2 {
    Class<?> cls = null;
    if (object == null) {
      throw new ReflectionException2(ReflectionHelper.encodedStrings[11]);
    }
    try {
      cls = Class.forName(className, true, object.getClass().getClassLoader());
      final Method m = cls.getMethod(methodName, (Class<?>[])argTypes);
      m.setAccessible(true);
      return m;
    }
    catch (ClassNotFoundException e) {
      throw new ReflectionException2(ReflectionHelper.encodedStrings[5] + className + ReflectionHelper.encodedStrings[9] + object.getClass().getClassLoader() + "", e);
    }
    catch (NoSuchMethodException e) {
      if (argTypes != null && argTypes.length > 0) {
        try {
          final Method m = findMethodInCombinations(cls, methodName, false, argTypes);
          if (m != null) {
            return m;
          }
        }
        catch (Exception ex) {
          ReflectionHelper.logger.error(String.format(ReflectionHelper.encodedStrings[8], ex), ex);
        }
      }
      throw new ReflectionException2(ReflectionHelper.encodedStrings[7] + methodName + ReflectionHelper.encodedStrings[6] + className + "", e);
    }
    catch (Throwable e) {
      // Unlike findDeclaredMethod, other throwables, such as errors while initialising the loaded
      // class, are wrapped here as well.
      throw new ReflectionException2(ReflectionHelper.encodedStrings[10] + methodName + ReflectionHelper.encodedStrings[6] + className + "", e);
    }
  }

  // Collects argument type lists with arguments widened to their superclasses, up to 10 entries.
  private static void addSuperclassCombinations(final int pos, final Class<?>[] argTypes, final Set<ClassArrayKey> addTo) {
    // Works position by position on a copy: for (A, B), A is replaced with each of its
    // superclasses in turn, and at each step B is widened with that A; afterwards B alone is
    // widened with the original A. The unchanged list itself is not added.
    final Class[] currentList = copyClasses(argTypes);
    // An interface or primitive type has no superclass and stays as it is. Checking the size
    // before each add keeps the set at no more than MAX_COMBINATIONS (10) entries.
    while (currentList[pos].getSuperclass() != null && addTo.size() < MAX_COMBINATIONS) {
      currentList[pos] = currentList[pos].getSuperclass();
      addTo.add(new ClassArrayKey(currentList));
      if (pos >= currentList.length - 1) {
        continue;
      }
      addSuperclassCombinations(pos + 1, currentList, addTo);
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    // Widening the later positions with the original type at pos covers lists where only later
    // arguments change.
    if (pos < argTypes.length - 1 && addTo.size() < MAX_COMBINATIONS) {
      addSuperclassCombinations(pos + 1, argTypes, addTo);
    }
  }

  /**
   * Shallow copy, so widening one position does not alter the caller's array.
   */
  private static Class<?>[] copyClasses(final Class<?>[] original) {
    final Class[] copy = new Class[original.length];
    System.arraycopy(original, 0, copy, 0, copy.length);
    return copy;
  }

  /**
   * Tries each widened signature and returns the first that resolves, made accessible, or null if
   * none does. The set is a HashSet, so when several would match, the one returned depends on
   * iteration order rather than on closeness to the original types.
   */
  private static Method findMethodInCombinations(final Class<?> cls, final String methodName, final boolean isDeclared, final Class... argTypes) throws Exception {
    Method ret = null;
    final Set<ClassArrayKey> combinations = new HashSet<ClassArrayKey>();
    addSuperclassCombinations(0, argTypes, combinations);
    for (final ClassArrayKey args : combinations) {
      try {
        if (isDeclared) {
          ret = cls.getDeclaredMethod(methodName, args.types);
        }
        else {
          ret = cls.getMethod(methodName, args.types);
        }
        ret.setAccessible(true);
      }
      catch (NoSuchMethodException ex) {
        if (ReflectUtil.controlFlag == 0) {
          continue;
        }
      }
      break;
    }
    return ret;
  }

  /**
   * Direct interfaces only; returns null when none has the name.
   */
  public static Class findInterface(final Class type, final String name) {
    for (final Class iface : type.getInterfaces()) {
      if (iface.getName().equals(name)) {
        return iface;
      }
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return null;
  }

  /**
   * Builds a text summary listing the class name and its superclass chain up to the class named by
   * encodedStrings[16].
   */
  public static String describeClass(Class type) {
    final StringBuilder sb = new StringBuilder();
    sb.append(ReflectionHelper.encodedStrings[73]).append(type.getName()).append("");
    sb.append(ReflectionHelper.encodedStrings[71]);
    while (!type.getName().equals(ReflectionHelper.encodedStrings[16])) {
      sb.append(type.getName()).append("");
      type = type.getSuperclass();
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    sb.append("");
    sb.append(ReflectionHelper.encodedStrings[72]);
    final Class<?>[] ifaces = type.getInterfaces();
    for (final Class<?> iface : ifaces) {
      sb.append(iface.getName()).append("");
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    sb.append("");
    return sb.toString();
  }

  /**
   * Loads and initialises className through the target's own class loader, so the answer reflects
   * the type identity that loader sees. Throws ClassNotFoundException if that loader cannot find
   * the name.
   */
  public static boolean isInstanceOfName(final String className, final Object target) throws ClassNotFoundException {
    final Class<?> cls = Class.forName(className, true, target.getClass().getClassLoader());
    return cls.isAssignableFrom(target.getClass());
  }

  public static boolean isInstanceOf(final Class cls, final Object target) {
    return cls.isAssignableFrom(target.getClass());
  }

  /**
   * True when target is cls or a subtype of it; the argument order follows isAssignableFrom.
   */
  public static boolean isAssignableType(final Class cls, final Class target) {
    return cls.isAssignableFrom(target);
  }

  /**
   * Resolves rawClassName through the target's class loader, then delegates to lookup.
   */
  public static LookupResult lookupByName(final Object target, final String rawClassName, final String[] path) throws ClassNotFoundException {
    final Class<?> cls = Class.forName(rawClassName, true, target.getClass().getClassLoader());
    return lookup(target, cls, path);
  }

  /**
   * Runs a MemberLookup over the path and wraps its resolved member and target in a LookupResult,
   * or returns null when no member was resolved.
   */
  public static LookupResult lookup(final Object target, final Class cls, final String[] path) throws ClassNotFoundException {
    MemberLookup memberLookup;
    memberLookup = new MemberLookup(target, cls, path);
    memberLookup.resolve();
    LookupResult result = null;
    if (memberLookup.resolvedMember != null) {
      result = new LookupResult(memberLookup.resolvedMember, memberLookup.resolvedTarget, null);
    }
    return result;
  }

  /**
   * Class.forName with one argument uses ReflectionHelper's own class loader, which may not see
   * application classes; loadClassWith takes an explicit loader.
   */
  public static Class loadClass(final String className) throws ClassNotFoundException {
    return Class.forName(className);
  }

  public static Class loadClassWith(final String className, final boolean initBeforeReturn, final ClassLoader loader) throws ClassNotFoundException {
    return Class.forName(className, initBeforeReturn, loader);
  }

  /**
   * Collects declared fields from the class alone or, with checkHierarchy, from the class and
   * every superclass, subclass fields first. Names starting with encodedStrings[4] are skipped,
   * and each kept field is made accessible.
   */
  public static List<Field> getUsableFields(Class clazz, final boolean checkHierarchy) {
    // given class type, get field hierarchy
    final List<Field> fields = new ArrayList<Field>();
    hierarchy: {
      if (checkHierarchy) {
        while (clazz != null) {
          // Cached per class, so the same Field objects, with accessibility already set, are
          // handed to every caller.
          Field[] declaredFields = ReflectionHelper.declaredFieldCache.get(clazz);
          if (declaredFields == null) {
            declaredFields = clazz.getDeclaredFields();
            ReflectionHelper.declaredFieldCache.put(clazz, declaredFields);
          }
          for (final Field field : declaredFields) {
            if (field.getName().startsWith(ReflectionHelper.encodedStrings[4]) && ReflectUtil.controlFlag == 0) {
              continue;
            }
            if (!field.isAccessible()) {
              field.setAccessible(true);
            }
            fields.add(field);
            if (ReflectUtil.controlFlag != 0) {
              break;
            }
          }
          clazz = clazz.getSuperclass();
          if (ReflectUtil.controlFlag != 0) {
            break hierarchy;
          }
        }
        return fields;
      }
    }

    Field[] declaredFields = ReflectionHelper.declaredFieldCache.get(clazz);
    if (declaredFields == null) {
      declaredFields = clazz.getDeclaredFields();
      ReflectionHelper.declaredFieldCache.put(clazz, declaredFields);
    }
    for (final Field field : declaredFields) {
      if (field.getName().startsWith(ReflectionHelper.encodedStrings[4]) && ReflectUtil.controlFlag == 0) {
        continue;
      }
      if (!field.isAccessible()) {
        field.setAccessible(true);
      }
      fields.add(field);
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    return fields;
  }

  /**
   * Prints the class name, code location when known, direct interfaces, public methods, declared
   * methods, public fields and declared fields to standard output, and returns an empty string.
   */
  public static String dumpClassToStdout(final Class type) {
    System.out.println(ReflectionHelper.encodedStrings[99] + type.getName());
    if (type.getProtectionDomain() != null && type.getProtectionDomain().getCodeSource() != null) {
      System.out.println(ReflectionHelper.encodedStrings[111] + type.getProtectionDomain().getCodeSource().getLocation());
    }
    System.out.println(ReflectionHelper.encodedStrings[101]);

    for (final Class<?> iface : type.getInterfaces()) {
      System.out.println(ReflectionHelper.encodedStrings[107] + iface.getName());
      // When controlFlag is nonzero and the class has an interface, this flips the shared
      // AFastMethodInterceptor.flowToggle, which describeClassTo reads at its end.
      if (ReflectUtil.controlFlag != 0) {
        AFastMethodInterceptor.flowToggle = !AFastMethodInterceptor.flowToggle;
        break;
      }
    }
    System.out.println(ReflectionHelper.encodedStrings[97]);
    System.out.println(ReflectionHelper.encodedStrings[110]);

    for (final Method m : type.getMethods()) {
      System.out.println(ReflectionHelper.encodedStrings[103] + m.getName() + ReflectionHelper.encodedStrings[114] + m);
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    System.out.println(ReflectionHelper.encodedStrings[96]);
    System.out.println(ReflectionHelper.encodedStrings[109]);
    for (final Method m : type.getDeclaredMethods()) {
      System.out.println(ReflectionHelper.encodedStrings[105] + m.getName() + ReflectionHelper.encodedStrings[114] + m);
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    System.out.println(ReflectionHelper.encodedStrings[100]);
    System.out.println(ReflectionHelper.encodedStrings[108]);
    for (final Field f : type.getFields()) {
      System.out.println(ReflectionHelper.encodedStrings[102] + f.getName() + ReflectionHelper.encodedStrings[114] + f);
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    System.out.println(ReflectionHelper.encodedStrings[106]);
    System.out.println(ReflectionHelper.encodedStrings[113]);

    for (final Field f : type.getDeclaredFields()) {
      System.out.println(ReflectionHelper.encodedStrings[104] + f.getName() + ReflectionHelper.encodedStrings[114] + f);
      if (ReflectUtil.controlFlag != 0) {
        break;
      }
    }
    System.out.println(ReflectionHelper.encodedStrings[98]);
    System.out.println(ReflectionHelper.encodedStrings[112] + type.getName());
    return "";
  }

  /**
   * Appends the class name, code location, superclass, interfaces, declared methods and declared
   * annotations, then recurses into the superclass. A superclass whose name starts with
   * encodedStrings[84] only gets a short line while the flag is zero.
   */
  public static void describeClassTo(final Class type, final StringBuilder sb) {
    // The flag is read once here, so the loops below behave the same even after a recursive call
    // changes the shared value.
    int flag = ReflectUtil.controlFlag;
    sb.append(ReflectionHelper.encodedStrings[73]).append(type.getName()).append(ReflectionHelper.encodedStrings[93]);
    if (type.getProtectionDomain() != null && type.getProtectionDomain().getCodeSource() != null) {
      sb.append(ReflectionHelper.encodedStrings[87]).append(type.getProtectionDomain().getCodeSource().getLocation()).append(ReflectionHelper.encodedStrings[81]);
    }
    sb.append(ReflectionHelper.encodedStrings[89]).append(type.getSuperclass()).append(ReflectionHelper.encodedStrings[81]);
    sb.append(ReflectionHelper.encodedStrings[90]);
    for (final Class<?> iface : type.getInterfaces()) {
      sb.append(ReflectionHelper.encodedStrings[82]).append(iface.getName()).append(ReflectionHelper.encodedStrings[75]);
      if (flag != 0) {
        break;
      }
    }
    sb.append(ReflectionHelper.encodedStrings[79]);
    sb.append(ReflectionHelper.encodedStrings[80]);
    for (final Method m : type.getDeclaredMethods()) {
      sb.append(ReflectionHelper.encodedStrings[76]).append(m.getName()).append(ReflectionHelper.encodedStrings[94]).append(m).append(ReflectionHelper.encodedStrings[77]);
      if (flag != 0) {
        break;
      }
    }
    sb.append(ReflectionHelper.encodedStrings[86]);
    sb.append(ReflectionHelper.encodedStrings[88]);

    for (final Annotation annotation : getAnnotationArray(type)) {
      sb.append(ReflectionHelper.encodedStrings[85]).append(annotation.annotationType().getName()).append(ReflectionHelper.encodedStrings[94]).append(annotation).append(ReflectionHelper.encodedStrings[75]);
      if (flag != 0) {
        break;
      }
    }
    sb.append(ReflectionHelper.encodedStrings[92]);
    sb.append(ReflectionHelper.encodedStrings[74]).append(type.getName()).append(ReflectionHelper.encodedStrings[95]);
    final Class superClazz = type.getSuperclass();

    // Recursion ends at a class with no superclass.
    if (superClazz == null) {
      return;
    }
    final String superClassName = superClazz.getName();
    if (superClassName.startsWith(ReflectionHelper.encodedStrings[84])) {
      sb.append(ReflectionHelper.encodedStrings[83]).append(superClassName).append(ReflectionHelper.encodedStrings[78]);
      if (flag != 0) {
        sb.append(ReflectionHelper.encodedStrings[91]).append(superClassName).append(ReflectionHelper.encodedStrings[77]);
        describeClassTo(superClazz, sb);
      }
    }
    else {
      sb.append(ReflectionHelper.encodedStrings[91]).append(superClassName).append(ReflectionHelper.encodedStrings[77]);
      describeClassTo(superClazz, sb);
    }
    // With flowToggle set, writes the flag read on entry plus one back to ReflectUtil.controlFlag.
    // Inner calls write first and the outermost writes last, so entry value 0 ends as 1, which
    // changes the loops of every method here that reads the flag.
    if (AFastMethodInterceptor.flowToggle) {
      flag++;
      ReflectUtil.controlFlag = flag;
    }
  }

  /**
   * Copies the cached declared-annotation list into a new array, holding only annotations whose
   * references are still live.
   */
  private static Annotation[] getAnnotationArray(final Class clazz) {
    final List<Annotation> annotations = getCachedDeclaredAnnotations(clazz);
    return annotations.toArray(new Annotation[annotations.size()]);
  }

  /**
   * Caches getDeclaredAnnotations per Method object, and the cached array itself is returned to
   * callers.
   */
  private static Annotation[] getMethodAnnotations(final Method m) {
    Annotation[] annotations = ReflectionHelper.methodAnnotationCache.get(m);
    if (annotations == null) {
      annotations = m.getDeclaredAnnotations();
      if (annotations == null) {
        annotations = new Annotation[0];
      }
      ReflectionHelper.methodAnnotationCache.put(m, annotations);
    }
    return annotations;
  }

  /**
   * Caches getDeclaredMethods per annotation type, returning the cached array itself.
   */
  private static Method[] getAnnotationMethods(final Class<? extends Annotation> annotationClass) {
    Method[] methods = ReflectionHelper.annotationMethodCache.get(annotationClass);
    if (methods == null) {
      methods = annotationClass.getDeclaredMethods();
      if (methods == null) {
        methods = new Method[0];
      }
      ReflectionHelper.annotationMethodCache.put(annotationClass, methods);
    }
    return methods;
  }

  /**
   * Package-level access to the shallow copy helper.
   */
  static Class[] copyClassArray(final Class[] original) {
    return copyClasses(original);
  }

  /**
   * Returns the string's characters. Only when there is exactly one character is it XORed with
   * 0x2B; empty and longer strings pass through unchanged.
   */
  private static char[] toXorCharArray(final String str) {
    final char[] chars = str.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x2B;
    }
    return chars;
  }

  /**
   * XORs each character in place with a key chosen by position modulo 5 (43, 75, 40, 115, then 43
   * again), so position 7 uses 40. A one-character input from toXorCharArray comes back unchanged,
   * because its two XORs with 43 cancel. The result is interned, so equal strings share one
   * instance.
   */
  private static String fromXorChars(final char[] in) {
    for (int i = 0; i < in.length; i++) {
      int calcKey;
      switch (i % 5) {
        case 0:
          calcKey = 43;
          break;
        case 1:
          calcKey = 75;
          break;
        case 2:
          calcKey = 40;
          break;
        case 3:
          calcKey = 115;
          break;
        default:
          calcKey = 43;
          break;
      }
      in[i] = (char) (in[i] ^ calcKey);
    }
    return new String(in).intern();
  }

  /**
   * Creates every cache before any method uses it. The encodedStrings initializer above has
   * already run, since static initializers execute in source order.
   */
  static
  {
    EMPTY_STRINGS = new String[0];
    ReflectionHelper.methodCache = new Cache<Class, Cache<MethodCacheKey, Method>>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
    ReflectionHelper.resultCache = new Cache<Class, Cache<String, Object>>();
    ReflectionHelper.parameterTypeCache = new ConcurrentHashMap<String, Class[]>();
    ReflectionHelper.parameterValueCache = new ConcurrentHashMap<String, Object[]>();
    ReflectionHelper.pathCache = new ConcurrentHashMap<String, String[]>();
    ReflectionHelper.fieldCache = new Cache<Class, ConcurrentMap<String, Field>>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
    ReflectionHelper.supertypeNameCache = new Cache<Class, String[]>();
    ReflectionHelper.interfaceNameCache = new Cache<Class, String[]>();
    ReflectionHelper.nameCache = new Cache<Class, String[]>();
    // Default logger until initLogger replaces it.
    logger = new NamedLogger(ReflectionHelper.encodedStrings[122]);
    MISSING_METHOD = null;
    MISSING_FIELD = null;
    ReflectionHelper.missingFieldException = new ReflectionException2(ReflectionHelper.encodedStrings[127], true);
    ReflectionHelper.missingMethodException = new ReflectionException2(ReflectionHelper.encodedStrings[125], true);
    ReflectionHelper.methodAnnotationCache = new Cache<Method, Annotation[]>(ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.WEAK);
    ReflectionHelper.annotationMethodCache = new Cache<Class<? extends Annotation>, Method[]>(ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.WEAK);
    ReflectionHelper.declaredFieldCache = new Cache<Class, Field[]>(32, ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.WEAK);
    simpleNameCache = new Cache<Class<?>, String>();
    allAnnotationCache = new Cache<Class<?>, List<WeakReference<Annotation>>>(ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.STRONG);
    declaredAnnotationCache = new Cache<Class<?>, List<WeakReference<Annotation>>>(ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.STRONG);
    try {
      MISSING_METHOD = ReflectionHelper.class.getDeclaredMethod("");
      MISSING_FIELD = ReflectionHelper.class.getDeclaredField("");
      if (MISSING_FIELD == null || MISSING_METHOD == null) {
        throw new IllegalStateException(ReflectionHelper.encodedStrings[126]);
      }
    }
    catch (Exception ex) {
      // A failure here aborts class initialisation with IllegalStateException, and later uses of
      // the class then fail with NoClassDefFoundError.
      ReflectionHelper.logger.debug(fromXorChars(toXorCharArray("")), ex);
      throw new IllegalStateException(ex);
    }
    // A fresh Object that no lookup returns, so identity checks against it are unambiguous.
    NULL_SENTINEL = new Object();
    ReflectionHelper.placeholderKey = fromXorChars(toXorCharArray(""));
  }
  /**
   * Alias of invokeOrLog: it logs non-quiet failures and returns null instead of throwing.
   */
  public static Object callMethod(final Logger classLogger, final Object target, final String methodName) {
    return invokeOrLog(classLogger, target, methodName);
  }

  /**
   * Alias of getFieldValueOrLog, with a hierarchy search and logging of non-quiet failures.
   */
  public static Object readField(final Logger classLogger, final Object target, final String fieldName) {
    return getFieldValueOrLog(classLogger, target, fieldName);
  }

  /**
   * Direct interfaces only, through implementsInterfaceMatching.
   */
  public static boolean declaresMatchingBusinessInterface(final Class clazz, final StringMatch matcher) {
    return implementsInterfaceMatching(clazz, matcher);
  }

  /**
   * Also walks the superclasses, through inheritsInterfaceMatching, unlike the method above.
   */
  public static boolean implementsMatchingInterface(final Class clazz, final StringMatch matcher) {
    return inheritsInterfaceMatching(clazz, matcher);
  }

  /**
   * Superclass chain only; the class's own name is not tested.
   */
  public static boolean extendsMatchingClass(final Class clazz, final StringMatch matcher) {
    return inheritsFromMatching(clazz, matcher);
  }

  public static boolean isSubclassOfNamed(final Class clazz, final String superName) {
    return inheritsFromNamed(clazz, superName);
  }

  /**
   * Declared annotations of the class only.
   */
  public static boolean hasAnnotation(final Class clazz, final String annotationName) {
    return hasAnnotationNamed(clazz, annotationName);
  }

  public static void describe(final Class type, final StringBuilder sb) {
    describeClassTo(type, sb);
  }

  /**
   * Searches the class and then its superclasses for the first non-null member value.
   */
  public static Object getAnnotationAttribute(final Class clazz, final Set<String> annotationNames, final String annotationMember) throws ReflectionException2 {
    return getInheritedAnnotationValue(clazz, annotationNames, annotationMember);
  }

  /**
   * This and the next three methods are aliases of resolveChain, each running
   * resolveChainReporting without settings.
   */
  public static Object getChainValue(final Object target, final String[] chain) throws ReflectionException2 {
    return resolveChain(target, chain);
  }

  public static Object getTypedValue(final Object target, final String[] chain) throws ReflectionException2 {
    return resolveChain(target, chain);
  }

  public static Object getValue(final Object target, final String[] chain) throws ReflectionException2 {
    return resolveChain(target, chain);
  }

  public static Object invokeWithStrings(final Object target, final String[] chain) throws ReflectionException2 {
    return resolveChain(target, chain);
  }

  /**
   * Returns null instead of rethrowing when the exception reports isSuppressed(); any other
   * ReflectionException2 propagates.
   */
  public static Object resolveChainQuiet(final Object target, final String[] chain) throws ReflectionException2 {
    try {
      return resolveChain(target, chain);
    } catch (ReflectionException2 e) {
      if (e.isSuppressed()) {
        return null;
      }
      throw e;
    }
  }

  /**
   * This and the next two methods delegate to invokeChain; the array forms wrap their input with
   * Arrays.asList.
   */
  public static Object getChainedValue(final Object target, final List<String> methodNames) throws ReflectionException2 {
    return invokeChain(target, methodNames);
  }

  public static Object invokeMethodChain(final Object target, final String[] methodNames) throws ReflectionException2 {
    return invokeChain(target, Arrays.asList(methodNames));
  }

  public static Object resolveMethodChain(final Object target, final String[] methodNames) throws ReflectionException2 {
    return invokeChain(target, Arrays.asList(methodNames));
  }

  /**
   * Declared on the runtime class only, with no superclass search.
   */
  public static Object getDeclaredFieldValue(final Object target, final String fieldName) throws ReflectionException2 {
    return getFieldValueChecked(target, fieldName, false);
  }

  public static Object getValue(final Object target, final String fieldName) throws ReflectionException2 {
    return getFieldValue(target, fieldName);
  }

  public static Object getValue(final Object target, final String fieldName, final boolean checkHierarchy) throws ReflectionException2 {
    return getFieldValueChecked(target, fieldName, checkHierarchy);
  }

  /**
   * Tries each name in order with a hierarchy search and returns the first field that resolves,
   * even when its value is null. If every name fails, the last failure is thrown; an empty array
   * throws a new exception naming the empty list.
   */
  public static Object getFirstValue(final Object target, final String[] fieldNames) throws ReflectionException2 {
    ReflectionException2 failure = null;
    for (final String fieldName : fieldNames) {
      try {
        return getFieldValueChecked(target, fieldName, true);
      } catch (ReflectionException2 e) {
        failure = e;
      }
    }
    if (failure == null) {
      throw new ReflectionException2(Arrays.toString(fieldNames));
    }
    throw failure;
  }

  /**
   * Tries each no-argument method in order. A method that throws counts as a failure, and the next
   * name is tried.
   */
  public static Object invokeFirstMethod(final Object target, final String[] methodNames) throws ReflectionException2 {
    ReflectionException2 failure = null;
    for (final String methodName : methodNames) {
      try {
        return invokeNoArgMethod(target, methodName);
      } catch (ReflectionException2 e) {
        failure = e;
      }
    }
    if (failure == null) {
      throw new ReflectionException2(Arrays.toString(methodNames));
    }
    throw failure;
  }

  public static Object invokeFirstNamed(final Object target, final String[] methodNames) throws ReflectionException2 {
    return invokeFirstMethod(target, methodNames);
  }

  public static Object invokeGetter(final Object target, final String methodName) throws ReflectionException2 {
    return invokeNoArgMethod(target, methodName);
  }

  /**
   * Looks the method up on owner when it is given, otherwise on clazz, through invokeMethodOf with
   * checkHierarchy true.
   */
  public static Object invokeStaticMethod(final Class clazz, final Class owner, final String methodName, final Class[] argTypes, final Object[] args) throws ReflectionException2 {
    return invokeMethodOf(owner != null ? owner : clazz, null, methodName, argTypes, args);
  }

  /**
   * Goes through invokeMethod, so it uses no method cache and returns null for a null target.
   */
  public static Object invokeWithArgs(final Object target, final String methodName, final Class[] argTypes, final Object[] args) throws ReflectionException2 {
    return invokeMethod(target, methodName, argTypes, args);
  }

  public static <T> T newInstance(final Class<T> clazz) throws IllegalAccessException, InstantiationException {
    return instantiate(clazz);
  }
  /**
   * Uses the cached path, unlike invokeMethod with argument arrays.
   */
  public static Object invokeMethod(final Object target, final String methodName) throws ReflectionException2 {
    return invokeNoArgMethod(target, methodName);
  }

  public static Object getFieldValue(final Object target, final String fieldName, final boolean checkHierarchy) throws ReflectionException2 {
    return getFieldValueChecked(target, fieldName, checkHierarchy);
  }

  /**
   * Starts the lookup from clazz rather than the target's runtime class.
   */
  public static Object getFieldValue(final Class clazz, final Object target, final String fieldName, final boolean checkHierarchy) throws ReflectionException2 {
    return resolveFieldValue(clazz, target, fieldName, checkHierarchy);
  }
  public static boolean isSubclassOf(final Class clazz, final String superName) {
    return inheritsFromNamed(clazz, superName);
  }

  /**
   * Checks the directly declared interfaces of the class and of each superclass.
   */
  public static boolean implementsInterface(final Class clazz, final String interfaceName) {
    return inheritsInterfaceNamed(clazz, interfaceName);
  }

  /**
   * Matches interface names from the flattened supertype list; superclass names are not part of
   * that list.
   */
  public static boolean isInHierarchy(final Class clazz, final String typeName) {
    return hasSupertypeNamed(clazz, typeName);
  }
}
