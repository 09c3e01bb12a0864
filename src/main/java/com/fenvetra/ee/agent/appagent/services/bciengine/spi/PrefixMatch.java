package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Class filter that matches the classes whose name starts with the given prefix.
 */
public class PrefixMatch extends PrefixNameFilter {

    public PrefixMatch(String prefix) {
        super(prefix);
    }
}
