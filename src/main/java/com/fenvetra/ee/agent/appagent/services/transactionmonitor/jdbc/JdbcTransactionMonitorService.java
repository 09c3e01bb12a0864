/*
 * Drives the JDBC transaction listeners through the handler lifecycle. initialize configures both
 * listeners with the same config data and manager and builds a DbCamConfigListener around the
 * primary one. reportTransactions prepares backend definitions for the JdbcExitCallHandler
 * singleton, and startCollection initializes and starts each listener. The service name is fixed
 * once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSnapshot;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Passes configuration and instrumentation setup on to the two JDBC transaction listeners
 * and hands JDBC backend definitions to the exit call handler.
 */
public class JdbcTransactionMonitorService extends AbstractConfigHandler {
    /**
     * The cast in initialize requires primaryCollector to still hold a JdbcTransactionMonitor;
     * assigning any other TransactionListener type to this field would fail there with
     * ClassCastException.
     */
    TransactionListener primaryCollector = new JdbcTransactionMonitor();
    TransactionListener secondaryCollector = new JdbcMonitorRules();
    private static final String strings;

    @Override
    public void initialize(ConfigData configData, IConfigManager configMgr) {
        primaryCollector.configure(configData, configMgr);
        secondaryCollector.configure(configData, configMgr);
        new DbCamConfigListener(configData, configMgr, (JdbcTransactionMonitor) primaryCollector);
    }

    @Override
    public void reportTransactions(ConfigSnapshot snapshot, boolean flag) {
        // The flag is read once. When it is set, the loop stops after the first definition, so a
        // snapshot with three definitions yields a list of one. An empty snapshot still passes an
        // empty list to configure.
        boolean reminder = JdbcConnectionExitPoint.debugFlag;
        List<BackendDefinition> backendList = new ArrayList<>(snapshot.getBackendDefinitions().size());
        Iterator<BackendDefinition> it = snapshot.getBackendDefinitions().iterator();
        while (it.hasNext()) {
            BackendDefinition backendDefinition = it.next();
            backendDefinition.bindIdentityOptions(BackendDiscoveryDefaults.jdbcIdentityOptions, BackendDefinition.jdbcProps);
            backendList.add(backendDefinition);
            if (reminder) {
                break;
            }
        }
        JdbcExitCallHandler.getInstance().configure(backendList, flag, BackendDefinition.getJdbcBackend());
    }

    @Override
    public void startCollection(InstrumentationContext instrumentctx, SnapshotContext snapshotCtx) {
        // Each listener is initialized before it is started, and the primary is fully started
        // before the secondary is touched.
        this.primaryCollector.initialize(instrumentctx, snapshotCtx);
        this.primaryCollector.start();
        this.secondaryCollector.initialize(instrumentctx, snapshotCtx);
        this.secondaryCollector.start();
    }

    public void unsupportedOperation() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getServiceName() {
        return strings;
    }

    static {
        // Each character is XORed with a key picked by its index modulo 5, and the result is
        // interned.
        char[] chars = "".toCharArray();
        int i = 0;
        for (int len = chars.length; i < len; i++) {
            chars[i] = ((char) (chars[i] ^ (i % 5 == 0 ? '\f' : i % 5 == 1 ? '\032' : i % 5 == 2 ? '\031' : i % 5 == 3 ? 'W' : 'I')));
        }
        strings = new String(chars).intern();
    }
}
