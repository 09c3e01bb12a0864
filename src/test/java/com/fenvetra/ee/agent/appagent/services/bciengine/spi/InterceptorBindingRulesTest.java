package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InterceptorBindingRulesTest {

    public static class Probe extends AMethodInterceptor {
        public String getName() {
            return "probe";
        }

        public String getDescription() {
            return "probe";
        }

        public void onMethodBegin(MethodExecutionEnvironment environment) {
        }

        public void onMethodEnd(MethodExecutionEnvironment environment) {
        }
    }

    private static ClassCandidate candidate(String className, String methodName) {
        return new ClassCandidate(className, 1, methodName, "(Ljava/lang/String;)Ljava/lang/String;", null, null);
    }

    @Test
    void methodSetOfDescriptorRulesMatchesOnlyTheirClassAndMethod() {
        TransactionInterceptor[] rules = {
                MethodSignatureMatcherFactory.create(new MethodDescriptor("javax.servlet.http.HttpServletRequest",
                        "getHeader", new String[]{"java.lang.String"})),
                MethodSignatureMatcherFactory.create(new MethodDescriptor("javax.servlet.http.HttpServletRequest",
                        "getCookies", new String[0]))};
        MethodSetMatcher matcher = new MethodSetMatcher(rules);

        assertTrue(matcher.matches(candidate("javax.servlet.http.HttpServletRequest", "getHeader")));
        assertFalse(matcher.matches(candidate("javax.servlet.http.HttpServletRequest", "getParameter")));
        assertFalse(matcher.matches(candidate("javax.servlet.ServletResponse", "getHeader")));
    }

    @Test
    void methodSetsDifferingByAMethodAreNotEqual() {
        TransactionInterceptor header = new TransactionInterceptor("getHeader", "()V");
        MethodSetMatcher both = new MethodSetMatcher(new TransactionInterceptor[]{header,
                new TransactionInterceptor("getCookies", "()V")});
        MethodSetMatcher one = new MethodSetMatcher(new TransactionInterceptor[]{header});

        assertNotEquals(both, one);
        assertNotEquals(one, both);
    }

    @Test
    void rulesWithTheSameClassConditionsInEitherOrderAreEqualWithEqualHashes() {
        TransformRule first = new TransformRule();
        first.addCondition(new ExactNameFilter("a.b.Orders"));
        first.addCondition(new ExactNameFilter("a.b.Invoices"));
        TransformRule second = new TransformRule();
        second.addCondition(new ExactNameFilter("a.b.Invoices"));
        second.addCondition(new ExactNameFilter("a.b.Orders"));

        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
    }

    @Test
    void packageLimitSetAfterCreationRefusesBindingAnotherClassOfThatPackage() throws Exception {
        LoadGuard guard = new LoadGuard(10, 0, 2);
        InterceptorBinding binding = new InterceptorBinding(new TransformRule(), Probe.class);
        binding.setLoadGuard(guard);
        guard.setCodeGenMode(1);

        binding.bind(null, "a.b.First");

        assertThrows(CircularLoadException.class, () -> binding.bind(null, "a.b.Second"));
        assertDoesNotThrow(() -> binding.bind(null, "c.d.Other"));
    }

    @Test
    void methodsRecordedForABindingAreCountedOnce() {
        ClassMethodRegistry registry = new InterceptorBinding(new TransformRule(), Probe.class).getRegistry();
        registry.add("a.b.Orders", "place", "()V", 3);
        registry.add("a.b.Orders", "cancel", "()V", 3);

        assertEquals(2, registry.getEntries().size());
    }

    @Test
    void methodRecordedUnderADottedClassNameIsRemovedByThatName() {
        ClassMethodRegistry registry = new InterceptorBinding(new TransformRule(), Probe.class).getRegistry();
        registry.add("a.b.Orders", "place", "()V", 3);

        assertTrue(registry.remove("a.b.Orders", "place", "()V"));
        assertFalse(registry.contains("a.b.Orders", "place", "()V"));
    }
}
