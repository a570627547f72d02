/*
 * Implements EventLogger by passing each event name and bundle, unchanged, to the EventConnector
 * given at construction.
 */
package events;

import android.os.Bundle;

import connector.EventConnector;

public class EventForwarder implements EventLogger {

    private final EventConnector connector;

    public EventForwarder(EventConnector analyticsConnector) {
        connector = analyticsConnector;
    }

    // forwards the event under the "clx" origin
    @Override
    public void logEvent(String name, Bundle bundle) {
        connector.logEvent("clx", name, bundle);
    }
}
