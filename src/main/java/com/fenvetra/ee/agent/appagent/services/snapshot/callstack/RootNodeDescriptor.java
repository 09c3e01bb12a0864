/*
 * Value object pairing a root node's name and qualifier with its RootNodeType; it has no setters.
 * The two shared interceptor descriptors and an empty root are built once at class load. toString
 * joins the name, qualifier, a label and a copy of the type's name.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.EnumUtils;

public class RootNodeDescriptor {
    private String name;
    private String qualifier;
    private RootNodeType type;

    /**
     * Must stay declared above the shared descriptors below, because static fields initialise in
     * textual order; moved after them, labels would still be null when they index into it.
     */
    private static final String[] labels = {
        decode("").intern(),
        decode("").intern(),
        decode("").intern(),
        decode("").intern(),
    };

    public static final RootNodeDescriptor FIRST_INTERCEPTOR = new RootNodeDescriptor(labels[3], labels[1], RootNodeType.INTERCEPTOR);
    public static final RootNodeDescriptor SECOND_INTERCEPTOR = new RootNodeDescriptor(labels[2], labels[1], RootNodeType.INTERCEPTOR);

    public static final RootNodeDescriptor EMPTY_ROOT = new RootNodeDescriptor("", "", RootNodeType.ROOT);

    public RootNodeDescriptor(String name, String qualifier, RootNodeType type) {
        this.name = name;
        this.qualifier = qualifier;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getQualifier() {
        return qualifier;
    }

    public RootNodeType getType() {
        return type;
    }

    public RootNodeType getRootNodeType() {
        return type;
    }

    @Override
    public String toString() {
        return getName() + "" + getQualifier() + labels[0] + EnumUtils.enumNameCopy(type, type);
    }

    // XOR-decodes an embedded string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Each char is XORed with the key entry at index % 5, so index 7 uses key[2], which is
            // 50; applying the same key a second time restores the input.
            chars[index] ^= new int[]{111, 1, 50, 43, 112}[index % 5];
        }
        return new String(chars);
    }
}
