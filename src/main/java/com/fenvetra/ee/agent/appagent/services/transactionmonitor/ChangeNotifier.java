package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Observable;

/**
 * Tells the registered observers that the transaction monitor's
 * configuration changed.
 */
public class ChangeNotifier extends Observable {

    public void markChanged() {
        setChanged();
    }
}
