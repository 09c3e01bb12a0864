package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A rule that recognises sensitive names, or a set of such rules.
 */
public class Scrubber {
    static final String MASK = "****";

    private final SensitiveDataConfig.Type appliesTo;
    private final Pattern pattern;
    private final Set<Scrubber> rules;
    protected final AgentLogger logger;

    public Scrubber(SensitiveDataConfig.Type appliesTo, Pattern pattern) {
        this.appliesTo = appliesTo;
        this.pattern = pattern;
        this.rules = Collections.emptySet();
        this.logger = null;
    }

    public Scrubber(Set<Scrubber> rules, AgentLogger logger) {
        this.appliesTo = null;
        this.pattern = null;
        this.rules = rules == null ? Collections.<Scrubber>emptySet() : new LinkedHashSet<Scrubber>(rules);
        this.logger = logger;
    }

    public boolean matches(SensitiveDataConfig.Type type, String name) {
        if (name == null) {
            return false;
        }
        if (pattern != null) {
            return (appliesTo == null || appliesTo == type) && pattern.matcher(name).matches();
        }
        for (Scrubber rule : rules) {
            if (rule.matches(type, name)) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return pattern != null ? appliesTo + ":" + pattern.pattern() : String.valueOf(rules);
    }
}
