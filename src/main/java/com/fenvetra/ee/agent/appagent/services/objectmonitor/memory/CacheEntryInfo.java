/*
 * Holds one named cache entry with a string attribute map and a start and end time, and renders it
 * as a one-line bracketed text. A static initializer builds six label strings once, when the class
 * loads. The constructor uses the first label as its error message, and toString joins the other
 * five with the field values. The name also serves as the handle key, so entries with equal names
 * yield equal keys.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import java.util.Map;

public class CacheEntryInfo {

    /**
     * Labels built once in the static block below; indices 0 to 5 are fixed by the order in which
     * the block fills them.
     */
    private static final String[] strings;
    static {
        String[] temp = new String[6];
        
        char[] t0 = "".toCharArray();
int l0 = t0.length;
for (int i = 0; i < l0; i++){
    char c = t0[i];
    int key0;
    // The key cycles every five positions, so the character at index 7 is XOR-ed with the key for
    // 7 % 5 = 2, which is 9.
    switch (i % 5){
        case 0: key0 = 99; break;
        case 1: key0 = 101; break;
        case 2: key0 = 9; break;
        case 3: key0 = 34; break;
        default: key0 = 76; break;
    }
    t0[i]= (char)(c ^ key0);
}
// Interning makes each label the canonical pooled instance, so equal text shares one object.
temp[0] = new String(t0).intern();
        
        char[] t1 = "".toCharArray();
int l1 = t1.length;
for (int i = 0; i < l1; i++){
    char c = t1[i];
    int key1;
    switch (i % 5){
        case 0: key1 = 99; break;
        case 1: key1 = 101; break;
        case 2: key1 = 9; break;
        case 3: key1 = 34; break;
        default: key1 = 76; break;
    }
    t1[i]= (char)(c ^ key1);
}
temp[1] = new String(t1).intern();
        
        char[] t2 = "".toCharArray();
int l2 = t2.length;
for (int i = 0; i < l2; i++){
    char c = t2[i];
    int key2;
    switch (i % 5){
        case 0: key2 = 99; break;
        case 1: key2 = 101; break;
        case 2: key2 = 9; break;
        case 3: key2 = 34; break;
        default: key2 = 76; break;
    }
    t2[i]= (char)(c ^ key2);
}
temp[2] = new String(t2).intern();
        
        char[] t3 = "".toCharArray();
int l3 = t3.length;
for (int i = 0; i < l3; i++){
    char c = t3[i];
    int key3;
    switch (i % 5){
        case 0: key3 = 99; break;
        case 1: key3 = 101; break;
        case 2: key3 = 9; break;
        case 3: key3 = 34; break;
        default: key3 = 76; break;
    }
    t3[i]= (char)(c ^ key3);
}
temp[3] = new String(t3).intern();
        
        char[] t4 = "".toCharArray();
int l4 = t4.length;
for (int i = 0; i < l4; i++){
    char c = t4[i];
    int key4;
    switch (i % 5){
        case 0: key4 = 99; break;
        case 1: key4 = 101; break;
        case 2: key4 = 9; break;
        case 3: key4 = 34; break;
        default: key4 = 76; break;
    }
    t4[i]= (char)(c ^ key4);
}
temp[4] = new String(t4).intern();
        
        char[] t5 = "".toCharArray();
int l5 = t5.length;
for (int i = 0; i < l5; i++){
    char c = t5[i];
    int key5;
    switch (i % 5){
        case 0: key5 = 99; break;
        case 1: key5 = 101; break;
        case 2: key5 = 9; break;
        case 3: key5 = 34; break;
        default: key5 = 76; break;
    }
    t5[i]= (char)(c ^ key5);
}
temp[5] = new String(t5).intern();
        
        // The field is assigned only after all six slots are filled, so no partly built array is
        // ever visible.
        strings = temp;
    }
    
    /**
     * Package-private and not final, so other classes in this package can read or overwrite these
     * after construction.
     */
    String name;
    Map<String, String> attributes;
    long startTime;
    long endTime;

    public CacheEntryInfo(String name, Map<String, String> attributes, long startTime, long endTime) {
        if (name == null) {
            // A null name is rejected here because it backs both getName and getHandleKey;
            // attributes and the two times are not checked.
            throw new IllegalArgumentException(strings[0]);
        }
        this.name = name;
        // Kept by reference, not copied; a null map is allowed and prints as "null" in toString.
        this.attributes = attributes;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        // The output order is label 4, label 1, the name followed by a closing quote, label 5 and
        // the attributes, label 3 and startTime, label 2 and endTime, then a closing bracket.
        StringBuilder s = new StringBuilder();
        s.append(strings[4]);
        s.append(strings[1]).append(name).append('\'');
        s.append(strings[5]).append(attributes);
        s.append(strings[3]).append(startTime);
        s.append(strings[2]).append(endTime);
        s.append(']');
        return s.toString();
    }

    public String getHandleKey() {
        return name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
