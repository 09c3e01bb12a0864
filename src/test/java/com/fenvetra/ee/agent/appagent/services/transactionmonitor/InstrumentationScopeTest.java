package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstrumentationScopeTest {

    private static ClassContext cls(String name) {
        return new ClassContext(null, name);
    }

    @Test
    void configuredScopeExcludesBeforeItIncludes() {
        DebugFlags scope = new DebugFlags(true);
        assertTrue(scope.matches(cls("any/pkg/Foo"), null));

        scope.addInclude(new StringMatch(StringMatchType.STARTSWITH, "com.shop."));
        scope.addExclude(new StringMatch(StringMatchType.STARTSWITH, "com.shop.internal."));
        assertTrue(scope.matches(cls("com/shop/Cart"), null));
        assertFalse(scope.matches(cls("com/shop/internal/Cache"), null));
        assertFalse(scope.matches(cls("org/other/Cart"), null));
    }

    @Test
    void propertyRulesOverrideTheConfiguredDefinitions() {
        AgentFlags definitions = new AgentFlags(false);
        definitions.addIncludeMatch(new StringMatch(StringMatchType.STARTSWITH, "com.shop."));
        definitions.addPropertyExclude(new StringMatch(StringMatchType.STARTSWITH, "com.shop.legacy."));
        definitions.addPropertyInclude(new StringMatch(StringMatchType.STARTSWITH, "org.partner."));

        assertTrue(definitions.isInScope("com.shop.Cart"));
        assertFalse(definitions.isInScope("com.shop.legacy.Cart"));
        assertTrue(definitions.isInScope("org.partner.Gateway"));

        definitions.clearPropertyIncludes();
        assertFalse(definitions.isInScope("org.partner.Gateway"));
    }

    @Test
    void pathFilterFollowsItsCurrentLists() {
        AtomicReference<List<String>> includes = new AtomicReference<List<String>>(Collections.<String>emptyList());
        AtomicReference<List<String>> excludes = new AtomicReference<List<String>>(Arrays.asList("org.apache.jsp."));
        PathFilterListener filter = new PathFilterListener(this, includes, excludes);

        assertTrue(filter.matches(cls("com/shop/CartServlet")));
        assertFalse(filter.matches(cls("org/apache/jsp/index_jsp")));

        includes.set(Arrays.asList("com.shop."));
        assertTrue(filter.accepts("com.shop.CartServlet"));
        assertFalse(filter.accepts("com.other.Servlet"));
    }
}
