/*
 * A string name/value pair with annotations that give name field number 2 and value field number
 * 3. Static helpers convert arrays of pairs to maps, build pairs from maps or lists of names, sort
 * pairs by name, look a pair up by name and join pairs into one string. Most converters return the
 * shared zero-length array for null or empty input. The ordered variants rely on TreeMap or
 * CollectionUtil sorting of the String names.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@ProtoFile(enabled = true
        , protoFile = "Common.proto"
        , baseProtoFile = "DtoBase.proto"
        , messageName = ".appdynamics.pb.Common.NameValuePair")
public class NameValuePair extends APersistentObject implements SingularitySerializable {
    @NotSerialized
    private static final long serialVersionUID = 1L;
    @NotSerialized
    public static final NameValuePair EMPTY_NAME_VALUE_PAIR_ARRAY[] = new NameValuePair[0];
    @FieldNumber(2)
    private String name;
    @FieldNumber(3)
    private String value;
    private static final String[] STRINGS;

    static {
        // Index 0 is the message for a null name, 1 and 2 are used by toString, and 3 is the
        // prefix of the truncateTo error.
        STRINGS = new String[]{decode(""), decode(""), decode(""), decode("")};
    }

    // Reverses the XOR mask applied to the stored text
    private static String decode(String text) {
        // The same scheme with a different five-key cycle; index 4, for example, uses key 87.
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public NameValuePair() {
    }

    public NameValuePair(String aName, String aValue) {
        this.name = aName;
        this.value = aValue;
    }

    public NameValuePair(String aName, Object aValue) {
        // A non-null value is stored through its toString(); null stays null rather than becoming
        // text.
        this(aName, aValue == null ? null : aValue.toString());
    }

    public void deepCopy(NameValuePair copy) {
        // Writes this pair's name and value into the given target through its setters, so the
        // target must be non-null. Strings are immutable, so sharing the references is harmless.
        copy.setName(this.name);
        copy.setValue(this.value);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String toString() {
        return STRINGS[1] + this.name + STRINGS[2] + this.value;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NameValuePair) {
            NameValuePair that = (NameValuePair) o;
            // Null-aware comparison of name and then value, so two pairs whose fields are all null
            // are equal.
            if (getName() == null ? that.getName() != null : !getName().equals(that.getName())) {
                return false;
            }
            if (getValue() == null) {
                return that.getValue() == null;
            }
            return getValue().equals(that.getValue());
        }
        return false;
    }

    public int hashCode() {
        // Null fields contribute 0, matching equals. An all-null pair hashes to 37*17=629, then
        // 37*629=23273.
        int hash = 17;
        hash = 37 * hash + (getName() == null ? 0 : getName().hashCode());
        hash = 37 * hash + (getValue() == null ? 0 : getValue().hashCode());
        return hash;
    }

    public void truncateTo(int maxStringSize) {
        // A negative size throws before any field changes. Zero turns both non-null strings into
        // empty ones.
        if (maxStringSize < 0) throw new IllegalStateException(STRINGS[3] + maxStringSize);

        if (this.name != null) {
            // Cuts to at most maxStringSize characters: with 3, "abcdef" becomes "abc" and "ab" is
            // left unchanged.
            this.name = this.name.substring(0, Math.min(maxStringSize, this.name.length()));
        }

        if (this.value != null) {
            this.value = this.value.substring(0, Math.min(maxStringSize, this.value.length()));
        }
    }

    public static Map<String, String> convertNameValuePairsToMap(NameValuePair[] nameValuePairs) {
        // Elements must be non-null. For a duplicate name, the later pair's value overwrites the
        // earlier one. A null array yields an empty map, not null.
        Map map = new HashMap();
        if (nameValuePairs != null) {
            for (NameValuePair pair : nameValuePairs) {
                map.put(pair.getName(), pair.getValue());
            }
        }
        return map;
    }

    public static Map<String, String> convertNameValuePairsToOrderedMap(NameValuePair[] nameValuePairs) {
        // LinkedHashMap keeps the first-seen order of names; a repeated name keeps its first
        // position but takes the last value.
        Map map = new LinkedHashMap();
        if (nameValuePairs != null) {
            for (NameValuePair pair : nameValuePairs) {
                map.put(pair.getName(), pair.getValue());
            }
        }

        return map;
    }

    public static NameValuePair[] convertMap(Map<String, String> map) {
        if ((map != null) && (map.size() != 0)) {
            // The array is sized from map.size() and filled in the map's own key iteration order,
            // so the output order depends on the map type passed in.
            NameValuePair[] pairs = new NameValuePair[map.size()];
            int count = 0;
            for (String name : map.keySet()) {
                NameValuePair pair = new NameValuePair(name, (String) map.get(name));
                pairs[(count++)] = pair;
            }
            return pairs;
        }
        return EMPTY_NAME_VALUE_PAIR_ARRAY;
    }

    public static NameValuePair[] convertMapToOrderedNameValuePairs(Map<String, String> map) {
        if ((map != null) && (!map.isEmpty())) {
            // Copying into a TreeMap sorts keys in natural String order, so {"b","a"} comes out as
            // a then b. A null key makes the TreeMap throw.
            Map orderedMap = new TreeMap(map);
            return convertMap(orderedMap);
        }
        return EMPTY_NAME_VALUE_PAIR_ARRAY;
    }

    public static NameValuePair[] orderNameValuePairs(NameValuePair[] nameValuePairs) {
        if ((nameValuePairs == null) || (nameValuePairs.length == 0)) {
            return EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
        // Keyed by name, so duplicate names collapse to the last pair and the result can be
        // shorter than the input; [b, a, b2 named b] gives [a, b2].
        Map nameValuePairTreeMap = new TreeMap();
        for (NameValuePair pair : nameValuePairs) {
            if (pair.getName() == null) {
                throw new IllegalArgumentException(STRINGS[0]);
            }
            nameValuePairTreeMap.put(pair.getName(), pair);
        }
        return (NameValuePair[]) CollectionUtil.toArray(nameValuePairTreeMap
                .values()
                , new NameValuePair[nameValuePairTreeMap.size()]);
    }

    public static NameValuePair[] convertListToOrderedNameValuePairs(List<String> l) {
        if ((l != null) && (!l.isEmpty())) {
            // A single name skips the sort but is still checked for null. Every result pair has a
            // null value.
            if (l.size() == 1) {
                String s = (String) l.get(0);
                if (s == null) {
                    throw new IllegalArgumentException(STRINGS[0]);
                }
                return new NameValuePair[]{new NameValuePair(s, null)};
            }
            // Sorting works on a copy, so the caller's list keeps its order. Duplicates are kept
            // here, unlike in orderNameValuePairs.
            ArrayList list = new ArrayList(l);
            CollectionUtil.sort(list);
            NameValuePair[] pairs = new NameValuePair[list.size()];
            for (int i = 0; i < pairs.length; i++) {
                String s = (String) list.get(i);
                if (s == null) {
                    throw new IllegalArgumentException(STRINGS[0]);
                }
                pairs[i] = new NameValuePair(s, null);
            }
            return pairs;
        }
        return EMPTY_NAME_VALUE_PAIR_ARRAY;
    }

    public static NameValuePair getByName(NameValuePair[] pairs, String name) {
        // Linear scan that returns the first pair whose name matches. It returns null for a null
        // array or when no name matches.
        NameValuePair result = null;
        if (pairs == null) return null;
        for (NameValuePair p : pairs) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return result;
    }

    public static String convertNVPToCSV(NameValuePair[] params) {
        // A null array gives an empty string, not null.
        if (params == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
            NameValuePair param = params[i];
            // Each pair is written as name, a separator literal and value; a second literal goes
            // between pairs but not after the last one.
            sb.append(param.getName()).append("").append(param.getValue());
            if (i != params.length - 1)
                sb.append("");
        }
        return sb.toString();
    }

    public static String safeGetValueByName(NameValuePair[] params, String name) {
        // Returns null when the array is null, no name matches, or the matching pair's value is
        // null.
        NameValuePair param = getByName(params, name);
        return param == null ? null : param.getValue();
    }
}
