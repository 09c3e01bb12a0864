/*
 * Reads names from a wrapped object through chains of reflective no-arg calls and exposes them as
 * a NameAccessor. Each name getter starts at fieldName, follows a fixed chain and ends at
 * valueFieldName, then turns the result into a string with WebServiceReflector.getValueString.
 * getFullName goes through innerFieldName and nestedFieldName, getSimpleName skips
 * nestedFieldName, and getAlias uses altFieldName in place of innerFieldName. On a
 * ReflectionException2 each getter returns "" and logs a warning unless the exception is flagged
 * as suppressed. The location accessors and setPath throw UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveNameAccessor
        implements NameAccessor
{
    private static final Logger log;
    private static final Class[] singleStringArgTypes;
    private static final Class[] twoStringArgTypes;
    /**
     * The object every chain starts from; set only by the constructor.
     */
    private Object target;
    public static final String nestedFieldName;
    public static final String extraFieldName;
    public static final String innerFieldName;
    public static final String fieldName;
    public static final String altFieldName;
    public static final String spareFieldName;
    public static final String otherFieldName;
    public static final String valueFieldName;
    public static int flowCounter;
    private static final String[] strings;

    static
    {
        // Three warning prefixes: index 0 for getSimpleName, 1 for getFullName, 2 for getAlias.
        String[] arrayOfString = new String[3];
        spareFieldName = decode(toChars(""));
        otherFieldName = decode(toChars(""));
        valueFieldName = decode(toChars(""));
        innerFieldName = decode(toChars(""));
        extraFieldName = decode(toChars(""));
        altFieldName = decode(toChars(""));
        fieldName = decode(toChars(""));
        nestedFieldName = decode(toChars(""));
        arrayOfString[0] = decode(toChars(""));
        arrayOfString[1] = decode(toChars(""));
        arrayOfString[2] = decode(toChars(""));
        strings = arrayOfString;
        log = Logger.getLogger(decode(toChars("")));
        singleStringArgTypes = new Class[] { String.class };
        twoStringArgTypes = new Class[] { String.class, String.class };
    }

    public ReflectiveNameAccessor(Object target)
    {
        this.target = target;
    }

    public String getFullName()
    {
        try
        {
            // Call order, innermost first: fieldName, innerFieldName, nestedFieldName,
            // valueFieldName.
            return WebServiceReflector.getValueString(ReflectionHelper.invokeNoArgMethod(ReflectionHelper.invokeNoArgMethod(ReflectionHelper.invokeNoArgMethod(ReflectionHelper.invokeNoArgMethod(this.target, fieldName), innerFieldName), nestedFieldName), valueFieldName));
        }
        catch (ReflectionException2 e) {
            // Suppressed failures return "" without logging; others log the message and the stack
            // trace.
            if (!e.isSuppressed()) {
                log.warn(strings[1] + e.getMessage(), e);
            }
        }return "";
    }

    public String getSimpleName()
    {
        try
        {
            // Same chain as getFullName without the nestedFieldName step.
            return WebServiceReflector.getValueString(ReflectionHelper.invokeNoArgMethod(ReflectionHelper.invokeNoArgMethod(ReflectionHelper.invokeNoArgMethod(this.target, fieldName), innerFieldName), valueFieldName));
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                log.warn(strings[0] + e.getMessage(), e);
            }
        }return "";
    }

    public String getAlias()
    {
        try
        {
            // Reads through altFieldName where getSimpleName uses innerFieldName.
            return WebServiceReflector.getValueString(ReflectionHelper.invokeNoArgMethod(ReflectionHelper.invokeNoArgMethod(ReflectionHelper.invokeNoArgMethod(this.target, fieldName), altFieldName), valueFieldName));
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                log.warn(strings[2] + e.getMessage(), e);
            }
        }return "";
    }

    /**
     * Only the name getters are supported; this and the other location accessors always throw.
     */
    public String getPath()
    {
        throw new UnsupportedOperationException();
    }

    public String getQuery()
    {
        throw new UnsupportedOperationException();
    }

    public String getHost()
    {
        throw new UnsupportedOperationException();
    }

    public String getPort()
    {
        throw new UnsupportedOperationException();
    }

    public void setPath(String path)
    {
        throw new UnsupportedOperationException();
    }

    public String getProtocol()
    {
        throw new UnsupportedOperationException();
    }

    // Prepares a masked constant; single-character values get an extra XOR.
    private static char[] toChars(String paramString)
    {
        // Fresh array for decode to change in place; a one-character value gets an extra XOR with
        // 0x7d.
        char[] arrayOfChar = paramString.toCharArray();
        if (arrayOfChar.length == 1) {
            arrayOfChar[0] ^= 0x7d;
        }
        return arrayOfChar;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(char[] arrayOfChar)
    {
        // XORs each char with a key chosen by its index mod 5 (118, 14, 47, 11, 125) and interns
        // the result.
        for (int i = 0; i < arrayOfChar.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 125;
                    break;
            }
            arrayOfChar[i] = (char) (arrayOfChar[i] ^ key);
        }
        return new String(arrayOfChar).intern();
    }
}
