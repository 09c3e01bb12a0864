/*
 * Entry interceptor whose behaviour comes from AbstractInterceptor through overrides. It reports
 * an empty root node descriptor and uses a PojoTransactionDetector, built on the transaction
 * monitor, as its BTLookup. It counts as enabled only while that monitor's Spring Integration flag
 * is on. The name, description and registry id are fixed once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractInterceptor;

public class SpringIntegrationReceiveLoopEntryInterceptor extends AbstractInterceptor {
    private final AgentContext agentContext;
    private final BTLookup btLookup;

    /**
     * The monitor is fetched when the object is constructed, so it must already be available then.
     * The detector stays bound to that same monitor instance.
     */
    public SpringIntegrationReceiveLoopEntryInterceptor() {
        this.agentContext = TransactionMonitorService.getTransactionMonitor();
        this.btLookup = new PojoTransactionDetector(agentContext);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected RootNodeDescriptor getRootNodeDescriptor() {
        // Returns the shared EMPTY_ROOT constant instead of building a descriptor for each call.
        return RootNodeDescriptor.EMPTY_ROOT;
    }

    @Override
    protected BTLookup getBtLookup() {
        return btLookup;
    }

    @Override
    protected boolean isEnabled() {
        // Reads the flag from agentContext on every call rather than storing it in a field.
        return agentContext.isSpringIntegrationEnabled();
    }

    private static final String name;
    private static final String description;
    private static final char[] key9 = {8, 8, 95, 93, 21};
    private static final int interceptorId;

    static {
        // decodes the XOR-encoded string constants
        char[] name_c = "".toCharArray();
        // Each character is XORed with key9[i % 5]; index 5, for example, wraps back to key9[0].
        for (int i = 0, n = name_c.length; i < n; i++) {
            name_c[i] = (char) (name_c[i] ^ key9[i % 5]);
        }
        name = new String(name_c).intern();
        char[] description_c = "".toCharArray();
        for (int i = 0, n = description_c.length; i < n; i++) {
            description_c[i] = (char) (description_c[i] ^ key9[i % 5]);
        }
        description = new String(description_c).intern();
        // The id is the ordinal of the matching registry enum constant.
        interceptorId = FastInterceptorClassRegistry.Id.SpringIntegrationReceiveLoopEntryInterceptor.ordinal();
    }
}
