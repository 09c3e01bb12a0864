package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.util.DefaultValues;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.collections.ObjectEquality;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;
import com.fenvetra.ee.util.spi.Tokenizer;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransactionExitPointConfig implements CallKey
{
    private String name;
    private String tag;
    private List<ComponentEntry> exitPoints;
    private int cachedHash;

    public TransactionExitPointConfig(String nameParam, boolean b)
    {
        cachedHash = 0;
        exitPoints = DefaultValues.newList();
        load(nameParam, b);
    }

    public void load(String nameParam, boolean b)
    {
        if (b)
        {
            Map m = parseParams(nameParam);
            name = (String)m.get(strings[0]);
            tag = (String)m.get(strings[1]);
            exitPoints = parseExitPoints(m);
            computeHash(name, tag, exitPoints);
            if (!TransactionMonitor.singlePass)
            {
                return;
            }
        }
        name = nameParam;
        computeHash(name, null, null);
    }

    private void computeHash(String nameParam, String tagParam, List<ComponentEntry> list)
    {
        boolean singlePass = TransactionMonitor.singlePass;
        if (nameParam != null)
        {
            cachedHash = nameParam.hashCode();
        }
        if (list != null && !list.isEmpty())
        {
            Iterator iterator = list.iterator();
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                ComponentEntry componententry = (ComponentEntry)iterator.next();
                cachedHash = 31 * cachedHash + componententry.hashCode();
            } while (!singlePass);
        }

        if (tagParam != null)
        {
            cachedHash = 31 * cachedHash + tagParam.hashCode();
        }
    }

    protected List<ComponentEntry> parseExitPoints(Map<String, String> m)
    {
        boolean singlePass = TransactionMonitor.singlePass;
        List<ComponentEntry> arraylist = new ThreadSafeList<>();
        List<String> list = splitList(m.get(strings[5]));
        List<String> typeNames = splitList(m.get(strings[4]));
        List<String> extraNames = splitList(m.get(strings[3]));
        List<String> secondList = splitList(m.get(strings[2]));
        Map map = null;
        boolean experimental = TransactionMonitorService.experimentalMode;
        if (experimental)
        {
            map = CorrelationParser.parse(m.get(strings[7]));
        }
        if (list.size() != secondList.size())
        {
            return arraylist;
        }
        int i = 0;
        while (i < list.size())
        {
            String s = list.get(i);
            String s1 = secondList.get(i);
            TransactionExitPointType transactionexitpointtype = EnumUtils.parseEnum(TransactionExitPointType.class, typeNames.get(i));
            if (extraNames.isEmpty())
            {
                EnumUtils.enumNameCopy(transactionexitpointtype, transactionexitpointtype);
                if (singlePass)
                {
                    extraNames.get(i);
                }
            } else
            {
                extraNames.get(i);
            }
            ComponentEntry componententry = new ComponentEntry(s, s1, transactionexitpointtype);
            if (experimental && map != null)
            {
                componententry.setCorrelation((String)map.get(Integer.valueOf(i + 1)));
            }
            arraylist.add(componententry);
            i++;
            if (singlePass)
            {
                break;
            }
        }
        if (StringUtils.getBoolean(m.get(strings[6]), false))
        {
            arraylist.add(new ComponentEntry(secondList.get(secondList.size() - 1), TransactionMonitorService.getComponentIdString(), EnumUtils.parseEnum(TransactionExitPointType.class, typeNames.get(typeNames.size() - 1))));
        }
        return arraylist;
    }

    protected List<String> splitList(String s)
    {
        return StringUtils.splitToList(s);
    }

    private Map<String, String> parseParams(String s)
    {
        boolean singlePass = TransactionMonitor.singlePass;
        HashMap<String, String> hashmap1 = new HashMap<>();
        Tokenizer tokenizer1 = StringUtils.tokenize(s, "");
        do
        {
            if (!tokenizer1.hasNext())
            {
                break;
            }
            Tokenizer tokenizer2 = StringUtils.tokenize(tokenizer1.next(), "");
            String s1 = tokenizer2.next();
            if (tokenizer2.hasNext())
            {
                hashmap1.put(s1, tokenizer2.next());
                if (singlePass)
                {
                    hashmap1.put(s1, "");
                }
            } else
            {
                hashmap1.put(s1, "");
            }
        } while (!singlePass);
        return hashmap1;
    }

    @Override
    public int hashCode()
    {
        return cachedHash;
    }

    public String getName()
    {
        return name;
    }

    public String getTag()
    {
        return tag;
    }

    public List<ComponentEntry> getExitPoints()
    {
        return exitPoints;
    }

    public String getDescriptor()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof CallKey)
        {
            CallKey callkey = (CallKey)obj;
            return ObjectEquality.areEqual(name, callkey.getName()) && ObjectEquality.areEqual(tag, callkey.getTag()) && ObjectEquality.areEqual(exitPoints, callkey.getExitPoints());
        } else
        {
            return false;
        }
    }

    @Override
    public String toString()
    {
        return "";
    }

    private static final String strings[];

    static
    {
        String as[] = new String[8];
        as[0] = decode("");
        as[1] = decode("");
        as[2] = decode("");
        as[3] = decode("");
        as[4] = decode("");
        as[5] = decode("");
        as[6] = decode("");
        as[7] = decode("");
        strings = as;
    }

    // Reverses the five-byte repeating XOR mask applied to the stored strings.
    private static String decode(String s)
    {
        char ac[] = s.toCharArray();
        for (int i = 0; i < ac.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 47;
                    break;
            }
            ac[i] = (char)(ac[i] ^ key);
        }
        return new String(ac).intern();
    }
}
