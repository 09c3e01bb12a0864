package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.Observable;

/**
 * Tells the snapshot service's observers that its configuration changed.
 */
@SuppressWarnings("deprecation")
class ConfigObservable extends Observable {

    @Override
    public void notifyObservers() {
        setChanged();
        super.notifyObservers();
    }

    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }
}
