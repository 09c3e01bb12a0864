package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.tree.ClassNode;

/**
 * Describes a class that has already been parsed into a class node.
 */
public class ClassNodeDescriptorLoader extends ClassDescriptorLoader {

    private final ClassNode node;

    public ClassNodeDescriptorLoader(ClassNode node, ClassLoader loader) {
        super(node.name, loader);
        this.node = node;
    }

    @Override
    public ClassDescriptor load() {
        return fromNode(node, classLoader);
    }
}
