/*
 * Decides whether one invocation satisfies every data condition of a rule. For each
 * MethodDataConfig, extractValue picks the return value or a parameter from the
 * MethodExecutionEnvironment. That value becomes a string either directly or through a reflective
 * getter chain, and the string must pass the config's StringMatch. A missing value, a null chain
 * result, a failed match or a ReflectionException2 makes the whole check return false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class MethodDataMatcher
{
    /**
     * The logger category text comes from the same decoder as the message labels.
     */
    private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));
    
    /**
     * Configs are checked in list order, and the first failure ends the loop, so an empty list
     * yields true. A null list or a config with a null match throws NullPointerException, which
     * this method does not catch.
     */
    public static boolean matchAll(List<MethodDataConfig> dataConfigList, MethodExecutionEnvironment env)
    {
        // Read once at entry. When set, the loop returns true right after the first config that
        // passes and skips the rest.
        boolean debugFlag = MethodDataConfig.debugFlag;
        try
        {
            for (MethodDataConfig dataConfig : dataConfigList)
            {
                Object rawDataObject = extractValue(dataConfig, env);
                // A null value fails the whole check, and this includes a position beyond the
                // parameter count.
                if(rawDataObject==null)
                {
                    if(log.isDebugEnabled())
                        log.debug(((String)strings[5]));
                    return false;
                }
                if(log.isDebugEnabled())
                    log.debug(((String)strings[4])+rawDataObject);

                Object objectStateValue = null;
                // With no getters, the raw value's toString is matched. Otherwise resolveChain
                // walks the getter names starting from the raw object, and a failure along the way
                // surfaces as ReflectionException2.
                if(dataConfig.getObjectStateGetters() == null || dataConfig.getObjectStateGetters().length == 0)
                    objectStateValue = rawDataObject.toString();
                else
                    objectStateValue = ReflectionHelper.resolveChain(rawDataObject, dataConfig.getObjectStateGetters());

                if(log.isDebugEnabled())
                    log.debug(((String)strings[0])+objectStateValue);

                // A chain that ends in null fails the check rather than being matched as text.
                if(objectStateValue==null)
                {
                    return false;
                }
                if(log.isDebugEnabled())
                    log.debug(((String)strings[2])+dataConfig.getMatch()+((String)strings[1])+objectStateValue.toString());

                if(! dataConfig.getMatch().matchString(objectStateValue.toString()))
                {
                    return false;
                }
                if(debugFlag)
                {
                    return true;
                }
            }
            return true;
        }
        catch (ReflectionException2 e)
        {
            // Suppressed reflection errors fail quietly, while others are logged as warnings
            // before returning false.
            if(!e.isSuppressed())
                log.warn(((String)strings[3]),e);
            return false;
        }
    }

    /**
     * Returns the return value when the config asks for it, otherwise the parameter at the
     * config's position. A position past the end gives null; for example, position 2 with two
     * parameters. A negative position throws ArrayIndexOutOfBoundsException, and a null parameter
     * array throws NullPointerException.
     */
    public static Object extractValue(MethodDataConfig dataConfig, MethodExecutionEnvironment env)
    {
        Object returnedObject = null;
        if(dataConfig.isReturnValue2())
        {
            returnedObject = env.getReturnValue();
        }
        else
        {
            int pos = dataConfig.getPosition2();
            Object[] params = env.getParamValues();
            if(pos < params.length)
            {
                returnedObject = params[pos];
            }
        }
        return returnedObject;
    }

    private static final String strings[] = {
           decodeString(decodeChars("")) /* 0 */,
           decodeString(decodeChars("")) /* 1 */,
           decodeString(decodeChars("")) /* 2 */,
           decodeString(decodeChars("")) /* 3 */,
           decodeString(decodeChars("")) /* 4 */,
           decodeString(decodeChars(""))/* 5 */,
           
       };

       /**
        * Only a one-character input is altered, XORed with 36. Other lengths reach decodeString
        * unchanged.
        */
       private static char[] decodeChars(String encodedString)
       {
           char[] result = encodedString.toCharArray();
           if (result.length == 1)
           {
               result[0] ^= 36;
           }
           return result;
       }

       /**
        * XORs each char in place with a key picked by index modulo 5 (index 0 uses 18, index 6
        * uses 43), then interns the result.
        */
       private static String decodeString(char[] data) {
           for (int i = 0, n = data.length; i < n; i++) {
               int key;
               switch (i % 5) {
                   case 0: key = 18; break;
                   case 1: key = 43; break;
                   case 2: key = 62; break;
                   case 3: key = 95; break;
                   default: key = 36; break;
               }
               data[i] ^= key;
           }
           return new String(data).intern();
       }
}
