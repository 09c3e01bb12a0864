package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The POJO match point definitions that ship with the agent, read from the resource
 * {@value #RESOURCE}. Each line that is not blank or a comment reads
 * {@code entry;definition name;class match type;class name;method name}, the match type being a
 * {@link POJOMatchType} name; the definitions of one entry are applied together.
 */
public class LocalPojoStore {

    static final String RESOURCE = "/local-pojo-definitions.txt";

    private static final Logger LOG = Logger.getLogger(LocalPojoStore.class.getName());

    private final Map<String, LocalPojoEntry> entries = new LinkedHashMap<String, LocalPojoEntry>();

    public synchronized void load() {
        entries.clear();
        InputStream in = LocalPojoStore.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            LOG.info("No local POJO definitions found at " + RESOURCE);
            return;
        }
        try {
            load(in);
        } catch (IOException e) {
            LOG.warn("Could not read the local POJO definitions at " + RESOURCE, e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // the definitions are read
            }
        }
    }

    synchronized void load(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split(";", -1);
            if (fields.length != 5) {
                LOG.warn("Skipping local POJO definition at line " + lineNumber + ": " + line);
                continue;
            }
            POJOMatchType matchType;
            try {
                matchType = POJOMatchType.valueOf(fields[2].trim());
            } catch (IllegalArgumentException e) {
                LOG.warn("Unknown class match type at line " + lineNumber + ": " + fields[2]);
                continue;
            }
            POJOMatchRule rule = new POJOMatchRule();
            rule.setMatchClassType(matchType);
            rule.setClassMatch(new StringMatch(StringMatchType.EQUALS, fields[3].trim()));
            rule.setMethodMatch(new StringMatch[] { new StringMatch(StringMatchType.EQUALS, fields[4].trim()) });
            CustomMatchPointDefinition definition = new CustomMatchPointDefinition(fields[1].trim(), rule);
            definition.setName(fields[1].trim());
            definition.setEnabled(true);
            definition.setEntryPointType(TransactionEntryPointType.POJO);
            definition.setLocalToAgent();
            String entryName = fields[0].trim();
            LocalPojoEntry entry = entries.get(entryName);
            if (entry == null) {
                entry = new LocalPojoEntry();
                entries.put(entryName, entry);
            }
            entry.addMatchPointDefinition(definition);
        }
    }

    public synchronized LocalPojoEntry get(String name) {
        return entries.get(name);
    }

    public synchronized Collection<LocalPojoEntry> getAll() {
        return new ArrayList<LocalPojoEntry>(entries.values());
    }
}
