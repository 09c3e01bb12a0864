/*
 * Holds the details of one intercepted call. initialize stores the intercepted object and
 * arguments, and the getters then derive host, port, path, query string, class name, identity,
 * display name and method name by reflection on arguments[0], arguments[1] and the target. Each
 * result is cached in a field until reset clears it for reuse. A reflection failure is logged at
 * debug level and leaves the field null, so a later call tries again. toString calls every getter,
 * so it also fills those caches, and subclasses can override getQueryString, getTarget and
 * fetchArguments to change where values come from.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractInterceptContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.net.URI;

public class HttpRequestContext extends AbstractInterceptContext {

    protected static final Logger logger = Logger.getLogger(decodeChars(toXorCharArray("")));
    private static final Class[] EMPTY_CLASSES = new Class[0];

    /**
     * Lazily filled caches, where null means either not computed yet or a failed attempt.
     */
    protected String host;
    protected String port;
    protected String queryString;
    protected String path;
    protected String className;
    protected String identity;
    protected String displayName;
    protected String methodName;

    protected Object target;
    /**
     * Set by initialize. arguments[0] is treated as the request object and arguments[1] is read by
     * most getters, so these need at least two elements and a prior initialize call.
     */
    protected Object[] arguments;
    protected Object[] targetArguments;

    @Override
	public void reset() {
    	int x = toggleCounter;
        // Clears every cached value and reference so a pooled context carries nothing from the
        // previous call.
        host = null;
        port = null;
        queryString = null;
        path = null;
        className = null;
        identity = null;
        displayName = null;
        methodName = null;
        target = null;
        arguments = null;
        this.targetArguments = null;
        if(AFastMethodInterceptor.toggleFlag) {
            x++;
            toggleCounter = x;
            }
    }

    /**
     * Only the intercepted object and arguments are kept, and the other parameters are ignored.
     * Returning this lets the caller chain from the same instance.
     */
    public TransactionContext3 initialize(InterceptionContext interceptionContext, Object interceptedObject, String interceptedClass, String interceptedMethod, Object[] interceptedArguments) {
        arguments = interceptedArguments;
        target = interceptedObject;
        return this;
    }

    public String getHost() {
        if (host == null) {
            // One parseUri call fills both host and port, so whichever getter runs first also
            // fills the other field.
            parseUri();
        }
        return host;
    }

    public String getPort() {
        if (port == null) {
            parseUri();
        }
        return port;
    }

    public String getQueryString() {
        if (queryString == null) {
            Object value = null;
            try {
                // Calls the no-argument method named by strings[0] on the second argument and
                // caches the value's toString form.
                value = ReflectionHelper.invokeNoArg(arguments[1], strings[0]);
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[1], e);
                }
            }
            if (value != null) {
                queryString = value.toString();
            }
        }
        return queryString;
    }

    public Object[] getTargetArguments() {
        if (targetArguments == null) {
            try {
                Object result = fetchArguments();

                // Only an Object[] result is kept. Anything else, including null, leaves the cache
                // empty, so the next call runs fetchArguments again.
                if (result instanceof Object[]) {
                    targetArguments = (Object[]) result;
                }
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[2], e);
                }
            }
        }

        return targetArguments;
    }

    public Object[] getArguments() {
        return getTargetArguments();
    }

    public String getUri() {
        return getPath();
    }

    protected Object fetchArguments() throws ReflectionException2 {
        if (target != null) {
            // The method is looked up on the superclass of the target's class and called with no
            // arguments. The empty Class array also serves as the empty argument array.
            return ReflectionHelper.invokeMethodOfQuiet(target.getClass().getSuperclass(), target, strings[3], EMPTY_CLASSES, EMPTY_CLASSES);
        } else {
            return null;
        }
    }

    public String getPath() {
        if (path == null) {
            try {
                String preURI = (String) ReflectionHelper.getPathValue(arguments[1], strings[15]);
                // A value without a leading slash gets one added. For example, "items" becomes
                // "/items", and the builder is sized to exactly length + 1.
                if (preURI.charAt(0) == '/' && toggleCounter == 0) {
                    path = preURI;
                } else {
                    StringBuilder temp = new StringBuilder(preURI.length() + 1);
                    temp.append('/').append(preURI);
                    path = temp.toString();
                }
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[14] + arguments[1]);
                }
            }
        }
        return path;
    }

    public String getClassName() {
        if (className == null) {
            // Uses the runtime class of arguments[0]. This is also the prefix of the identity
            // string in toString.
            className = getRequestObject().getClass().getName();
        }

        return className;
    }
    
    public String getIdentity() {
        if (identity == null) {
               try {
                   Object method = getTarget();
    
                   if(method != null) {
                       // Combines the result of a no-argument call on the target object from
                       // getTarget with the suffix strings[7]. When getTarget returns null,
                       // identity stays null.
                       identity = ReflectionHelper.invokeNoArgMethod(method, strings[8]).toString() + strings[7];
                       }
                   } catch(ReflectionException2 e) {
                       logger.debug(strings[6]);
                   }
               }
        
        return identity;
    }

    public String getMethodName() {
        if (methodName == null) {
            try {
                Object method = getTarget();

                if (method != null) {
                    // getTarget must yield a java.lang.reflect.Method here, and the annotation
                    // value is read from that method using strings[11] and strings[13].
                    methodName = (String) ReflectionHelper.getMethodAnnotationValue((Method) method, strings[11],
                            strings[13]);
                }
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[12] + getClassName(), e);
                }
            }
        }

        return methodName;
    }


    public String getDisplayName() {
        if (displayName == null) {
            try {
                // Uses the same annotation lookup as getMethodName, but on the request object
                // instead of the target method.
                displayName = (String) ReflectionHelper.getAnnotationValue(getRequestObject(), strings[11],
                        strings[13]);
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[23] + getClassName(), e);
                }
            }
        }

        return displayName;
    }

    protected Object getTarget() {
        try {
            // This base version logs every failure at debug level, and the subclass override
            // splits failures into expected and unexpected ones.
            return ReflectionHelper.getPathValue(target, strings[4]);
        } catch (ReflectionException2 e) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[5], e);
            }
            return null;
        }
    }

    protected Object getRequestObject() {
        return arguments[0];
    }

    protected void parseUri() {
        try {
            Object uri = ReflectionHelper.invokeNoArg(arguments[1], strings[9]);
            // The instanceof test already rules out null. A result of any other type leaves host
            // and port null, so each later getter call parses again.
            if (uri != null && uri instanceof URI) {
                URI requestURI = (URI) uri;
                host = requestURI.getHost();
                // java.net.URI reports -1 when no port is given, so port then becomes "-1", not
                // null.
                port = Integer.toString(requestURI.getPort());
            }
        } catch (ReflectionException2 e) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[10], e);
            }
        }
    }
    
   @Override
   public String toString() {
	int x = toggleCounter;

   	StringBuilder sb = new StringBuilder();
       // Every getter below may trigger lazy reflection, so building the string fills the cached
       // fields as a side effect.
       sb.append(strings[16]);

       sb.append(strings[22]).append(getHost()).append(':').append(getPort()).append('\'');
       sb.append(strings[18]).append(getPath()).append('\'');
       sb.append(strings[19]).append(getQueryString()).append('\'');
       sb.append(strings[20]).append(getClassName()).append('.').append(getIdentity()).append('\'');
       
       // Display name and method name are added only when non-empty. The second getDisplayName
       // call reads the cached field.
       if(!StringUtils.isEmpty(getDisplayName())) {
           sb.append(strings[21]).append(getDisplayName()).append('\'');           
       		}
       
       if(!StringUtils.isEmpty(getMethodName())) {
           sb.append(strings[17]).append(getMethodName()).append('\'');           
       		}

       sb.append(']');

       String temp = sb.toString();

       if(x != 0) {
           AFastMethodInterceptor.toggleFlag = (!AFastMethodInterceptor.toggleFlag);
       	}

       return temp;
   	}

  public static int toggleCounter = 0;
  /**
   * Decoded once during class initialization. The index of each entry is fixed by the getters that
   * read it, so the entries must stay in this order.
   */
  private static final String [] strings = {
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray("")), 
  	decodeChars(toXorCharArray(""))};

private static char[] toXorCharArray(String str) {
    final char xorMask = 0x37;
    char[] chars = str.toCharArray();
    // Only a one-character array is masked with 0x37. Longer arrays are returned as they are.
    if (chars.length == 1) {
        chars[0] = (char) (chars[0] ^ xorMask);
    }
    return chars;
}

// Decodes an encoded string constant with a repeating five-value key.
private static String decodeChars(char[] chars) {
    for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
        int key;
        // The key depends on the index modulo 5. For example, index 7 gives 7 % 5 = 2, which uses
        // 59, and the array is changed in place.
        switch (i % 5) {
            case 0:
                key = 71;
                break;
            case 1:
                key = 14;
                break;
            case 2:
                key = 59;
                break;
            case 3:
                key = 73;
                break;
            default:
                key = 55;
                break;
        }
        chars[i] = (char) (chars[i] ^ key);
    }
    // Interning makes equal decoded constants share one String instance.
    return new String(chars).intern();
}

}
