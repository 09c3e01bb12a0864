/*
 * An agent service component that forwards configure and initialize to the
 * TransactionMonitorRegistrar singleton it takes at construction. Its constructor also publishes
 * the instance through a static field, which getInstance returns. That lets other classes in the
 * package, such as SocketOutputStreamInterceptor, reach the collector via getCollector. stop is
 * not supported and throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;

public class TransactionMonitorAgentService extends ServiceComponent
{
    /**
     * Fetched once in the constructor and never replaced.
     */
    private final TransactionMonitorRegistrar collector;
    /**
     * Overwritten by every construction. It stays null until the first constructor runs.
     */
    private static TransactionMonitorAgentService instance;
    private static final String strings;
    
    /**
     * Returns the most recently constructed instance, or null if none has been built.
     */
    static TransactionMonitorAgentService getInstance() {
        return TransactionMonitorAgentService.instance;
    }
    
    public TransactionMonitorAgentService() {
        super();
        // Reads the counter first and writes it back incremented only while
        // AFastMethodInterceptor.checkToggle is true. Each construction under that flag raises the
        // counter by one.
        int toggleCount = TransactionMonitorRegistrar.toggleCount;
        TransactionMonitorAgentService.instance = this;
        this.collector = TransactionMonitorRegistrar.getInstance();
        if (AFastMethodInterceptor.checkToggle) {
            toggleCount++;
            TransactionMonitorRegistrar.toggleCount = toggleCount;
        }
    }
    
    @Override
    public void configure(final ConfigData service, final IConfigManager config) {
        this.collector.configure(service, config);
    }
    
    @Override
    public void initialize(final InstrumentationContext bigData, final SnapshotContext reporter) {
        this.collector.initialize(bigData, reporter);
    }
    
    @Override
    public void stop() {
        // Callers stopping this service get an exception rather than a silent no-op.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Package-private, for interceptors in this package that report to the collector.
     */
    TransactionMonitorRegistrar getCollector() {
        return this.collector;
    }
    
    @Override
    protected String getServiceName() {
        // Decoded once in the static block and returned on every call.
        return TransactionMonitorAgentService.strings;
    }
    
    static {
        strings = decode("".toCharArray());
    }
    
    /**
     * Reverses the XOR masking of a string constant.
     */
    private static String decode(final char[] mashedChars) {
        // Keys by i mod 5 are 109, 44, 39, 61 and 16. The caller's array is modified in place.
        int length;
        final int n = (length = mashedChars.length);
        int i = 0;
        while (n > i) {
            final char[] mangledChars = mashedChars;
            final int pos = i;
            switch (i % 5) {
                case 0: {
                    length = 109;
                    break;
                }
                case 1: {
                    length = 44;
                    break;
                }
                case 2: {
                    length = 39;
                    break;
                }
                case 3: {
                    length = 61;
                    break;
                }
                default: {
                    length = 16;
                    break;
                }
            }
            final int obfs_key = length;
            length = mangledChars[pos];
            mangledChars[pos] = (char)(length ^ obfs_key);
            i = i + 1;
        }
        return new String(mashedChars).intern();
    }
}
