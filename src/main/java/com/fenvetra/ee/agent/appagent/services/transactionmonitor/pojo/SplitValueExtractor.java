/*
 * Turns one numeric split operation into a string for transaction naming. extractFromEnvironment
 * unpacks a MethodExecutionEnvironment and passes the invoked object, the class and method names
 * and the parameters to extractData. extractData switches on the operation type to return names, a
 * stack trace or depth, an object description, or a value read from the invoked object or a
 * parameter through extractFromArgs. Failures inside extractData and extractFromArgs are logged
 * and become null or a fallback value rather than being thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SplitValueExtractor
{

    private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));
    
    /**
     * Extracts a split value from the invocation data according to the split operation type.
     */
    public static String extractData(Object invokedOn, String className, String methodName, Object[] params, int splitOperationType, String splitData, String methodNameContext)
    {
        if(log.isDebugEnabled())
            log.debug(((String)strings[1])+splitOperationType+((String)strings[2])+splitData+"");

        try
        {
            // Type 0 gives null. Type 9 gives class name plus method name, and 8 gives the short
            // type name plus method name. Type 7 gives the method name, 6 the current thread's
            // stack trace, and 5 its depth. Type 4 gives the short type name and 3 an object
            // description. Type 2 reads the invoked object and 1 a parameter. Unknown types give
            // null.
            switch (splitOperationType)
            {
                case 0:
                    return null;
                
                case 9:
                    return className+""+methodName;
                    
                case 8:
                    String classType = resolveTypeName(invokedOn, className);
                    return classType + ""+ methodName;
                    
                case 7:
                    return methodName;
    
                case 6:
                    return StackTraceCapture.captureStackTrace(Thread.currentThread());
    
                case 5:
                    return String.valueOf(StackTraceCapture.getStackDepth(Thread.currentThread()));
    
                case 4:
                {
                    return resolveTypeName(invokedOn, className);
                }
    
                case 3:
                    return ClassInfoUtil.getObjectDescription(invokedOn, className);
                    
                case 2: // handle params and params=
                    // With no path, the invoked object's toString is returned. With a path, the
                    // value is resolved reflectively starting from the invoked object.
                    if(StringUtils.isEmpty(splitData))
                    {
                        return extractFromArgs(invokedOn, className, methodName, params, true, 0, true, null, methodNameContext);
                    }
                    else
                    {
                        return extractFromArgs(invokedOn, className, methodName, params, true, 0, false, splitData, methodNameContext);
                    }
    
                case 1:
                    
                    // splitData is either a bare parameter index, such as 2, which returns that
                    // parameter as a string, or an index and a path joined by the separator label
                    // and split into at most two parts. If neither form yields an index, the break
                    // leads to null.
                    if(StringUtils.isEmpty(splitData))
                        return null;
    
                    int argNum = StringUtils.getInt(splitData, -1);
                    if(argNum!=-1)
                        return extractFromArgs(invokedOn, className, methodName, params, false, argNum, true, null, methodNameContext);
    
                    String[] argSplits = StringSplitter.split(splitData, ((String)strings[3]), 2);
                    if(argSplits.length >= 2)
                    {
                        argNum = StringUtils.getInt(argSplits[0], -1);
                        if(argNum!=-1)
                            return extractFromArgs(invokedOn, className, methodName, params, false, argNum, false, argSplits[1], methodNameContext);
                    }
                    break;
                    
                default:
            }
        }
        catch (Exception e)
        {
            log.warn(((String)strings[0]),e);
        }
        return null;
    }

    /**
     * Uses the runtime class's simple name when an instance exists, and otherwise derives the name
     * from className.
     */
    private static String resolveTypeName(Object invokedOn, String className) throws ReflectionException2
    {
        String classType;
        if(invokedOn != null)
            classType = ReflectionHelper.getSimpleName(invokedOn.getClass());
        else
            classType = className.substring(className.lastIndexOf("") + 1);
        return classType;
    }

    /**
     * Picks the data object: the invoked object when useInvokedObject is set, otherwise
     * args[argNum]. A null object returns defaultValue, which callers pass as methodNameContext.
     * With returnArgAsString set, the object's toString is returned; otherwise nextPath is
     * resolved with ReflectionHelper.getPathValue.
     */
    private static String extractFromArgs(Object invokedCall, String className, String methodName, Object[] args, boolean useInvokedObject, int argNum, boolean returnArgAsString, String nextPath, String defaultValue)
    {
        if(log.isDebugEnabled())
            log.debug(((String)strings[7])+MethodExecutionEnvironment.toString(invokedCall, className, methodName, args, null, null)+((String)strings[11])+useInvokedObject+((String)strings[9])+argNum+((String)strings[6])+((String)strings[8])+returnArgAsString+((String)strings[4])+nextPath+((String)strings[12])+defaultValue+"");

        try
        {
            Object dataObject = null;
            if(useInvokedObject) // the data is taken from the invoked object itself
            {
                dataObject = invokedCall;
            }
            else if(args.length > argNum)
            {
                dataObject = args[argNum];
            }
            else
            {
                // An out-of-range index, such as argNum 3 with three arguments, leaves dataObject
                // null, so defaultValue is returned.
                log.debug(((String)strings[10])+argNum+((String)strings[5])+args.length+"");
            }

            if(dataObject == null)
                return defaultValue;

            if(returnArgAsString)
                return dataObject.toString();
            
            // resolve the path
            Object nextObj = ReflectionHelper.getPathValue(dataObject, nextPath);
            // A null path result returns null, not defaultValue.
            if( nextObj == null)
                return null;
            else
                return nextObj.toString();
        }
        catch(Throwable t)
        {
            // Throwable is caught, so a negative index, a null argument array, a failing toString
            // or a reflection error all end with defaultValue.
            log.warn(((String)strings[0]),t);
        }
        return defaultValue;
    }

    /**
     * True when StringUtils.toInt reads the text as zero or greater.
     */
    public static boolean hasIndex(String splitEnvConfig)
    {
        return StringUtils.toInt(splitEnvConfig) >= 0;
    }
    
    /**
     * methodNameContext becomes the fallback for the parameter-based types when the chosen object
     * is null or extraction fails.
     */
    public static String extractFromEnvironment(MethodExecutionEnvironment env, int splitOperationType, String splitData, String methodNameContext)
    {
        return extractData(env.getInvokedObject(), env.getClassName(), env.getMethodName(), 
                env.getParamValues(), splitOperationType, splitData, methodNameContext);
    }
    
    private static final String strings[] = {
           decodeString(decodeChars("")) /* 0 */,
           decodeString(decodeChars("")) /* 1 */,
           decodeString(decodeChars("")) /* 2 */,
           decodeString(decodeChars("")) /* 3 */,
           decodeString(decodeChars("")) /* 4 */,
           decodeString(decodeChars("")) /* 5 */,
           decodeString(decodeChars("")) /* 6 */,
           decodeString(decodeChars("")) /* 7 */,
           decodeString(decodeChars("")) /* 8 */,
           decodeString(decodeChars("")) /* 9 */,
           decodeString(decodeChars("")) /* 10 */,
           decodeString(decodeChars("")) /* 11 */,
           decodeString(decodeChars(""))/* 12 */,
       };

       /**
        * Only a one-character input is altered, XORed with 74. Other lengths pass through
        * unchanged.
        */
       private static char[] decodeChars(String encodedString)
       {
           char[] result = encodedString.toCharArray();
           if (result.length == 1)
           {
               result[0] ^= 74;
           }
           return result;
       }

       /**
        * XORs each char in place with a key picked by index modulo 5 (index 1 uses 17, index 5
        * uses 106), then interns the result.
        */
       private static String decodeString(char[] data) {
           for (int i = 0, n = data.length; i < n; i++) {
               int key;
               switch (i % 5) {
                   case 0: key = 106; break;
                   case 1: key = 17; break;
                   case 2: key = 62; break;
                   case 3: key = 78; break;
                   default: key = 74; break;
               }
               data[i] ^= key;
           }
           return new String(data).intern();
       }
}
