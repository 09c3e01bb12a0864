package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ServletInterceptorConstants {

    public static final List<String> SERVICE_PARAMETERS = Collections.unmodifiableList(
            Arrays.asList("javax.servlet.ServletRequest", "javax.servlet.ServletResponse"));

    private ServletInterceptorConstants() {
    }
}
