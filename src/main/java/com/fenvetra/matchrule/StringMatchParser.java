package com.fenvetra.matchrule;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public final class StringMatchParser {
    static final String MATCH_TYPE = "match-type";
    static final String MATCH_PATTERN = "match-pattern";
    static final String INVERSE = "inverse";

    private StringMatchParser() {
    }

    public static StringMatch parse(Element element) {
        if (element == null) {
            return null;
        }
        StringMatch match = new StringMatch();
        match.setExtendedMatchType(element.getAttribute(MATCH_TYPE));
        String pattern = element.getAttribute(MATCH_PATTERN);
        match.setExtendedMatchPattern(pattern.length() > 0 ? pattern : element.getTextContent().trim());
        match.setInverse(Boolean.parseBoolean(element.getAttribute(INVERSE)));
        return match;
    }
}
