package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/**
 * Loads classes for requests of the boot class path: through the thread's context class loader, else the system
 * class loader.
 */
class FallbackClassLoader extends ClassLoader {

    FallbackClassLoader() {
        super(ClassLoader.getSystemClassLoader());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null && context != this) {
            try {
                return Class.forName(name, false, context);
            } catch (ClassNotFoundException e) {
                // fall back on the system class loader
            }
        }
        return super.loadClass(name, resolve);
    }
}
