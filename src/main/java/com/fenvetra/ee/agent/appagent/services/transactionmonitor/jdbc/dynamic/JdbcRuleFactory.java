package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The JDBC statement methods that the dynamic discovery watches and instruments on a newly found driver class.
 */
final class JdbcRuleFactory {
    private static final String STATEMENT = "java.sql.Statement";
    private static final String PREPARED_STATEMENT = "java.sql.PreparedStatement";
    private static final String[] SQL_PARAMETER = {"java.lang.String"};
    private static final String[] NO_PARAMETERS = {};

    private JdbcRuleFactory() {
    }

    static Rules preparedStatementRules() {
        return new Rules()
                .add(STATEMENT, "execute", SQL_PARAMETER)
                .add(STATEMENT, "executeQuery", SQL_PARAMETER)
                .add(STATEMENT, "executeUpdate", SQL_PARAMETER)
                .add(STATEMENT, "executeLargeUpdate", SQL_PARAMETER);
    }

    static Rules callableStatementRules() {
        return new Rules()
                .add(STATEMENT, "addBatch", SQL_PARAMETER)
                .add(PREPARED_STATEMENT, "addBatch", NO_PARAMETERS);
    }

    static Rules resultSetRules() {
        return new Rules()
                .add(STATEMENT, "executeBatch", NO_PARAMETERS)
                .add(STATEMENT, "executeLargeBatch", NO_PARAMETERS);
    }

    static Rules firstTrackerRules(Rules extra) {
        Rules rules = preparedStatementRules();
        rules.methods.addAll(extra.methods);
        return rules;
    }

    static Rules secondTrackerRules() {
        return new Rules()
                .add(PREPARED_STATEMENT, "execute", NO_PARAMETERS)
                .add(PREPARED_STATEMENT, "executeQuery", NO_PARAMETERS)
                .add(PREPARED_STATEMENT, "executeUpdate", NO_PARAMETERS)
                .add(PREPARED_STATEMENT, "executeLargeUpdate", NO_PARAMETERS);
    }

    static final class Rules {
        private final List<MethodDescriptor> methods = new ArrayList<MethodDescriptor>();

        Rules add(String className, String methodName, String[] parameters) {
            methods.add(new MethodDescriptor(className, methodName, parameters));
            return this;
        }

        List<MethodDescriptor> getMethods() {
            return Collections.unmodifiableList(methods);
        }

        List<MethodDescriptor> getDescriptors() {
            return getMethods();
        }

        BaseMatcher getMatcher() {
            Set<String> names = new HashSet<String>();
            for (MethodDescriptor method : methods) {
                names.add(method.getMethodName());
            }
            return new MethodNameMatcher(names);
        }
    }

    static final class MethodNameMatcher extends BaseMatcher {
        private final Set<String> names;

        MethodNameMatcher(Set<String> names) {
            this.names = names;
        }

        @Override
        public boolean matches(ClassCandidate candidate) {
            return names.contains(candidate.getMethodName());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof MethodNameMatcher && names.equals(((MethodNameMatcher) o).names);
        }

        @Override
        public int hashCode() {
            return names.hashCode();
        }
    }
}
