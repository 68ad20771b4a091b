// Stand-in for the Paper API: the base of every event the plug-in manager hands to listeners.
package org.bukkit.event;

public abstract class Event {
    public Event() {
    }

    /** Async events are fired off the main thread; the stand-in dispatches both kinds alike. */
    public Event(boolean isAsync) {
    }

    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
