package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

import com.fenvetra.asm331.org.objectweb.asm.ClassReader;
import com.fenvetra.asm331.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm331.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm331.org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.HotspotInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.HotspotInterceptorDelegatorImpl;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.FileLogSink;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.DefaultHotspotInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MethodInstrumentingVisitorTest {

    private static final String TARGET = "bcitest331/Target";

    public static class Probe extends AbstractBciInterceptor {

        static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public int getInterceptorId() {
            return 4331;
        }

        public String getName() {
            return "probe331";
        }

        public String getDescription() {
            return "probe331";
        }

        public Object onMethodBegin(Object invoked, String className, String methodName, Object[] args, int tid) {
            events.add("begin " + methodName + Arrays.toString(args));
            return "s";
        }

        public void onMethodEnd(Object state, Object invoked, String className, String methodName, Object[] args,
                                Throwable thrown, Object returnValue, int tid) {
            events.add("end " + methodName + ' ' + state + ' ' + returnValue + ' '
                    + (thrown == null ? null : thrown.getClass().getSimpleName()));
        }
    }

    /** Java 5 class: long add(long a, int b) { return a + b; } static void fail() { throw new IllegalStateException(); } */
    private static byte[] targetClass() {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, TARGET, null, "java/lang/Object", null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V");
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "add", "(JI)J", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.LLOAD, 1);
        mv.visitVarInsn(Opcodes.ILOAD, 3);
        mv.visitInsn(Opcodes.I2L);
        mv.visitInsn(Opcodes.LADD);
        mv.visitInsn(Opcodes.LRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "fail", "()V", null, null);
        mv.visitCode();
        mv.visitTypeInsn(Opcodes.NEW, "java/lang/IllegalStateException");
        mv.visitInsn(Opcodes.DUP);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/IllegalStateException", "<init>", "()V");
        mv.visitInsn(Opcodes.ATHROW);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    @Test
    void legacyEngineCallsTheInterceptorAroundSelectedMethods() throws Exception {
        Probe.events.clear();
        BootHotspotData data = new BootHotspotData(null, 4);
        data.btId = 1L;
        BootHotspotData.hotspotThreadLocal.set(data);
        HotspotInterceptorDelegatorImpl delegator = new HotspotInterceptorDelegatorImpl();
        delegator.bindInterceptor(new DefaultHotspotInterceptor());
        HotspotInterceptorDelegatorBoot.registerDelegator(delegator);
        HotspotDirectory.registerHotspotMethod(TARGET.replace('/', '.'), "add", false, "9");
        byte[] original = targetClass();
        ClassLoader parent = getClass().getClassLoader();
        AgentContext context = new AgentContext(new FileLogSink(null), null);
        context.addBinding(new InterceptorBinding(new MethodMatcher(TARGET.replace('/', '.'),
                new StringMatch(StringMatchType.INLIST, "add,fail")), Probe.class));
        ClassContext classContext = new ClassContext(parent, TARGET);
        ClassContext2 classContext2 = new ClassContext2(TARGET, original, parent);
        InterceptorBinding[] bindings = context.refineInterceptorBindings(classContext, classContext2,
                context.getInterceptorBindings(classContext));
        ClassReader reader = new ClassReader(original);
        ClassWriter writer = new AttributeClassWriter(reader, ClassWriter.COMPUTE_MAXS, parent, TARGET, original, false);
        MethodInstrumentingVisitor visitor = new MethodInstrumentingVisitor(writer, context, classContext,
                classContext2, bindings, context.getClassInterceptorBindings(classContext), true, false, null, false);
        reader.accept(visitor, 0);
        assertTrue(visitor.isChanged());
        assertEquals(2, visitor.getStats().getMethodCount());
        final byte[] transformed = writer.toByteArray();
        new ClassValidator(transformed, parent, null).validate(visitor.getStats(), false);

        Class<?> target = new ClassLoader(parent) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (name.equals(TARGET.replace('/', '.'))) {
                    return defineClass(name, transformed, 0, transformed.length);
                }
                throw new ClassNotFoundException(name);
            }
        }.loadClass(TARGET.replace('/', '.'));
        Object instance = target.getConstructor().newInstance();
        assertEquals(12L, target.getMethod("add", long.class, int.class).invoke(instance, 5L, 7));
        assertEquals(3, data.dataPtr);
        assertEquals(0, data.stackPtr);
        BootHotspotData.hotspotThreadLocal.remove();
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                () -> target.getMethod("fail").invoke(null));
        assertTrue(thrown.getCause() instanceof IllegalStateException);
        assertEquals(Arrays.asList("begin add[5, 7]", "end add s 12 null", "begin fail[]",
                "end fail s null IllegalStateException"), Probe.events);
    }
}
