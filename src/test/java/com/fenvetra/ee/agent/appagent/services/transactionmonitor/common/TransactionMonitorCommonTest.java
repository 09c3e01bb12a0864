package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AccessorTarget;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTargetType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityConfig;
import com.fenvetra.ee.agent.appagent.services.EventListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.UrlMapping;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.rest.controller.request.MachinesIPPortConfig;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.rest.controller.request.ExecRequestImpl;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Level;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransactionMonitorCommonTest {

    private static MethodInvocationDataMatchCondition condition(int position, String getter, String expected) {
        MethodInvocationDataGathererConfig pointer = new MethodInvocationDataGathererConfig();
        pointer.setPosition(position);
        if (getter != null) {
            ObjectDataTransformer transformer = new ObjectDataTransformer();
            transformer.setObjectStateGetterMethods(new String[] {getter});
            pointer.setObjectDataTransformer(transformer);
        }
        MethodInvocationDataMatchCondition condition = new MethodInvocationDataMatchCondition();
        condition.setMethodDataGathererConfig(pointer);
        condition.setMatch(new StringMatch(StringMatchType.EQUALS, expected));
        return condition;
    }

    @Test
    void activityConditionsReadTheConfiguredParameterThroughItsGetters() {
        CustomActivityConfig config = new CustomActivityConfig();
        config.setParameterCondition(condition(1, "trim", "orders"));
        Object[] params = {"ignored", "  orders  "};

        assertTrue(CustomActivityHelper.matchesActivityConditions(config, this, "Queue", "send", params, null, null));

        params[1] = "invoices";
        assertFalse(CustomActivityHelper.matchesActivityConditions(config, this, "Queue", "send", params, null, null));

        config.setParameterCondition(condition(5, null, "orders"));
        assertFalse(CustomActivityHelper.matchesActivityConditions(config, this, "Queue", "send", params, null, null),
                "a parameter the call does not have never matches");
    }

    @Test
    void methodSplitRuleComparesTheResultOfTheArgumentsMethod() {
        MethodChecker checker = new MethodChecker(0, "toUpperCase", "CART");

        assertTrue(checker.matches(new Object[] {"cart"}));
        assertFalse(checker.matches(new Object[] {"checkout"}));
        assertFalse(checker.matches(new Object[] {null}));
        assertFalse(checker.matches(new Object[0]));
        assertFalse(new MethodChecker(0, "noSuchMethod", "CART").matches(new Object[] {"cart"}));
    }

    @Test
    void trackedAccessorsExpireAndReportTheirOperationOnce() {
        ObjectMonitorScheduler tracker = new ObjectMonitorScheduler(null, null, null, null, null, null);
        AccessorTarget target = new AccessorTarget(ActivityTraceTargetType.CACHE_ACCESSOR, 42L, "com.example.Cache", 7L);

        tracker.addTrackedMethods(Collections.singletonMap(target, 1000));
        tracker.expireTracking(System.currentTimeMillis() + 5000L);
        assertTrue(tracker.getOperationStatuses().isEmpty(), "nothing is tracked while disabled");

        tracker.enable();
        long start = System.currentTimeMillis();
        tracker.addTrackedMethods(Collections.singletonMap(target, 1000));
        tracker.expireTracking(start);
        assertTrue(tracker.getOperationStatuses().isEmpty(), "not expired yet");

        tracker.expireTracking(start + 5000L);
        Map<Long, AppAgentOperationStatus> statuses = tracker.getOperationStatuses();
        assertEquals(AppAgentOperationStatus.SUCCESSFUL, statuses.get(7L));
        assertTrue(tracker.getOperationStatuses().isEmpty(), "a status is reported once");
        tracker.disable();
    }

    @Test
    void logPolicyLogsEachExceptionKindOnlyOnceWhenAskedTo() {
        LogPolicyProvider.LogPolicy policy = new LogPolicyProvider().getPolicyManager().getDefaultPolicy();
        Object key = "logger|java.io.IOException";

        assertEquals(EventListener.RESULT_LOG, policy.checkLogPolicy(key, 1, Level.ERROR));
        assertEquals(EventListener.RESULT_SUPPRESS, policy.checkLogPolicy(key, 1, Level.ERROR));
        assertEquals(EventListener.RESULT_LOG, policy.checkLogPolicy(key, 0, Level.ERROR));
        assertEquals(EventListener.RESULT_SUPPRESS, policy.checkLogPolicy("other", 2, Level.ERROR));
    }

    @Test
    void asyncExitCallsRegisterTheirNumericComponentsUnlessExcluded() {
        ExitCallRegistry registry = new TransactionMonitor().getExitCallRegistry();
        registry.markExcluded(456L);

        registry.registerExitCalls("123", Arrays.asList(
                new ComponentEntry("tier", "456", TransactionExitPointType.JMS),
                new ComponentEntry("tier", "789:queue", TransactionExitPointType.JMS),
                new ComponentEntry("tier", "orders", TransactionExitPointType.JMS)), TransactionExitPointType.JMS);

        assertTrue(registry.getRegisteredIds().containsAll(Arrays.asList(123L, 789L)));
        assertFalse(registry.getRegisteredIds().contains(456L), "an excluded component stays out");
        assertEquals(2, registry.getRegisteredIds().size());
    }

    @Test
    void machineResolutionTimestampsFollowTheControllersResponses() {
        ExitCallConfigHandler handler = new TransactionMonitor().getExitCallManager();
        handler.getRegistry().setCurrentTime(1234L);

        ConfigRequest2 request = new ExecRequestImpl(null, "localhost", 0, "machine");
        handler.applyTimestamps(request);
        assertEquals(1234L, request.getMachinesIPPortTimestamp());

        MachinesIPPortConfig machines = new MachinesIPPortConfig();
        machines.setTimestamp(5678L);
        request.setMachinesIPPortConfig(machines);
        handler.loadConfiguration(request);
        assertEquals(5678L, handler.getRegistry().getCurrentTime());

        request.setMachinesIPPortReset(true);
        handler.applyTimestamps(request);
        assertEquals(-1L, request.getMachinesIPPortTimestamp(), "a reset asks the controller for everything again");
    }

    @Test
    void databaseUrlsAreReportedUnderTheirConfiguredNames() {
        TransactionMonitor monitor = new TransactionMonitor();
        monitor.applyAgentSettings(Collections.singletonMap(UrlMappingRegistry.MAPPINGS_PROPERTY,
                "jdbc:h2:mem:orders;MODE=Oracle=Orders DB, jdbc:h2:mem:audit=Audit"));

        UrlMapping mapping = UrlMappingRegistry.lookup("jdbc:h2:mem:orders;MODE=Oracle");
        assertEquals("Orders DB", mapping.getMappedName(), "the name follows the last '=' of an entry");
        assertEquals("Audit", UrlMappingRegistry.lookup("jdbc:h2:mem:audit").getMappedName());
        assertNull(UrlMappingRegistry.lookup("jdbc:h2:mem:other"));
    }

    @Test
    void anEndedTransactionIsNoLongerASnapshotCandidate() {
        TransactionMonitor monitor = new TransactionMonitor();
        TransactionContext2 transaction = new TransactionContext2(
                new BusinessTransaction2(7L, TransactionEntryPointType.SERVLET, "/checkout"));
        monitor.considerSnapshot(transaction, 7L);
        assertTrue(monitor.shouldCollectSnapshotData(transaction));

        monitor.onTransactionEnd(transaction);
        assertFalse(monitor.shouldCollectSnapshotData(transaction));
    }
}
