/*
 * Sets up transaction monitoring for WebSocket exit calls as a config handler. initialize
 * registers the on/off toggle listener. registerInterceptors binds WebSocketExitInterceptor to
 * classes that match INTERCEPTOR_PATTERNS. Each config snapshot becomes a list of backend
 * definitions passed to the WebSocketExitPointInterceptor singleton. onInitialConfig and
 * onConfigUpdate both go through applyConfig, and the initial call always passes enabled as true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSnapshot;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class TransactionMonitorBootstrap extends AbstractConfigHandler {
    private static final Logger log = Logger.getLogger(decode(toChars("")));
    /**
     * Null until registerInterceptors runs, and replaced each time it runs.
     */
    private PojoInterceptorRegistrar registrar;
    public static final String INTERCEPTOR_ID_NAME = decode(toChars(""));
    public static final String[] INTERCEPTOR_PATTERNS = new String[]{
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };
    private static final String HANDLER_NAME = decode(toChars(""));

    @Override
    public void initialize(ConfigData cfg, IConfigManager configManager) {
        // A new listener is registered each time initialize runs; the enabled flag it changes is
        // static and shared by all instances.
        new TransactionMonitorToggleListener().register(configManager);
    }

    @Override
    public void registerInterceptors(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
        registrar = new PojoInterceptorRegistrar(log,instrumentationContext, false);

        // The interceptor class is first registered under its fully qualified name with the boot
        // registry. It is then bound through a ClassNameMatcher built from INTERCEPTOR_ID_NAME and
        // the three patterns.
        InterceptorClassRegistryBoot.bindClass(WebSocketExitInterceptor.class.getName(), WebSocketExitInterceptor.class);
        ClassNameMatcher matcher = new ClassNameMatcher(INTERCEPTOR_ID_NAME, INTERCEPTOR_PATTERNS);
        InterceptorBinding binding = new InterceptorBinding(matcher, WebSocketExitInterceptor.class);
        registrar.addBinding(binding);
    }

    @Override
    public void onConfigUpdate(ConfigSnapshot cfg, boolean isDeterminedToBeEnabled) {
        applyConfig(cfg, isDeterminedToBeEnabled);
    }

    public void onInitialConfig(ConfigSnapshot cfgSnapshot) {
        applyConfig(cfgSnapshot, true);
    }

    @Override
    public void applyConfig(ConfigSnapshot cfgSnapshot, boolean isDeterminedToBeEnabled) {
        int flowControl = StringTagCache.flowControl;
        // Sized to the number of definitions. Each definition has the discovery identity options
        // and the property map bound to it before it is added.
        List<BackendDefinition> qAliases = new ArrayList<BackendDefinition>(cfgSnapshot.getBackendDefinitions().size());
        for (BackendDefinition be: cfgSnapshot.getBackendDefinitions()) {
            be.bindIdentityOptions(BackendDiscoveryDefaults.IDENTITY_OPTIONS, BackendDefinition.qPropMap);
            qAliases.add(be);
            // When flowControl is nonzero only the first definition is kept. With 0 every
            // definition is kept, and a snapshot with no definitions yields an empty list.
            if (flowControl != 0) {
                break;
            }
        }

        // configure receives the list, the enabled decision and the backend from
        // BackendDefinition.getQBackend.
        WebSocketExitPointInterceptor.getInstance().configure(qAliases, isDeterminedToBeEnabled, BackendDefinition.getQBackend());
    }

    @Override
    protected String getHandlerName() {
        return HANDLER_NAME;
    }

    /**
     * A one-character input is XORed with 0x13 before decode applies its key.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x13;
        }
        return chars;
    }

    // Decodes an XOR-masked string constant.
    private static String decode(char[] chars) {
        // Each character is XORed with a key picked by its index modulo 5; for example, index 2
        // uses 18. The array is changed in place and the result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
