package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Boot class path access point to the hotspot delegator; an interceptor bound before the kernel registers the
 * delegator is handed on at registration.
 */
public final class HotspotInterceptorDelegatorBoot {

    private static IHotspotInterceptorDelegator delegator;

    private static IHotspotInterceptor pendingInterceptor;

    private HotspotInterceptorDelegatorBoot() {
    }

    public static synchronized void registerDelegator(IHotspotInterceptorDelegator hotspotDelegator) {
        delegator = hotspotDelegator;
        if (pendingInterceptor != null) {
            hotspotDelegator.bindInterceptor(pendingInterceptor);
            pendingInterceptor = null;
        }
    }

    public static synchronized IHotspotInterceptorDelegator getDelegator() {
        return delegator;
    }

    public static synchronized void bindInterceptor(IHotspotInterceptor interceptor) {
        if (delegator != null) {
            delegator.bindInterceptor(interceptor);
        } else {
            pendingInterceptor = interceptor;
        }
    }
}
