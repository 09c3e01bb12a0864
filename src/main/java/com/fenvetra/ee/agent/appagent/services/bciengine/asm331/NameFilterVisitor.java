package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

import com.fenvetra.asm331.org.objectweb.asm.ClassAdapter;
import com.fenvetra.asm331.org.objectweb.asm.ClassVisitor;
import com.fenvetra.asm331.org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.util.AgentLogger;

/**
 * Passes on the classes that are exempt from instrumentation, the agent's entry points that the instrumented
 * code calls, and logs that they were left as they are.
 */
public class NameFilterVisitor extends ClassAdapter {

    private static final String[] EXEMPT_PREFIXES = {
            "com/fenvetra/ee/agent/appagent/entrypoint/",
            "com/fenvetra/ee/agent/appagent/boot/"
    };

    private final String className;
    private final AgentLogger logger;

    public NameFilterVisitor(String className, ClassVisitor cv, AgentLogger logger) {
        super(cv);
        this.className = className;
        this.logger = logger;
    }

    public static boolean appliesTo(String className) {
        if (className == null) {
            return false;
        }
        for (String prefix : EXEMPT_PREFIXES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void visitEnd() {
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug(className + " is exempt from instrumentation");
        }
        super.visitEnd();
    }
}
