// Stand-in for the Paper server (not Paper): a plain in-memory server behind the API the plugin calls.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads a plugin from a jar file or a classes directory holding plugin.yml. */
public final class StandInPluginLoader {
    private record Pending(StandInServer server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader loader) {
    }

    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();

    private StandInPluginLoader() {
    }

    /** Reads plugin.yml of a jar or classes directory. */
    public static PluginDescriptionFile readDescription(File file) throws IOException, InvalidDescriptionException {
        if (file.isDirectory()) {
            File yml = new File(file, "plugin.yml");
            if (!yml.isFile()) throw new InvalidDescriptionException("No plugin.yml in " + file);
            try (InputStream in = Files.newInputStream(yml.toPath())) {
                return new PluginDescriptionFile(in);
            }
        }
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml: " + file);
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    /**
     * Loads the plugin: a class loader over the jar (parent: the host's class loader), the main class's instance
     * wired to the server with data folder plugins/&lt;name&gt;, then onLoad(). The plugin is not enabled yet.
     */
    public static JavaPlugin load(StandInServer server, File file) throws Exception {
        PluginDescriptionFile description = readDescription(file);
        File dataFolder = new File(server.getPluginsFolder(), description.getName());
        URLClassLoader loader = new URLClassLoader("plugin:" + description.getName(),
                new URL[] {file.getAbsoluteFile().toURI().toURL()}, StandInPluginLoader.class.getClassLoader());
        Class<?> mainClass = Class.forName(description.getMain(), true, loader);
        if (!JavaPlugin.class.isAssignableFrom(mainClass)) {
            throw new InvalidDescriptionException("main class '" + description.getMain() + "' does not extend JavaPlugin");
        }
        PENDING.set(new Pending(server, description, dataFolder, file, loader));
        JavaPlugin plugin;
        try {
            plugin = mainClass.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
        server.getPluginManager().addPlugin(plugin);
        plugin.getLogger().info("Loading server plugin " + description.getFullName());
        plugin.onLoad();
        return plugin;
    }

    /** Called from JavaPlugin's constructor: wires the plugin being loaded on this thread. */
    public static void initializePending(JavaPlugin plugin) {
        Pending pending = PENDING.get();
        if (pending == null) return;
        PENDING.remove();
        plugin.standInInit(pending.server(), pending.description(), pending.dataFolder(), pending.file(), pending.loader());
    }
}
