/*
 * Holds one data-gathering condition for a POJO match rule: which invocation value to read (a
 * parameter position or the return value), an optional chain of getter names to apply to that
 * value, and the string match the result must satisfy. Instances are built either from a
 * controller match condition or directly from getters and a match. MethodDataMatcher reads them
 * through getPosition2, isReturnValue2, getObjectStateGetters and getMatch. Static label strings
 * are produced at class load by a per-character XOR pass and are used only by toString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.ArrayFiller;

public class MethodDataConfig
{
    /**
     * Zero-based index into the invocation's parameter array. It is read only when returnValue is
     * false, and the two-argument constructor leaves it at 0.
     */
    private int position;

    /**
     * When true, the return value is examined instead of a parameter. The two-argument constructor
     * leaves it false.
     */
    private boolean returnValue;

    /**
     * Getter names resolved in order against the gathered object. Null or empty means the object's
     * own toString is matched.
     */
    private String[] objectStateGetters;

    private StringMatch match;

    /**
     * Copies the position, the return-value choice and the getter chain from the condition's
     * gatherer config, and the match from the condition itself. A null gatherer config or data
     * transformer throws NullPointerException here.
     */
    public MethodDataConfig(MethodInvocationDataMatchCondition matchCondition)
    {
        boolean debugFlag = MethodDataConfig.debugFlag;

        position = matchCondition.getMethodDataGathererConfig().getPosition();
        returnValue = matchCondition.getMethodDataGathererConfig().isReturnValue();
        objectStateGetters = matchCondition.getMethodDataGathererConfig().getObjectDataTransformer().getObjectStateGetterMethods();
        match = matchCondition.getMatch();
        if(debugFlag)
            AFastMethodInterceptor.stateFlag = !AFastMethodInterceptor.stateFlag;
    }
    
    /**
     * Builds a config that reads parameter 0, since position and returnValue keep their defaults
     * of 0 and false.
     */
    public MethodDataConfig(String[] objectStateGetters, StringMatch match)
    {
        super();
        this.objectStateGetters = objectStateGetters;
        this.match = match;
    }

    public int getPosition2()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public String[] getObjectStateGetters()
    {
        return objectStateGetters;
    }

    public void setObjectStateGetters(String[] objectStateGetter)
    {
        this.objectStateGetters = objectStateGetter;
    }

    public StringMatch getMatch()
    {
        return match;
    }

    public void setMatch(StringMatch match)
    {
        this.match = match;
    }

    public boolean isReturnValue2()
    {
        return returnValue;
    }

    @Override
    public String toString()
    {
        boolean debugFlag = MethodDataConfig.debugFlag;
        // Joins the labels with position, the getter array as rendered by ArrayFiller.asString,
        // and the match. The returnValue field is not part of the text.
        String result = ((String)strings[1])+position+((String)strings[0])+ArrayFiller.asString((Object)objectStateGetters)+((String)strings[2])+match+"";
        if(AFastMethodInterceptor.stateFlag)
            MethodDataConfig.debugFlag = !debugFlag;

        return result;
    }
    
    public static boolean debugFlag;

    /**
     * Labels are built once at class load by the decoder below, and each is addressed by its
     * trailing index.
     */
    private static final String strings[] = {
               decodeString("".toCharArray()) /* 0 */,
               decodeString("".toCharArray()) /* 1 */,
               decodeString("".toCharArray())/* 2 */,
           };

           /**
            * Changes the array in place by XORing each char with one of five keys, chosen by index
            * modulo 5. For example, index 7 gives 7 % 5 = 2 and key 25. The result is interned so
            * that equal texts share one instance.
            */
           private static String decodeString(char[] data) {
               for (int i = 0, n = data.length; i < n; i++) {
                   int key;
                   switch (i % 5) {
                       case 0: key = 10; break;
                       case 1: key = 2; break;
                       case 2: key = 25; break;
                       case 3: key = 84; break;
                       default: key = 40; break;
                   }
                   data[i] ^= key;
               }
               return new String(data).intern();
           }
}
