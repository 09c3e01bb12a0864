package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The class that is being loaded or transformed, as known before its bytes are read: its name in slash form and
 * its defining class loader.
 */
public class ClassContext implements ClassMatchContext {

    private ClassLoader loader;
    private String className;
    private String methodName;

    public ClassContext(ClassLoader loader, String className) {
        this.loader = loader;
        this.className = className;
    }

    public void setClass(Class<?> clazz) {
        this.loader = clazz.getClassLoader();
        this.className = clazz.getName().replace('.', '/');
        this.methodName = null;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return className;
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    public ClassLoader getLoader() {
        return loader;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodMatcher() {
        return methodName == null ? className : className + '.' + methodName;
    }

    @Override
    public String toString() {
        return getMethodMatcher();
    }
}
