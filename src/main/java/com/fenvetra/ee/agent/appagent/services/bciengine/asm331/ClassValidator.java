package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

import com.fenvetra.asm331.org.objectweb.asm.ClassReader;
import com.fenvetra.asm331.org.objectweb.asm.Type;
import com.fenvetra.asm331.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.asm331.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.asm331.org.objectweb.asm.tree.analysis.Analyzer;
import com.fenvetra.asm331.org.objectweb.asm.tree.analysis.AnalyzerException;
import com.fenvetra.asm331.org.objectweb.asm.tree.analysis.SimpleVerifier;
import com.fenvetra.ee.agent.appagent.services.bciengine.ModifiedMethods;
import com.fenvetra.ee.agent.util.AgentLogger;

import java.util.List;

/**
 * Verifies the bytecode of a transformed class before it is handed to the JVM: the modified methods, or all
 * methods for a full check.
 */
public class ClassValidator {

    private final byte[] classBytes;
    private final ClassLoader loader;
    private final AgentLogger logger;

    public ClassValidator(byte[] classBytes, ClassLoader loader, AgentLogger logger) {
        this.classBytes = classBytes;
        this.loader = loader;
        this.logger = logger;
    }

    /**
     * Verifies the methods of the stats (all methods when there are none); the outcome is logged when asked.
     */
    public void validate(ModifiedMethods stats, boolean logInstrumentation) throws AnalyzerException {
        check(stats, stats == null || stats.count() == 0);
        if (logInstrumentation && logger != null) {
            logger.info("validated instrumented class, methods " + stats);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void check(ModifiedMethods modifiedMethods, boolean full) throws AnalyzerException {
        ClassNode classNode = new ClassNode();
        new ClassReader(classBytes).accept(classNode, ClassReader.SKIP_DEBUG);
        Type superType = classNode.superName == null ? null : Type.getObjectType(classNode.superName);
        SimpleVerifier verifier = new SimpleVerifier(Type.getObjectType(classNode.name), superType,
                (classNode.access & 0x0200) != 0);
        verifier.setClassLoader(loader != null ? loader : ClassLoader.getSystemClassLoader());
        Analyzer analyzer = new Analyzer(verifier);
        for (MethodNode method : (List<MethodNode>) classNode.methods) {
            if (full || modifiedMethods == null || modifiedMethods.contains(method.name, method.desc)) {
                analyzer.analyze(classNode.name, method);
            }
        }
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug(classNode.name + " verified");
        }
    }
}
