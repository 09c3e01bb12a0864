package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.Opcodes;
import com.fenvetra.asm501.org.objectweb.asm.tree.ClassNode;

/**
 * Makes a class ready to receive advice methods and interfaces: interfaces, annotations and modules cannot
 * take advices, and classes older than Java 5 are raised to the Java 5 class file version so that the copied
 * methods may use class constants (the version stays below the one that needs stack map frames).
 */
class ClassPreparer {

    private final ClassNode node;
    private final ClassLoader loader;

    ClassPreparer(ClassNode node, ClassLoader loader) {
        this.node = node;
        this.loader = loader;
    }

    void prepare() {
        if ((node.access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION)) != 0) {
            throw new RuntimeException("cannot apply advices to interface " + node.name + " of loader " + loader);
        }
        int major = node.version & 0xFFFF;
        if (major < Opcodes.V1_5) {
            node.version = Opcodes.V1_5;
        }
    }
}
