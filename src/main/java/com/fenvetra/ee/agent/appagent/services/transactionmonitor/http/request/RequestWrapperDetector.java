/*
 * Decides whether a servlet request is one of a fixed set of wrapper classes and whether that
 * wrapper satisfies its WrapperAccessSpec. A request whose own class name is in the detector map
 * is tested directly. Otherwise a reference class is loaded through the request's class loader,
 * cached per loader, and FieldChainResolver searches the request's fields for an instance of that
 * class. Field chains are cached per request class. The wrapper's class name then selects the
 * spec, and the spec's matches result is the answer. Each instance remembers its outcome: after a
 * match or any thrown error, it stops checking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

class RequestWrapperDetector {
   private static Logger logger;
   /**
    * Shared by all instances and keyed by request class; it holds field chains that lead to the
    * wrapper.
    */
   private static final CacheMap<Class, List<Field>> fieldCache;
   private static final com.fenvetra.ee.agent.util.reflect.FieldChainResolver reflector;
   private static final String[] strings = new String[]{
           decodeXor(toCharsXor("")), 
           decodeXor(toCharsXor("")), 
           decodeXor(toCharsXor("")), 
           decodeXor(toCharsXor("")), 
           decodeXor(toCharsXor("")), 
           decodeXor(toCharsXor(""))
           };
   private static final String wrapperClassName;
   /**
    * Paired by index with detectors, so both arrays must keep the same order and length.
    */
   private static final String[] wrapperClassNames;
   private static final WrapperAccessSpec[] detectors;
   private static final Map<String, WrapperAccessSpec> detectorsByClassName;
   /**
    * One loaded reference class per class loader, shared across instances.
    */
   private static final ConcurrentMap<ClassLoader, Class<?>> classCache;
   /**
    * Sentinel stored when loading fails, so a loader that lacks the class is not asked again; this
    * detector's own class serves as the marker.
    */
   private static final Class<?> missingClass;
   /**
    * Used when the request class has a null (bootstrap) class loader.
    */
   private static ClassLoader fallbackClassLoader;
   private static final com.fenvetra.ee.agent.util.reflect.FieldSearchFilter fallbackAccessor;
   private final Object target;
   private boolean matched;
   private boolean failed;
   private Class<?> wrapperClass;
   private Object wrapper;
   private WrapperAccessSpec spec;
   private final Class<?> targetClass;
   private List<Field> cachedFields;

   static {
      wrapperClassName = decodeXor(toCharsXor(""));
      logger = Logger.getLogger(decodeXor(toCharsXor("")));
      wrapperClassNames = new String[]{
              decodeXor(toCharsXor("")), 
              decodeXor(toCharsXor("")), 
              decodeXor(toCharsXor("")), 
              decodeXor(toCharsXor(""))
              };
      // Each spec is a chain of FIELD or METHOD access steps, each naming a member from strings.
      detectors = new WrapperAccessSpec[]{
              new WrapperAccessSpec(new String[][]{{WrappedServletRequestParamSafetyTester.AccessType.FIELD.toString(), strings[1]}}), 
              new WrapperAccessSpec(new String[][]{{WrappedServletRequestParamSafetyTester.AccessType.FIELD.toString(), strings[4]}}), 
              new WrapperAccessSpec(new String[]{WrappedServletRequestParamSafetyTester.AccessType.METHOD.toString(), strings[3]}, 
                    new String[]{WrappedServletRequestParamSafetyTester.AccessType.FIELD.toString(), strings[5]}), 
              new WrapperAccessSpec(new String[]{WrappedServletRequestParamSafetyTester.AccessType.FIELD.toString(), strings[2]}, 
                    new String[]{WrappedServletRequestParamSafetyTester.AccessType.FIELD.toString(), strings[0]})
              };
      fieldCache = new CacheMap();
      // Must run after wrapperClassNames and detectors are assigned, since it reads both.
      detectorsByClassName = buildDetectorMap();
      classCache = new Cache();
      missingClass = RequestWrapperDetector.class;
      fallbackClassLoader = new FallbackClassLoader();
      reflector = new com.fenvetra.ee.agent.util.reflect.FieldChainResolver();
      fallbackAccessor = new WrapperSearchFilter();
      reflector.setLogger(new LoggerAdapter(logger));
   }

   /**
    * Pairs name i with spec i. Duplicate names would keep only the later spec.
    */
   private static Map<String, WrapperAccessSpec> buildDetectorMap() {
      Map map = new HashMap(4);

      for(int index = 0; index < wrapperClassNames.length; ++index) {
         map.put(wrapperClassNames[index], detectors[index]);
      }

      return map;
   }

   /**
    * The target must be non-null because its class is read immediately.
    */
   RequestWrapperDetector(Object target) {
      this.target = target;
      this.targetClass = target.getClass();
   }

   /**
    * A ClassNotFoundException is logged once per loader, and then the sentinel is cached in place
    * of the class.
    */
   private Class<?> loadWrapperClass() {
      ClassLoader classLoader = this.targetClass.getClassLoader();
      if(classLoader == null) {
         classLoader = fallbackClassLoader;
      }

      Class loadedClass = classCache.get(classLoader);
      if(loadedClass == null) {
         try {
            loadedClass = classLoader.loadClass(wrapperClassName);
         } catch (ClassNotFoundException e) {
            logger.error(e.toString(), e);
            loadedClass = missingClass;
         }

         classCache.put(classLoader, loadedClass);
      }

      return loadedClass;
   }

   /**
    * The first call picks the wrapper: the target itself when its class has a spec, otherwise an
    * object found by reflection. A wrapper found by reflection gets its spec from its own class
    * name. Any Throwable sets failed, and later calls return false without retrying.
    */
   boolean isWrapper() {
      if(!this.matched && !this.failed) {
         try {
            if(this.wrapper == null) {
               this.spec = detectorsByClassName.get(this.targetClass.getName());
               if(this.spec != null) {
                  this.wrapper = this.target;
               }

               // a target whose class is in the detector map is checked as it is
               if(this.spec == null || HttpRequestInfo.debugSwitch) {
                  if(this.wrapperClass == null) {
                     this.wrapperClass = this.loadWrapperClass();
                  }

                  // Without the reference class there is nothing to search for, so wrapper stays
                  // null and matched stays false.
                  if(this.wrapperClass != missingClass) {
                     this.wrapper = this.createWrapper();
                  }
               }
            }

            if(this.wrapper != null) {
               this.matched = this.matchesSpec();
            }
         } catch (Throwable e) {
            logger.error(e.toString(), e);
            this.failed = true;
         }
      }

      return this.matched;
   }

   /**
    * A cached field chain for this request class is followed directly. Otherwise a reflective
    * search runs, and fieldCache is passed along to it.
    */
   private Object createWrapper() throws IllegalAccessException {
      Object result = null;
      if(this.cachedFields == null) {
         this.cachedFields = fieldCache.get(this.targetClass);
      }

      if(this.cachedFields != null) {
         result = reflector.resolve(this.target, this.cachedFields);
      } else {
         result = reflector.search(this.target, 3, this.wrapperClass, fallbackAccessor, fieldCache);
      }

      return result;
   }

   /**
    * Keeps a spec already found from the target's own class; otherwise looks one up by the
    * wrapper's class name. If neither exists, the result is false.
    */
   private boolean matchesSpec() throws com.fenvetra.ee.agent.util.reflect.ReflectionAccessException {
      boolean result = false;
      if(this.spec == null) {
         this.spec = detectorsByClassName.get(this.wrapper.getClass().getName());
      }

      if(this.spec != null) {
         result = this.spec.matches(this.wrapper);
      }

      return result;
   }

   /**
    * Returns the shared map itself, not a copy.
    */
   static Map getDetectorMap() {
      return detectorsByClassName;
   }

   /**
    * A single-character input has that character XORed with 24 here before decodeXor applies its
    * own key. Longer inputs pass through unchanged.
    */
   private static char[] toCharsXor(String text) {
      char[] chars = text.toCharArray();
      if(chars.length == 1) {
         chars[0] ^= 24;
      }

      return chars;
   }

   // decodes the stored strings with a repeating five-value xor key
   private static String decodeXor(char[] chars) {
      // Overwrites the given array in place and interns the result, so equal constants share one
      // String instance.
      char[] buffer = chars;
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         char[] out = buffer;
         int position = index;

         char key;
         switch(index % 5) {
         case 0:
            key = 49;
            break;
         case 1:
            key = 43;
            break;
         case 2:
            key = 63;
            break;
         case 3:
            key = 29;
            break;
         default:
            key = 24;
            break;
         }

         out[position] = (char)(buffer[index] ^ key);
      }

      String result = new String(buffer);
      return result.intern();
   }
}
