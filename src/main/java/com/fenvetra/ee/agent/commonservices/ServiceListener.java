package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.ResponsePiggyBackObject;

/**
 * Receives the objects that the controller piggy-backs on its responses.
 */
public interface ServiceListener {

    void onPiggyBackObject(ResponsePiggyBackObject piggyBackObject);
}
