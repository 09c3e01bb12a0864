/*
 * Builds a call key describing a transaction exit point from a parameter string, or from a plain
 * name. With parse set, load splits the string into key/value pairs, reads name and tag, and turns
 * parallel lists into ComponentEntry items. The hash is computed once in computeHash and returned
 * by hashCode, while equals compares name, tag and exit points with any CallKey.
 * TransactionMonitor.singlePass cuts each loop short after its first item.
 */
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
    /**
     * Fixed by computeHash during load and returned as is by hashCode.
     */
    private int cachedHash;

    public TransactionExitPointConfig(String nameParam, boolean parse)
    {
        cachedHash = 0;
        // Starting with an empty list means a config loaded with parse false still returns a
        // non-null exit point list.
        exitPoints = DefaultValues.newList();
        load(nameParam, parse);
    }

    public void load(String nameParam, boolean parse)
    {
        // The parsed path sets all three fields. The hash covers name, each entry in order, then
        // tag.
        if (parse)
        {
            Map params = parseParams(nameParam);
            name = (String)params.get(strings[0]);
            tag = (String)params.get(strings[1]);
            exitPoints = parseExitPoints(params);
            computeHash(name, tag, exitPoints);
            // With singlePass on, control falls through, so name is replaced by the raw string and
            // the hash is recomputed from the name alone.
            if (!TransactionMonitor.singlePass)
            {
                return;
            }
        }
        // Only name and the hash change here. tag and exitPoints keep whatever they held before.
        name = nameParam;
        computeHash(name, null, null);
    }

    private void computeHash(String nameParam, String tagParam, List<ComponentEntry> list)
    {
        boolean singlePass = TransactionMonitor.singlePass;
        // A null name leaves the previous cachedHash as the starting value instead of resetting
        // it.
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
                ComponentEntry entry = (ComponentEntry)iterator.next();
                // Entry order changes the result, e.g. a name hash of 5, one entry hash of 2 and a
                // tag hash of 3 give 31*5+2 = 157, then 31*157+3 = 4870.
                cachedHash = 31 * cachedHash + entry.hashCode();
            } while (!singlePass);
        }

        if (tagParam != null)
        {
            cachedHash = 31 * cachedHash + tagParam.hashCode();
        }
    }

    protected List<ComponentEntry> parseExitPoints(Map<String, String> params)
    {
        boolean singlePass = TransactionMonitor.singlePass;
        List<ComponentEntry> entries = new ThreadSafeList<>();
        // The four lists are read positionally: index i in list, secondList and typeNames together
        // describe the i-th entry.
        List<String> list = splitList(params.get(strings[5]));
        List<String> typeNames = splitList(params.get(strings[4]));
        List<String> extraNames = splitList(params.get(strings[3]));
        List<String> secondList = splitList(params.get(strings[2]));
        Map correlations = null;
        boolean experimental = TransactionMonitorService.experimentalMode;
        if (experimental)
        {
            // Correlations are parsed only in experimental mode; otherwise the map stays null and
            // no entry gets one.
            correlations = CorrelationParser.parse(params.get(strings[7]));
        }
        // Mismatched name and id counts give an empty list rather than a partial one.
        if (list.size() != secondList.size())
        {
            return entries;
        }
        int i = 0;
        while (i < list.size())
        {
            String componentName = list.get(i);
            String componentId = secondList.get(i);
            // typeNames needs at least as many items as list, or get(i) throws.
            TransactionExitPointType exitPointType = EnumUtils.parseEnum(TransactionExitPointType.class, typeNames.get(i));
            if (extraNames.isEmpty())
            {
                EnumUtils.enumNameCopy(exitPointType, exitPointType);
                if (singlePass)
                {
                    extraNames.get(i);
                }
            } else
            {
                extraNames.get(i);
            }
            ComponentEntry entry = new ComponentEntry(componentName, componentId, exitPointType);
            if (experimental && correlations != null)
            {
                // Correlation keys start at 1, so the entry at index 0 takes correlations.get(1).
                entry.setCorrelation((String)correlations.get(Integer.valueOf(i + 1)));
            }
            entries.add(entry);
            i++;
            if (singlePass)
            {
                break;
            }
        }
        // When the boolean parameter is true (it defaults to false), one more entry is appended.
        // It uses the last secondList item, this agent's component id and the last type name, so
        // both lists must be non-empty.
        if (StringUtils.getBoolean(params.get(strings[6]), false))
        {
            entries.add(new ComponentEntry(secondList.get(secondList.size() - 1), TransactionMonitorService.getComponentIdString(), EnumUtils.parseEnum(TransactionExitPointType.class, typeNames.get(typeNames.size() - 1))));
        }
        return entries;
    }

    /**
     * Kept protected so a subclass can change how list values are split without touching the
     * parsing logic.
     */
    protected List<String> splitList(String s)
    {
        return StringUtils.splitToList(s);
    }

    private Map<String, String> parseParams(String s)
    {
        boolean singlePass = TransactionMonitor.singlePass;
        HashMap<String, String> params = new HashMap<>();
        // The outer tokenizer yields one pair at a time, and each pair is split again into a key
        // and an optional value.
        Tokenizer pairs = StringUtils.tokenize(s, "");
        do
        {
            if (!pairs.hasNext())
            {
                break;
            }
            Tokenizer pair = StringUtils.tokenize(pairs.next(), "");
            String key = pair.next();
            // A key with no value part is stored with an empty string value.
            if (pair.hasNext())
            {
                params.put(key, pair.next());
                // Under singlePass the value just stored is overwritten with an empty string and
                // the loop stops after this first pair.
                if (singlePass)
                {
                    params.put(key, "");
                }
            } else
            {
                params.put(key, "");
            }
        } while (!singlePass);
        // A later pair with a repeated key overwrites the earlier one, because HashMap.put
        // replaces existing values.
        return params;
    }

    /**
     * The hash is not recomputed if the list returned by getExitPoints is later changed.
     */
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
        // Any CallKey implementation can compare equal, not only this class, as long as its name,
        // tag and exit points match.
        if (obj instanceof CallKey)
        {
            CallKey other = (CallKey)obj;
            return ObjectEquality.areEqual(name, other.getName()) && ObjectEquality.areEqual(tag, other.getTag()) && ObjectEquality.areEqual(exitPoints, other.getExitPoints());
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
