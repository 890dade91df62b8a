// Stand-in for the Bukkit API (not the real library): base class of every event handed to the listeners.
package org.bukkit.event;

public abstract class Event {

    /** Outcome of an event that may be allowed or denied beyond plain cancellation. */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
