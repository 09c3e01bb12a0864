package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

import com.fenvetra.asm331.org.objectweb.asm.tree.ClassNode;

/**
 * Describes a class that has already been parsed into a class node.
 */
public class ClassNodeDefinitionSource extends DefinitionSource {

    private final ClassNode node;

    public ClassNodeDefinitionSource(ClassNode node, ClassLoader loader) {
        super(node.name, loader);
        this.node = node;
    }

    @Override
    public ClassDefinition load() {
        return fromNode(node, loader);
    }
}
