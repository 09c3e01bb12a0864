package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replaces text in each line of the agent configuration XML, as set by a substitution of the form
 * "old=new;old2=new2".
 */
public class XmlSubstitutionEditor implements XmlEditor {

    private final Map<String, String> substitutions = new LinkedHashMap<String, String>();

    public XmlSubstitutionEditor(String substitution) {
        for (String pair : substitution.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("Bad substitution " + pair + " in " + substitution);
            }
            substitutions.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
    }

    public String edit(String line) {
        String edited = line;
        for (Map.Entry<String, String> e : substitutions.entrySet()) {
            edited = edited.replace(e.getKey(), e.getValue());
        }
        return edited;
    }
}
