package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Edits the agent configuration XML, line by line, while it is copied for a started agent.
 */
public interface XmlEditor {

    String edit(String line);
}
