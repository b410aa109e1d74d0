// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
}
