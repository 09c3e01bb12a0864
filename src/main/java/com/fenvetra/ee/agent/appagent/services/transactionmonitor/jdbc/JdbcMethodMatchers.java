package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Method descriptors of the JDBC methods that the interface-level rules instrument, built from the method
 * names and parameter types that JdbcInstrumentationRules holds.
 */
public final class JdbcMethodMatchers {

    private JdbcMethodMatchers() {
    }

    public static MethodDescriptor methodMatch(String methodName, String signature) {
        return new MethodDescriptor(methodName, signature);
    }

    public static List<MethodDescriptor> resultMethodMatch() {
        List<MethodDescriptor> descriptors = new ArrayList<MethodDescriptor>();
        descriptors.add(new MethodDescriptor(JdbcInstrumentationRules.executeQueryMethod, new String[0]));
        descriptors.add(new MethodDescriptor(JdbcInstrumentationRules.executeQueryMethod,
                new String[] { JdbcInstrumentationRules.optionTag }));
        return descriptors;
    }

    public static List<MethodDescriptor> metadataMethodMatch() {
        List<MethodDescriptor> descriptors = new ArrayList<MethodDescriptor>();
        descriptors.add(JdbcInstrumentationRules.getStatementRule());
        return descriptors;
    }

    public static List<MethodDescriptor> metadataErrorMethodMatch() {
        List<MethodDescriptor> descriptors = new ArrayList<MethodDescriptor>();
        descriptors.add(new MethodDescriptor(JdbcInstrumentationRules.closeStatementMethod, new String[0]));
        return descriptors;
    }
}
