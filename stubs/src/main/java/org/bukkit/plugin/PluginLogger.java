// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** The plugin's logger: prints "[HH:mm:ss LEVEL] [PluginName] message" to standard output. */
public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin context) {
        super(context.getName(), null);
        this.prefix = "[" + context.getName() + "] ";
        setUseParentHandlers(false);
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) return;
        String message = record.getMessage();
        Object[] params = record.getParameters();
        if (message != null && params != null && params.length > 0) {
            try {
                message = java.text.MessageFormat.format(message, params);
            } catch (IllegalArgumentException ignored) {
                // keep the raw pattern
            }
        }
        standin.StandInLog.log(record.getLevel(), prefix + message, record.getThrown());
    }
}
