package com.fenvetra.ee.agent.util.scrub;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.util.XmlUtils;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reads the sensitive data filters of the agent configuration:
 * {@code <sensitive-data-filter applies-to="SYSTEM_PROPERTIES" match-pattern="regex"/>} elements under the root.
 */
public final class ScrubRuleParser {
    static final String FILTER_ELEMENT = "sensitive-data-filter";
    static final String APPLIES_TO = "applies-to";
    static final String MATCH_PATTERN = "match-pattern";

    private ScrubRuleParser() {
    }

    public static Set<Scrubber> parse(Element root) {
        Set<Scrubber> scrubbers = new LinkedHashSet<Scrubber>();
        if (root == null) {
            return scrubbers;
        }
        for (Element filter : XmlUtils.getChildElementsByName(root, FILTER_ELEMENT)) {
            String appliesTo = filter.getAttribute(APPLIES_TO);
            String pattern = filter.getAttribute(MATCH_PATTERN);
            if (pattern == null || pattern.length() == 0) {
                throw new IllegalArgumentException(FILTER_ELEMENT + ": " + MATCH_PATTERN);
            }
            SensitiveDataConfig.Type type = appliesTo == null || appliesTo.length() == 0 ? null
                    : SensitiveDataConfig.Type.valueOf(appliesTo.trim().toUpperCase());
            try {
                scrubbers.add(new Scrubber(type, Pattern.compile(pattern, Pattern.CASE_INSENSITIVE)));
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException(pattern, e);
            }
        }
        return scrubbers;
    }
}
