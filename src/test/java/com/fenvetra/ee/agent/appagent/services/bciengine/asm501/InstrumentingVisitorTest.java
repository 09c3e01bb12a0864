package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.ClassReader;
import com.fenvetra.asm501.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm501.org.objectweb.asm.Label;
import com.fenvetra.asm501.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm501.org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.HotspotInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.HotspotInterceptorDelegatorImpl;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.FileLogSink;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassAnnotationMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.DefaultHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SecondFastInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstrumentingVisitorTest {

    private static final String TARGET = "bcitest/Target";

    public static class Probe extends AbstractBciInterceptor {

        static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public int getInterceptorId() {
            return 4321;
        }

        public String getName() {
            return "probe";
        }

        public String getDescription() {
            return "probe";
        }

        public Object onMethodBegin(Object invoked, String className, String methodName, Object[] args, int tid) {
            events.add("begin " + className + '.' + methodName + Arrays.toString(args));
            return "state-" + methodName;
        }

        public void onMethodEnd(Object state, Object invoked, String className, String methodName, Object[] args,
                                Throwable thrown, Object returnValue, int tid) {
            events.add("end " + methodName + ' ' + state + ' ' + returnValue + ' '
                    + (thrown == null ? null : thrown.getClass().getSimpleName()));
        }
    }

    public static class EnvironmentProbe extends AbstractMethodInterceptor {

        static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public String getName() {
            return "environment-probe";
        }

        public String getDescription() {
            return "environment-probe";
        }

        public void onMethodBegin(MethodExecutionEnvironment environment) {
            events.add("begin " + environment.getMethodName() + Arrays.toString(environment.getParamValues()));
        }

        public void onMethodEnd(MethodExecutionEnvironment environment) {
            events.add("end " + environment.getMethodName() + ' ' + environment.getReturnValue() + ' '
                    + environment.getThrownException());
        }
    }

    /** Generates: int twice(int x, long pad) { int r = x * 2; return r; } static void fail() { throw ... } */
    private static byte[] targetClass() {
        return targetClass(false);
    }

    private static byte[] targetClass(boolean annotated) {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        cw.visit(Opcodes.V1_7, Opcodes.ACC_PUBLIC, TARGET, null, "java/lang/Object", null);
        if (annotated) {
            cw.visitAnnotation("Lbcitest/Marker;", true).visitEnd();
        }
        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        MethodVisitor twice = cw.visitMethod(Opcodes.ACC_PUBLIC, "twice", "(IJ)I", null, null);
        twice.visitCode();
        twice.visitVarInsn(Opcodes.ILOAD, 1);
        twice.visitInsn(Opcodes.ICONST_2);
        twice.visitInsn(Opcodes.IMUL);
        twice.visitVarInsn(Opcodes.ISTORE, 4);
        Label positive = new Label();
        twice.visitVarInsn(Opcodes.ILOAD, 4);
        twice.visitJumpInsn(Opcodes.IFGE, positive);
        twice.visitInsn(Opcodes.ICONST_0);
        twice.visitInsn(Opcodes.IRETURN);
        twice.visitLabel(positive);
        twice.visitVarInsn(Opcodes.ILOAD, 4);
        twice.visitInsn(Opcodes.IRETURN);
        twice.visitMaxs(0, 0);
        twice.visitEnd();
        MethodVisitor fail = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "fail", "()V", null, null);
        fail.visitCode();
        fail.visitTypeInsn(Opcodes.NEW, "java/lang/IllegalStateException");
        fail.visitInsn(Opcodes.DUP);
        fail.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/IllegalStateException", "<init>", "()V", false);
        fail.visitInsn(Opcodes.ATHROW);
        fail.visitMaxs(0, 0);
        fail.visitEnd();
        MethodVisitor other = cw.visitMethod(Opcodes.ACC_PUBLIC, "untouched", "()I", null, null);
        other.visitCode();
        other.visitInsn(Opcodes.ICONST_1);
        other.visitInsn(Opcodes.IRETURN);
        other.visitMaxs(0, 0);
        other.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    private static Class<?> instrument(byte[] original, InstrumentingVisitor[] visitorOut) throws Exception {
        return instrument(original, visitorOut, new InterceptorBinding(new MethodMatcher(TARGET.replace('/', '.'),
                new StringMatch(StringMatchType.INLIST, "twice,fail")), Probe.class));
    }

    private static Class<?> instrument(byte[] original, InstrumentingVisitor[] visitorOut, InterceptorBinding binding)
            throws Exception {
        ClassLoader parent = InstrumentingVisitorTest.class.getClassLoader();
        AgentContext context = new AgentContext(new FileLogSink(null), null);
        context.addBinding(binding);
        ClassContext classContext = new ClassContext(parent, TARGET);
        ClassContext2 classContext2 = new ClassContext2(TARGET, original, parent);
        InterceptorBinding[] bindings = context.refineInterceptorBindings(classContext, classContext2,
                context.getInterceptorBindings(classContext));
        ClassReader reader = new ClassReader(original);
        ClassWriter writer = new BciClassWriter(reader, ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS, parent,
                TARGET, original, true);
        InstrumentingVisitor visitor = new InstrumentingVisitor(writer, context, classContext, classContext2, bindings,
                context.getClassInterceptorBindings(classContext), true, true, null, false);
        reader.accept(visitor, ClassReader.EXPAND_FRAMES);
        visitorOut[0] = visitor;
        final byte[] transformed = writer.toByteArray();
        new ClassValidator(transformed, parent, null).check(visitor.getModifiedMethods(), true);
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (name.equals(TARGET.replace('/', '.'))) {
                    return defineClass(name, transformed, 0, transformed.length);
                }
                throw new ClassNotFoundException(name);
            }
        };
        return loader.loadClass(TARGET.replace('/', '.'));
    }

    @Test
    void selectedMethodsCallTheInterceptorAroundTheirBody() throws Exception {
        Probe.events.clear();
        InstrumentingVisitor[] visitor = new InstrumentingVisitor[1];
        Class<?> target = instrument(targetClass(), visitor);
        assertTrue(visitor[0].isModified());
        assertEquals(2, visitor[0].getModifiedMethods().count());

        Object instance = target.getConstructor().newInstance();
        assertEquals(42, target.getMethod("twice", int.class, long.class).invoke(instance, 21, 7L));
        assertEquals(0, target.getMethod("twice", int.class, long.class).invoke(instance, -3, 7L));
        assertEquals(1, target.getMethod("untouched").invoke(instance));
        Method fail = target.getMethod("fail");
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> fail.invoke(null));
        assertInstanceOf(IllegalStateException.class, thrown.getCause());

        assertEquals(Arrays.asList(
                "begin bcitest.Target.twice[21, 7]", "end twice state-twice 42 null",
                "begin bcitest.Target.twice[-3, 7]", "end twice state-twice 0 null",
                "begin bcitest.Target.fail[]", "end fail state-fail null IllegalStateException"), Probe.events);
    }

    @Test
    void annotationRuleInstrumentsOnlyAnnotatedClasses() throws Exception {
        InstrumentingVisitor[] visitor = new InstrumentingVisitor[1];
        InterceptorBinding binding = new InterceptorBinding(new ClassAnnotationMatch("bcitest.Marker",
                new StringMatch(StringMatchType.EQUALS, "untouched")), Probe.class);
        Probe.events.clear();
        Class<?> annotated = instrument(targetClass(true), visitor, binding);
        assertTrue(visitor[0].isModified());
        assertEquals(1, annotated.getMethod("untouched").invoke(annotated.getConstructor().newInstance()));
        assertEquals(Arrays.asList("begin bcitest.Target.untouched[]", "end untouched state-untouched 1 null"),
                Probe.events);

        Probe.events.clear();
        instrument(targetClass(false), visitor, binding);
        assertFalse(visitor[0].isModified());
    }

    @Test
    void methodInterceptorsGetTheExecutionEnvironment() throws Exception {
        EnvironmentProbe.events.clear();
        InstrumentingVisitor[] visitor = new InstrumentingVisitor[1];
        Class<?> target = instrument(targetClass(), visitor, new InterceptorBinding(
                new MethodMatcher(TARGET.replace('/', '.'), new StringMatch(StringMatchType.EQUALS, "twice")),
                EnvironmentProbe.class));

        Object instance = target.getConstructor().newInstance();
        assertEquals(10, target.getMethod("twice", int.class, long.class).invoke(instance, 5, 1L));
        assertEquals(Arrays.asList("begin twice[5, 1]", "end twice 10 null"), EnvironmentProbe.events);
    }

    @Test
    void hotspotMethodReachesTheHotspotDelegatorAndTheHotspotBindingIsKept() throws Exception {
        BootHotspotData data = new BootHotspotData(null, 4);
        data.btId = 1L;
        BootHotspotData.hotspotThreadLocal.set(data);
        HotspotInterceptorDelegatorImpl delegator = new HotspotInterceptorDelegatorImpl();
        delegator.bindInterceptor(new DefaultHotspotInterceptor());
        HotspotInterceptorDelegatorBoot.registerDelegator(delegator);
        HotspotDirectory.registerHotspotMethod(TARGET.replace('/', '.'), "twice", false, "7");
        InstrumentingVisitor[] visitor = new InstrumentingVisitor[1];
        Class<?> target = instrument(targetClass(), visitor, new InterceptorBinding(
                new MethodMatcher(TARGET.replace('/', '.'), new StringMatch(StringMatchType.EQUALS, "fail")),
                SecondFastInterceptor.class));
        assertEquals(2, visitor[0].getModifiedMethods().count());

        assertEquals(6, target.getMethod("twice", int.class, long.class).invoke(target.getConstructor().newInstance(), 3, 0L));
        assertEquals(3, data.dataPtr);
        assertEquals(0, data.stackPtr);
        assertFalse(data.corrupted);
        BootHotspotData.hotspotThreadLocal.remove();
    }

    @Test
    void classOutsideTheScopeOfTheRuleIsLeftAsItIs() throws Exception {
        ClassLoader parent = InstrumentingVisitorTest.class.getClassLoader();
        AgentContext context = new AgentContext(new FileLogSink(null), null);
        context.addBinding(new InterceptorBinding(new MethodMatcher("other.Type",
                new StringMatch(StringMatchType.EQUALS, "twice")), Probe.class));
        ClassContext classContext = new ClassContext(parent, TARGET);

        byte[] original = targetClass();
        ClassReader reader = new ClassReader(original);
        ClassWriter writer = new BciClassWriter(reader, ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS, parent,
                TARGET, original, true);
        InstrumentingVisitor visitor = new InstrumentingVisitor(writer, context, classContext, null,
                context.getInterceptorBindings(classContext), null, true, true, null, false);
        reader.accept(visitor, ClassReader.EXPAND_FRAMES);
        assertFalse(visitor.isModified());
    }
}
