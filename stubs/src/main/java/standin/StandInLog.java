// Stand-in for the Paper server (not Paper): a plain in-memory server behind the API the plugin calls.
package standin;

import java.io.PrintStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

/** The server log: "[HH:mm:ss LEVEL] message" lines on standard output, stack traces below them. */
public final class StandInLog {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private StandInLog() {
    }

    public static String levelName(Level level) {
        if (level == null) return "INFO";
        if (level.intValue() >= Level.SEVERE.intValue()) return "ERROR";
        if (level.intValue() >= Level.WARNING.intValue()) return "WARN";
        if (level.intValue() >= Level.INFO.intValue()) return "INFO";
        return "DEBUG";
    }

    public static void log(Level level, String message, Throwable thrown) {
        PrintStream out = System.out;
        synchronized (out) {
            out.println("[" + LocalTime.now().format(TIME) + " " + levelName(level) + "] " + message);
            if (thrown != null) thrown.printStackTrace(out);
            out.flush();
        }
    }

    public static void info(String message) { log(Level.INFO, message, null); }
    public static void error(String message, Throwable thrown) { log(Level.SEVERE, message, thrown); }

    /** One line of what a player (or the console) receives: "[name] kind: text". */
    public static void print(String name, String kind, String text) {
        PrintStream out = System.out;
        synchronized (out) {
            out.println("[" + name + "] " + kind + ": " + text);
            out.flush();
        }
    }

    /** A plain output line (host answers such as "Server stopped"). */
    public static void line(String text) {
        PrintStream out = System.out;
        synchronized (out) {
            out.println(text);
            out.flush();
        }
    }
}
