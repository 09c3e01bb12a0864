package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorKey;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.ObjectEquality;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ErrorRecord implements ErrorKey
{
    private final List<String> causeNames;
    private int cachedHash = -1;

    public ErrorRecord(MBeanManager error)
    {
        this.causeNames = new ArrayList<String>(5);

        collectCauses(error);
    }

    private void collectCauses(Throwable rootCause)
    {
        Throwable cause = rootCause;
        while (cause != null)
        {
            MBeanManager error = (MBeanManager) cause;
            this.causeNames.add(error.getErrorName());

            cause = cause.getCause();
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        ErrorRecord record = (ErrorRecord) o;
        if (!ObjectEquality.areEqual(this.causeNames, record.causeNames)) return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        if (this.cachedHash == -1)
        {
            this.cachedHash = CollectionUtil.hashCodeOf((Collection) this.causeNames);
        }
        return this.cachedHash;
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(strings[1]);
        buf.append(strings[0]).append(CollectionUtil.toString((Collection) this.causeNames));
        buf.append(']');
        return buf.toString();
    }

    private static final String[] strings = new String[] { decrypt(""), decrypt("") };

    // Decodes an obfuscated string constant by XOR with a repeating five-value key.
    private static String decrypt(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
