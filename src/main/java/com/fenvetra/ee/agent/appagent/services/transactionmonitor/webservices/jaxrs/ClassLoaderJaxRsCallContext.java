/*
 * Extends HttpRequestContext to read the query string and the invocation target through different
 * reflective paths, and to get target arguments in a different way. It loads a class through the
 * target's class loader and passes that class as the single parameter type of a reflective call on
 * the target's superclass. Each class loader's lookup result is cached, so later calls skip the
 * load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;

public class ClassLoaderJaxRsCallContext extends HttpRequestContext {
 public static final String targetClassName = decodeChars("".toCharArray());
 /**
  * Cached when loading returns null, so that a lookup already tried can be told apart from one not
  * yet made, for which the cache returns null.
  */
 private static final Object NO_CLASS_MARKER = new Object();

 /**
  * Both keys and values are held weakly, so a class loader can still be collected. Once an entry
  * is cleared, the next call loads the class again.
  */
 private static final Cache<ClassLoader, Object> classLoaderCache = new Cache<ClassLoader, Object>(ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.WEAK);

 @Override
 public String getQueryString() {
     // Computed once after each reset. If reflection yields null or fails, the field stays null
     // and the next call tries again.
     if (queryString == null) {
         Object value = null;
         try {
             // Reads the value at the reflective path strings[5] from the second intercepted
             // argument.
             value = ReflectionHelper.getPathValue(arguments[1], strings[5]);

         } catch (ReflectionException2 e) {
             if (logger.isDebugEnabled()) {
                 logger.debug(strings[4], e);
             }
         }
         if (value != null) {
             queryString = value.toString();
         }
     }
     return queryString;
 }


 @Override
 protected Object getTarget() {
     try {
         return ReflectionHelper.getPathValue(target, strings[1]);
     } catch (ReflectionException2 e) {
         // Failures the helper marks as expected are not logged, and unexpected ones are logged as
         // errors. Both return null.
         if (!e.isExpected()) {
             logger.error(strings[0], e);
         }
         return null;
     }
 }

 @Override
 protected Object fetchArguments() throws ReflectionException2 {
     // With no second argument there is nothing to pass, so the method returns null, which
     // getTargetArguments treats as no arguments.
     if (arguments[1] != null) {
         ClassLoader classLoader = target.getClass().getClassLoader();
         Object pClass = classLoaderCache.get(classLoader);

         if (pClass == null) {
             try {
                 pClass = ReflectionHelper.loadClassWith(targetClassName, true, classLoader);
                 if (pClass != null) {
                     classLoaderCache.put(classLoader, pClass);
                     if(toggleCounter != 0)
                     	classLoaderCache.put(classLoader, NO_CLASS_MARKER);
                 } else {
                     classLoaderCache.put(classLoader, NO_CLASS_MARKER);
                 }
             } catch (ClassNotFoundException e) {
                 // Nothing is cached on this path, so a later call retries the load. The wrapped
                 // exception reaches the ReflectionException2 handler in getTargetArguments.
                 throw new ReflectionException2(strings[2], e);
             }
         }

         if ((pClass != null) && (pClass != NO_CLASS_MARKER)) {
             // The method is resolved on the superclass of the target's class, with the loaded
             // class as its only parameter type and arguments[1] as the value.
             return ReflectionHelper.invokeMethodOfQuiet(target.getClass().getSuperclass(), target, strings[3], new Class[]{(Class) pClass}, new Object[]{arguments[1]});
         }
     }

     return null;
 }

  private static final String [] strings = {
  	decodeChars("".toCharArray()), 
  	decodeChars("".toCharArray()), 
  	decodeChars("".toCharArray()), 
  	decodeChars("".toCharArray()), 
  	decodeChars("".toCharArray()), 
  	decodeChars("".toCharArray())};

	// Decodes an encoded string constant with a repeating five-value key.
	private static String decodeChars(char[] chars) {
	    // The key cycles by index modulo 5, so index 6 gives 6 % 5 = 1 and uses 104. The input
	    // array is overwritten in place.
	    for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
	        int key;
	        switch (i % 5) {
	            case 0:
	                key = 43;
	                break;
	            case 1:
	                key = 104;
	                break;
	            case 2:
	                key = 39;
	                break;
	            case 3:
	                key = 23;
	                break;
	            default:
	                key = 22;
	                break;
	        }
	        chars[i] = (char) (chars[i] ^ key);
	    }
	    // Interning returns the canonical String instance, so equal decoded constants share one
	    // object.
	    return new String(chars).intern();
	}

}
