package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PropertyNamingStrategy;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractExitCallInterceptorTest {

    private static final NameValuePair[] PARAMETERS = { new NameValuePair("scope", "host") };

    private static BackendDefinition rule(NameValuePair[] arguments) {
        return rule(PARAMETERS, arguments);
    }

    private static BackendDefinition rule(NameValuePair[] parameters, NameValuePair[] arguments) {
        final BackendIdentityOption option = new BackendIdentityOption("host", parameters, arguments);
        BackendDiscoveryConfig config = new BackendDiscoveryConfig("db rule", "DB", new BackendIdentityOption[] { option },
            true, false, false);
        return new BackendDefinition(config) {
            @Override
            public BackendNamingStrategy[] getIdentityAdapters() {
                return new BackendNamingStrategy[] { new PropertyNamingStrategy(option) };
            }
        };
    }

    @Test
    void signatureOfRuleWithArgumentsIsComparedWithRuleWithoutArguments() {
        BackendDefinition withArguments = rule(new NameValuePair[] { new NameValuePair("split", "2") });
        BackendDefinition withoutArguments = rule(null);

        assertTrue(AbstractExitCallInterceptor.matchesSignature(withArguments, withoutArguments));
    }

    @Test
    void rulesWhoseEqualParametersAreHeldApartMatch() {
        BackendDefinition first = rule(new NameValuePair[] { new NameValuePair("scope", "host") }, null);
        BackendDefinition second = rule(new NameValuePair[] { new NameValuePair("scope", "host") }, null);

        assertTrue(AbstractExitCallInterceptor.matchesSignature(first, second));
    }
}
