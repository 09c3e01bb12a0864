package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/**
 * Matches the methods of the classes that carry the named class annotation (visible or not). Every class is
 * in scope; the annotation is checked against the annotations the instrumenting visitor read from the class.
 */
public class ClassAnnotationMatch extends InterceptorMatcher {

    private static final TransactionMatcher defaultFilter = new AlwaysMatcher();

    public ClassAnnotationMatch(String annotationName) {
        setScope(new AnyClass());
        addCondition(new HasAnnotation(annotationName));
        setMatcher(defaultFilter);
        addCondition(new NonSyntheticMethod());
    }

    public ClassAnnotationMatch(String annotationName, StringMatch methodNameMatch) {
        this(annotationName);
        addCondition(StringMatchFactory.forMethodName(methodNameMatch));
    }

    public ClassAnnotationMatch(String annotationName, MethodDescriptor descriptor) {
        this(annotationName);
        addCondition(MethodSignatureMatcherFactory.forMethod(descriptor));
    }

    public ClassAnnotationMatch(String annotationName, List<MethodDescriptor> descriptors) {
        this(annotationName);
        addCondition(MethodSignatureMatcherFactory.forMethods(descriptors));
    }

    /**
     * True when the class has an annotation of the given type (dotted or slash separated name).
     */
    public static final class HasAnnotation extends MatchCondition {

        private final String annotationName;

        public HasAnnotation(String annotationName) {
            this.annotationName = annotationName.replace('/', '.');
        }

        @Override
        public boolean matches(ClassContext cc, ClassContext2 classInfo, ClassHierarchyInfo hierarchyInfo) {
            if (hierarchyInfo == null) {
                return false;
            }
            for (AnnotationSpec annotation : hierarchyInfo.getAnnotations()) {
                if (annotationName.equals(annotation.getName())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return annotationName.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof HasAnnotation && ((HasAnnotation) object).annotationName.equals(annotationName);
        }

        @Override
        public String toString() {
            return "@" + annotationName;
        }
    }

    /**
     * Puts every class in scope.
     */
    static final class AnyClass extends ClassFilter {

        @Override
        public boolean matches(ClassContext cc, ClassContext2 ctx2) {
            return true;
        }

        @Override
        public boolean matchesDeep(ClassContext cc, ClassContext2 ctx2) {
            return true;
        }

        @Override
        public int hashCode() {
            return AnyClass.class.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof AnyClass;
        }
    }
}
