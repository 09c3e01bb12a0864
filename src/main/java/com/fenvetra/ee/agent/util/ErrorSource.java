package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundedCollectionException;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ErrorSource {
    public static final ErrorSource DEFAULT_SOURCE = new ErrorSource(null, null, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, null);

    private static final Logger logger = Logger.getLogger(ErrorSource.class.getName());
    private static volatile Map<String, String> overrides = Collections.emptyMap();

    private final String category;
    private final String name;
    private final BoundsPolicy policy;
    private final Runnable action;
    private volatile boolean reported;

    public ErrorSource(String category, String name, BoundsPolicy policy, Runnable action) {
        this.category = category;
        this.name = name;
        this.policy = policy == null ? BoundsPolicy.WARN_IF_BOUND_EXCEEDED : policy;
        this.action = action;
    }

    ErrorSource named(String category, String name) {
        return new ErrorSource(category, name, policy, action);
    }

    public static void configure(Map<String, String> properties) {
        overrides = properties == null ? Collections.<String, String>emptyMap()
                : new HashMap<String, String>(properties);
    }

    public String getName() {
        return name;
    }

    public BoundsPolicy getBoundsPolicy() {
        String configured = name == null ? null : overrides.get(name);
        if (configured != null) {
            try {
                return BoundsPolicy.valueOf(configured.trim());
            } catch (IllegalArgumentException e) {
                logger.warn(name + "=" + configured, e);
            }
        }
        return policy;
    }

    /**
     * Applies the bounds policy when a collection of this source is full; returns whether the element may
     * still be added.
     */
    boolean admit(int size, int bound) {
        if (bound <= 0 || size < bound) {
            return true;
        }
        switch (getBoundsPolicy()) {
            case EXCEPTION_IF_BOUND_EXCEEDED:
                throw new IllegalStateException(new BoundedCollectionException(this + " " + bound));
            case CALL_ACTION_IF_BOUND_EXCEEDED:
                if (action != null) {
                    action.run();
                }
                return true;
            case SILENT_FAIL_BOUND_EXCEEDED:
                return false;
            default:
                if (!reported) {
                    reported = true;
                    BoundsViolationError error = new BoundsViolationError(this);
                    logger.warn(error.getTitle() + " " + error.getSummary() + " " + bound);
                }
                return false;
        }
    }

    public String toString() {
        return category == null ? String.valueOf(name) : category + "/" + name;
    }
}
