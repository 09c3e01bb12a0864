package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.AnnotationVisitor;
import com.fenvetra.asm501.org.objectweb.asm.ClassVisitor;
import com.fenvetra.asm501.org.objectweb.asm.Label;
import com.fenvetra.asm501.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm501.org.objectweb.asm.Opcodes;
import com.fenvetra.asm501.org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.HotspotInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IHotspotInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.services.bciengine.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry2;
import com.fenvetra.ee.agent.appagent.services.bciengine.ModifiedMethods;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.AttributeRecord;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instruments the methods of a class that the interceptor bindings select: each such method calls the
 * interceptors when it begins, and when it returns or throws, through {@link BaseMethodInterceptorDelegatorBoot}.
 * The class interceptor bindings are told about the class once it has been visited.
 */
public class InstrumentingVisitor extends ClassVisitor {

    static final String DISPATCHER = Type.getInternalName(BaseMethodInterceptorDelegatorBoot.class);
    static final String BEGIN_DESC =
            "(IILjava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;";
    static final String END_DESC = "(IILjava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;"
            + "Ljava/lang/Object;Ljava/lang/Throwable;Ljava/lang/Object;)V";
    static final String HOTSPOT_BOOT = Type.getInternalName(HotspotInterceptorDelegatorBoot.class);
    static final String HOTSPOT_DELEGATOR = Type.getInternalName(IHotspotInterceptorDelegator.class);
    static final String HOTSPOT_DESC = "(IILjava/lang/String;Ljava/lang/String;)V";
    static final int NO_HOTSPOT = Integer.MIN_VALUE;

    private static final ConcurrentHashMap<Class<?>, AMethodInterceptor> interceptors =
            new ConcurrentHashMap<Class<?>, AMethodInterceptor>();

    private final AgentContext context;
    private final ClassContext classContext;
    private ClassContext2 classContext2;
    private final InterceptorBinding[] bindings;
    private final ClassInterceptorBinding[] classBindings;
    private final boolean tracing;
    private final Collection<?> attributes;
    private final ModifiedMethods modifiedMethods = new ModifiedMethods();
    private String className;
    private int classAccess;
    private ClassHierarchyInfo hierarchyInfo;
    private String superName;
    private String[] interfaces;
    private final List<AnnotationSpec> classAnnotations = new ArrayList<AnnotationSpec>();
    private boolean modified;

    public InstrumentingVisitor(ClassVisitor cv, AgentContext context, ClassContext classContext,
                                ClassContext2 classContext2, InterceptorBinding[] bindings,
                                ClassInterceptorBinding[] classBindings, boolean computeMaxs, boolean computeFrames,
                                Collection<?> attributes, boolean tracing) {
        super(Opcodes.ASM5, cv);
        this.context = context;
        this.classContext = classContext;
        this.classContext2 = classContext2;
        this.bindings = bindings == null ? new InterceptorBinding[0] : bindings;
        this.classBindings = classBindings == null ? new ClassInterceptorBinding[0] : classBindings;
        this.tracing = tracing;
        this.attributes = attributes;
    }

    public boolean isModified() {
        return modified;
    }

    public ModifiedMethods getModifiedMethods() {
        return modifiedMethods;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name;
        this.classAccess = access;
        if (classContext2 == null) {
            List<String> superTypes = new ArrayList<String>();
            if (superName != null) {
                superTypes.add(superName.replace('/', '.'));
            }
            if (interfaces != null) {
                for (String itf : interfaces) {
                    superTypes.add(itf.replace('/', '.'));
                }
            }
            classContext2 = new ClassContext2(name, new ClassInfo(name, superTypes), classContext.getClassLoader());
        }
        this.superName = superName;
        this.interfaces = interfaces;
        this.hierarchyInfo = null;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        classAnnotations.add(new AnnotationSpec(desc, visible, new java.util.HashMap<String, Object>()));
        return super.visitAnnotation(desc, visible);
    }

