package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationSignals;

import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("deprecation")
public class MetricGenerationNotifier extends Observable {

    public void addListener(Observer observer) {
        addObserver(observer);
    }

    public void signal(MetricGenerationSignals signal) {
        setChanged();
        notifyObservers(signal);
    }
}
