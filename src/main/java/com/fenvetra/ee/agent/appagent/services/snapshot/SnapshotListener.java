/*
 * Receives class-match callbacks from the bytecode interceptor engine and, for each detected class
 * whose binding has a CallType stored in the owning SnapshotRegistry, puts a RegistryEntry into
 * that registry's entries map. It reaches the registry's maps through SnapshotRegistry's
 * package-level static accessors, so all its state lives in the one registry given at
 * construction. Classes whose binding has no stored CallType get no entry and only reach the debug
 * log; the finish callback does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorListener;
import com.fenvetra.ee.controller.api.constants.CallType;

class SnapshotListener implements InterceptorListener
{
    final SnapshotRegistry owner;

    private SnapshotListener(final SnapshotRegistry owner) {
        this.owner = owner;
    }
    
    /**
     * Only the binding's CallType, looked up in the registry, decides whether an entry is written,
     * and the new entry takes that CallType.
     */
    @Override
    public void onCallDetected(final ClassContext classContext, final ClassInterceptorBinding classInterceptorBinding) {
        final boolean flag = SnapshotRegistry.flipped;
        final String className = classContext.getClassName();
        logged: {
            // A binding with no CallType in the registry, such as one already removed by
            // unregister, adds no entry.
            if (SnapshotRegistry.getCallTypes(this.owner).get(classInterceptorBinding) != null) {
                // entries are keyed by the dotted class name
                final String dottedName = className.replace('/', '.');
                // The cast is needed because getCallTypes returns a raw CacheMap.
                final CallType callType = (CallType)SnapshotRegistry.getCallTypes(this.owner).get(classInterceptorBinding);
                SnapshotRegistry.getEntries(this.owner).put(dottedName, new RegistryEntry(callType, dottedName));
                if (!flag) {
                    break logged;
                }
            }
            SnapshotRegistry.getLogger().debug(SnapshotListener.prefix + className);
        }
        if (AFastMethodInterceptor.toggle) {
            SnapshotRegistry.flipped = !flag;
        }
    }
    
    /**
     * Finish callbacks are ignored; all work happens in onCallDetected.
     */
    @Override
    public void onCallFinished(final ClassContext classContext, final ClassContext2 classContext2, final ClassHierarchyInfo classHierarchyInfo, final ClassInterceptorBinding classInterceptorBinding) {
    }
    
    /**
     * Package-visible constructor used by SnapshotRegistry; the AccessMarker argument is ignored
     * and may be null, which is how the registry calls it.
     */
    SnapshotListener(final SnapshotRegistry snapshotRegistry, final AccessMarker accessMarker) {
        this(snapshotRegistry);
    }
    
    private static final String prefix;
    
    static {
        String string = "";
        final char[] charArray = string.toCharArray();
        for (int length = charArray.length, i = 0; i < length; ++i) {
            charArray[i] ^= ((i % 5 == 0) ? '*' : ((i % 5 == 1) ? ' ' : ((i % 5 == 2) ? ';' : ((i % 5 == 3) ? 'L' : '1'))));
        }
        prefix = new String(charArray).intern();
    }
}
