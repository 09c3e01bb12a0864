package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.ModifiedMethods;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts of the work of the class transformer and of the bootstrap class cache, the classes whose
 * transformation is traced, and, when detail collection is on, the methods modified in each class.
 */
public class BootstrapStatistics {

    private final AtomicLong classesLoaded = new AtomicLong();
    private final AtomicLong classesTransformed = new AtomicLong();
    private final AtomicLong classesRetransformed = new AtomicLong();
    private final AtomicLong methodsTransformed = new AtomicLong();
    private final AtomicLong validationFailures = new AtomicLong();
    private final AtomicLong abandonedTransformations = new AtomicLong();
    private final AtomicLong timedOutTransformations = new AtomicLong();
    private final AtomicLong bootstrapClassLoads = new AtomicLong();
    private final AtomicLong bootstrapClassLookups = new AtomicLong();
    private final AtomicLong bootstrapClassLoadMisses = new AtomicLong();
    private final AtomicLong bootstrapRefreshes = new AtomicLong();
    private final Set<String> tracedClasses = new CopyOnWriteArraySet<String>();
    private final Map<String, ModifiedMethods> modifiedClasses = new ConcurrentHashMap<String, ModifiedMethods>();
    private volatile boolean detailCollection;

    public void incrementNumClassesLoaded(int count) {
        classesLoaded.addAndGet(count);
    }

    public void incrementNumClassesTransformed(int count) {
        classesTransformed.addAndGet(count);
    }

    public void incrementNumClassesRetransformed(int count) {
        classesRetransformed.addAndGet(count);
    }

    public void incrementNumMethodsTransformed(int count) {
        methodsTransformed.addAndGet(count);
    }

    public void incrementNumValidationFailures(int count) {
        validationFailures.addAndGet(count);
    }

    public void incrementAbandonedBCICount(int count) {
        abandonedTransformations.addAndGet(count);
    }

    public void incrementNumTimedOutTransformations(int count) {
        timedOutTransformations.addAndGet(count);
    }

    public void incrementNumberOfBootstrapClassLoads(int count) {
        bootstrapClassLoads.addAndGet(count);
    }

    public void incrementNumberOfBootstrapClassLookups(int count) {
        bootstrapClassLookups.addAndGet(count);
    }

    public void incrementNumberOfBootstrapClassLoadMisses(int count) {
        bootstrapClassLoadMisses.addAndGet(count);
    }

    public void incrementNumberOfBootstrapRefreshes(int count) {
        bootstrapRefreshes.addAndGet(count);
    }

    public boolean isDetailCollection() {
        return detailCollection;
    }

    public void setDetailCollection(boolean detailCollection) {
        this.detailCollection = detailCollection;
    }

    public void traceFor(String className) {
        tracedClasses.add(className.replace('.', '/'));
    }

    public boolean isTracingEnabledFor(String className) {
        return className != null && tracedClasses.contains(className.replace('.', '/'));
    }

    public boolean isTracingEnabledForAnyClass() {
        return !tracedClasses.isEmpty();
    }

    public void defineModifiedClassAndMethods(String className, ModifiedMethods methods) {
        if (detailCollection) {
            modifiedClasses.put(className, methods);
        }
    }

    @Override
    public String toString() {
        return "loaded=" + classesLoaded + " transformed=" + classesTransformed + " retransformed="
                + classesRetransformed + " methods=" + methodsTransformed + " validationFailures="
                + validationFailures + " abandoned=" + abandonedTransformations + " timedOut="
                + timedOutTransformations + " bootstrapLoads=" + bootstrapClassLoads + " bootstrapLookups="
                + bootstrapClassLookups + " bootstrapMisses=" + bootstrapClassLoadMisses + " bootstrapRefreshes="
                + bootstrapRefreshes;
    }
}