    /**
     * The hierarchy of the class with its class annotations, which the class reader reports before the
     * first method.
     */
    private ClassHierarchyInfo hierarchy() {
        if (hierarchyInfo == null) {
            hierarchyInfo = new ClassHierarchyInfo(superName, interfaces,
                    classAnnotations.toArray(new AnnotationSpec[classAnnotations.size()]), classContext2);
        }
        return hierarchyInfo;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                || (classAccess & Opcodes.ACC_INTERFACE) != 0 || "<clinit>".equals(name)
                || ExemptClassVisitor.isExempt(className)) {
            return mv;
        }
        ClassCandidate candidate = new ClassCandidate(className, access, name, desc, hierarchy().getSuperTypeNames(),
                null);
        hierarchy().setMethod(candidate);
        classContext.setMethodName(name);
        List<InterceptorBinding> matched = new ArrayList<InterceptorBinding>();
        List<Integer> ids = new ArrayList<Integer>();
        for (InterceptorBinding binding : bindings) {
            if (binding.getInterceptorClass() != null && appliesTo(binding, candidate, access, name, desc)) {
                int id = dispatchId(binding.getInterceptorClass());
                if (id != Integer.MIN_VALUE) {
                    matched.add(binding);
                    ids.add(id);
                } else {
                    context.getLogger().warn(className + '.' + name + desc + ": " + binding
                            + " skipped, its interceptor can't be created");
                }
            }
        }
        classContext.setMethodName(null);
        boolean hotspot = HotspotDirectory.isHotspotMethod(className.replace('/', '.'), name);
        if (matched.isEmpty() && !hotspot) {
            return mv;
        }
        InterceptorBinding[] methodBindings = matched.toArray(new InterceptorBinding[matched.size()]);
        int transformationId = context.registerMethod(className, name, desc, methodBindings);
        for (InterceptorBinding binding : methodBindings) {
            binding.onEntry(className, classContext.getClassLoader());
            InterceptorRegistry2.register(className, binding);
        }
        int[] dispatchIds = new int[ids.size()];
        boolean[] callEnd = new boolean[ids.size()];
        for (int i = 0; i < dispatchIds.length; i++) {
            dispatchIds[i] = ids.get(i);
            AMethodInterceptor interceptor = interceptors.get(methodBindings[i].getInterceptorClass());
            callEnd[i] = !(interceptor instanceof AFastMethodInterceptor)
                    || ((AFastMethodInterceptor) interceptor).shouldCallOnMethodEnd();
        }
        modified = true;
        modifiedMethods.add(name, desc);
        if (tracing) {
            context.getLogger().info(className + '.' + name + desc + " -> " + matched);
        }
        String javaName = className.replace('/', '.');
        return new InterceptingMethodVisitor(mv, access, javaName, name, desc, dispatchIds, callEnd, transformationId,
                hotspot ? HotspotDirectory.getHotspotId(javaName, name, transformationId) : NO_HOTSPOT);
    }

    private boolean appliesTo(InterceptorBinding binding, ClassCandidate candidate, int access, String name,
                              String desc) {
        TransformRule rule = binding.getRule();
        try {
            if (rule.getScope() != null && !rule.getScope().evaluate(classContext, classContext2)) {
                return false;
            }
            if (rule.getFilter() != null && !rule.getFilter().matches(candidate)) {
                return false;
            }
            if (rule.getOrigin() != null && !rule.getOrigin().evaluate(classContext, classContext2, hierarchy())) {
                return false;
            }
            AMethodInterceptor interceptor = interceptorFor(binding.getInterceptorClass());
            return !(interceptor instanceof BaseInterceptor) || ((BaseInterceptor) interceptor)
                    .shouldIntercept(classAccess, access, 0L, 0L, className, name, desc);
        } catch (RuntimeException e) {
            context.getLogger().warn(className + '.' + name + desc + ": " + binding + ": " + e);
            return false;
        }
    }

    private static AMethodInterceptor interceptorFor(Class<? extends AMethodInterceptor> interceptorClass) {
        AMethodInterceptor interceptor = interceptors.get(interceptorClass);
        if (interceptor == null) {
            try {
                interceptor = interceptorClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                return null;
            }
            AMethodInterceptor previous = interceptors.putIfAbsent(interceptorClass, interceptor);
            if (previous != null) {
                interceptor = previous;
            }
        }
        return interceptor;
    }

    /**
     * Returns the id that the instrumented code passes to the dispatcher for the interceptor class, binding a
     * fast interceptor or registering a method interceptor when the dispatcher doesn't know it yet.
     */
    static int dispatchId(Class<? extends AMethodInterceptor> interceptorClass) {
        AMethodInterceptor interceptor = interceptorFor(interceptorClass);
        if (interceptor == null) {
            return Integer.MIN_VALUE;
        }
        if (interceptor instanceof AFastMethodInterceptor) {
            AFastMethodInterceptor fast = (AFastMethodInterceptor) interceptor;
            int id = fast.getInterceptorId();
            if (FastInterceptorClassRegistryBoot.getFastInterceptorInstance(id) == null) {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(fast);
            }
            return id;
        }
        return BaseMethodInterceptorDelegatorBoot.registerInterceptor(interceptor);
    }

    @Override
    public void visitEnd() {
        if (attributes != null) {
            for (Object attribute : attributes) {
                if (attribute instanceof AttributeRecord) {
                    super.visitAttribute(((AttributeRecord) attribute).toAttribute());
                    modified = true;
                }
            }
        }
        for (ClassInterceptorBinding classBinding : classBindings) {
            try {
                if (!classBinding.applyToClass(classContext)) {
                    classBinding.applyToHierarchy(classContext, classContext2, hierarchy());
                }
            } catch (RuntimeException e) {
                context.getLogger().warn(className + ": " + classBinding + ": " + e);
            }
        }
        super.visitEnd();
    }

    /**
     * Calls the dispatcher when the method begins, before each return and, except in constructors, when it
     * throws. The locals of the dispatch (arguments, return value, one begin state per interceptor) come right
     * after the parameters; the method's own locals are moved up past them.
     */
    static final class InterceptingMethodVisitor extends MethodVisitor {

        private final boolean isStatic;
        private final boolean isConstructor;
        private final String className;
        private final String methodName;
        private final Type[] argumentTypes;
        private final Type returnType;
        private final int[] dispatchIds;
        private final boolean[] endCalls;
        private final int transformationId;
        private final int hotspotId;
        private final int firstLocal;
        private final int reserved;
        private final Label start = new Label();
        private final Label end = new Label();
        private final Label handler = new Label();

        InterceptingMethodVisitor(MethodVisitor mv, int access, String className, String methodName, String desc,
                                  int[] dispatchIds, boolean[] callEnd, int transformationId,
                                  int hotspotId) {
            super(Opcodes.ASM5, mv);
            this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
            this.isConstructor = "<init>".equals(methodName);
            this.className = className;
            this.methodName = methodName;
            this.argumentTypes = Type.getArgumentTypes(desc);
            this.returnType = Type.getReturnType(desc);
            this.dispatchIds = dispatchIds;
            this.endCalls = callEnd;
            this.transformationId = transformationId;
            this.hotspotId = hotspotId;
            int size = isStatic ? 0 : 1;
            for (Type type : argumentTypes) {
                size += type.getSize();
            }
            this.firstLocal = size;
            this.reserved = dispatchIds.length + 2;
        }

        private int argsLocal() {
            return firstLocal;
        }

        private int resultLocal() {
            return firstLocal + 1;
        }

        private int stateLocal(int index) {
            return firstLocal + 2 + index;
        }

        private int remap(int var) {
            return var >= firstLocal ? var + reserved : var;
        }

        @Override
        public void visitCode() {
            super.visitCode();
            pushInt(argumentTypes.length);
            super.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
            int slot = isStatic ? 0 : 1;
            for (int i = 0; i < argumentTypes.length; i++) {
                super.visitInsn(Opcodes.DUP);
                pushInt(i);
                super.visitVarInsn(argumentTypes[i].getOpcode(Opcodes.ILOAD), slot);
                box(argumentTypes[i]);
                super.visitInsn(Opcodes.AASTORE);
                slot += argumentTypes[i].getSize();
            }
            super.visitVarInsn(Opcodes.ASTORE, argsLocal());
            super.visitInsn(Opcodes.ACONST_NULL);
            super.visitVarInsn(Opcodes.ASTORE, resultLocal());
            for (int i = 0; i < dispatchIds.length; i++) {
                pushInt(dispatchIds[i]);
                pushInt(transformationId);
                if (isStatic || isConstructor) {
                    super.visitInsn(Opcodes.ACONST_NULL);
                } else {
                    super.visitVarInsn(Opcodes.ALOAD, 0);
                }
                super.visitLdcInsn(className);
                super.visitLdcInsn(methodName);
                super.visitVarInsn(Opcodes.ALOAD, argsLocal());
                super.visitMethodInsn(Opcodes.INVOKESTATIC, DISPATCHER, "onMethodBegin", BEGIN_DESC, false);
                super.visitVarInsn(Opcodes.ASTORE, stateLocal(i));
            }
            callHotspot("OnHotspotBegin");
            if (!isConstructor) {
                super.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
                super.visitLabel(start);
            }
        }

        private void callEnd(boolean thrown) {
            callHotspot("OnHotspotEnd");
            for (int i = dispatchIds.length - 1; i >= 0; i--) {
                if (!endCalls[i]) {
                    continue;
                }
                pushInt(dispatchIds[i]);
                pushInt(transformationId);
                if (isStatic) {
                    super.visitInsn(Opcodes.ACONST_NULL);
                } else {
                    super.visitVarInsn(Opcodes.ALOAD, 0);
                }
                super.visitLdcInsn(className);
                super.visitLdcInsn(methodName);
                super.visitVarInsn(Opcodes.ALOAD, argsLocal());
                super.visitVarInsn(Opcodes.ALOAD, stateLocal(i));
                if (thrown) {
                    super.visitVarInsn(Opcodes.ALOAD, resultLocal());
                    super.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Throwable");
                    super.visitInsn(Opcodes.ACONST_NULL);
                } else {
                    super.visitInsn(Opcodes.ACONST_NULL);
                    super.visitVarInsn(Opcodes.ALOAD, resultLocal());
                }
                super.visitMethodInsn(Opcodes.INVOKESTATIC, DISPATCHER, "onMethodEnd", END_DESC, false);
            }
        }

        /**
         * Calls the hotspot delegator, when one is registered, for a hotspot method.
         */
        private void callHotspot(String method) {
            if (hotspotId == NO_HOTSPOT) {
                return;
            }
            Label absent = new Label();
            Label done = new Label();
            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOTSPOT_BOOT, "getDelegator", "()L" + HOTSPOT_DELEGATOR + ";", false);
            super.visitInsn(Opcodes.DUP);
            super.visitJumpInsn(Opcodes.IFNULL, absent);
            pushInt(hotspotId);
            pushInt(transformationId);
            super.visitLdcInsn(className);
            super.visitLdcInsn(methodName);
            super.visitMethodInsn(Opcodes.INVOKEINTERFACE, HOTSPOT_DELEGATOR, method, HOTSPOT_DESC, true);
            super.visitJumpInsn(Opcodes.GOTO, done);
            super.visitLabel(absent);
            super.visitInsn(Opcodes.POP);
            super.visitLabel(done);
        }

        @Override
        public void visitInsn(int opcode) {
            if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                if (opcode == Opcodes.RETURN) {
                    super.visitInsn(Opcodes.ACONST_NULL);
                } else {
                    super.visitInsn(returnType.getSize() == 2 ? Opcodes.DUP2 : Opcodes.DUP);
                    box(returnType);
                }
                super.visitVarInsn(Opcodes.ASTORE, resultLocal());
                callEnd(false);
            }
            super.visitInsn(opcode);
        }

        @Override
        public void visitVarInsn(int opcode, int var) {
            super.visitVarInsn(opcode, remap(var));
        }

        @Override
        public void visitIincInsn(int var, int increment) {
            super.visitIincInsn(remap(var), increment);
        }

        @Override
        public void visitLocalVariable(String name, String desc, String signature, Label startLabel, Label endLabel,
                                       int index) {
            super.visitLocalVariable(name, desc, signature, startLabel, endLabel, remap(index));
        }

        @Override
        public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
            // frames are computed again by the class writer
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            if (!isConstructor) {
                super.visitLabel(end);
                super.visitLabel(handler);
                super.visitVarInsn(Opcodes.ASTORE, resultLocal());
                callEnd(true);
                super.visitVarInsn(Opcodes.ALOAD, resultLocal());
                super.visitInsn(Opcodes.ATHROW);
            }
            super.visitMaxs(maxStack + 12, maxLocals + reserved);
        }

        private void pushInt(int value) {
            if (value >= -1 && value <= 5) {
                super.visitInsn(Opcodes.ICONST_0 + value);
            } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
                super.visitIntInsn(Opcodes.BIPUSH, value);
            } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
                super.visitIntInsn(Opcodes.SIPUSH, value);
            } else {
                super.visitLdcInsn(value);
            }
        }

        private void box(Type type) {
            String owner;
            switch (type.getSort()) {
                case Type.BOOLEAN:
                    owner = "java/lang/Boolean";
                    break;
                case Type.CHAR:
                    owner = "java/lang/Character";
                    break;
                case Type.BYTE:
                    owner = "java/lang/Byte";
                    break;
                case Type.SHORT:
                    owner = "java/lang/Short";
                    break;
                case Type.INT:
                    owner = "java/lang/Integer";
                    break;
                case Type.FLOAT:
                    owner = "java/lang/Float";
                    break;
                case Type.LONG:
                    owner = "java/lang/Long";
                    break;
                case Type.DOUBLE:
                    owner = "java/lang/Double";
                    break;
                default:
                    return;
            }
            super.visitMethodInsn(Opcodes.INVOKESTATIC, owner, "valueOf",
                    "(" + type.getDescriptor() + ")L" + owner + ";", false);
        }
    }
}
