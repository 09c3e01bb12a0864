package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.ArrayList;
import java.util.List;

class MatchEntry {
    private final List<String> keys = new ArrayList<String>(1);
    private final List<StringMatch> matches = new ArrayList<StringMatch>(1);

    boolean add(String compoundKey, StringMatch match) {
        if (this.keys.contains(compoundKey) && match == null) {
            return false;
        }
        this.keys.add(compoundKey);
        this.matches.add(match);
        return true;
    }

    boolean matches(String compoundKey, String message) {
        for (int i = 0; i < this.keys.size(); i++) {
            if (!compoundKey.startsWith(this.keys.get(i))) {
                continue;
            }
            StringMatch match = this.matches.get(i);
            if (match == null || (message != null && match.matchString(message))) {
                return true;
            }
        }
        return false;
    }
}
