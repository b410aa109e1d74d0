// Stand-in for the Paper server (not Paper): a plain in-memory server behind the API the plugin calls.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugins, permissions and the event bus. A handler registered for event class T receives an event E when T is
 * assignable from E's class and both share the same handler list (the nearest class declaring a static
 * getHandlerList()), as in Paper: EntityDamageEvent handlers get EntityDamageByEntityEvent, but PlayerMoveEvent
 * handlers do not get PlayerTeleportEvent, which has its own list.
 */
public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final AtomicLong order = new AtomicLong();

    private record Handler(Plugin plugin, Listener listener, Class<? extends Event> eventClass, Class<?> listOwner,
                           EventPriority priority, boolean ignoreCancelled, EventExecutor executor, long order) {
    }

    public StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Adds a loaded plugin (the loader calls this). */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return name == null ? null : plugins.get(name.replace(' ', '_').toLowerCase(Locale.ROOT));
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getPluginMeta().getDisplayName());
        server.registerCommands(plugin);
        for (Permission permission : plugin.getPluginMeta().getPermissions()) {
            if (getPermission(permission.getName()) == null) addPermission(permission);
        }
        try {
            if (plugin instanceof JavaPlugin javaPlugin) javaPlugin.standInSetEnabled(true);
            else plugin.onEnable();
        } catch (Throwable t) {
            StandInLog.error("Error occurred while enabling " + plugin.getPluginMeta().getDisplayName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getPluginMeta().getDisplayName());
            try {
                if (plugin instanceof JavaPlugin javaPlugin) javaPlugin.standInSetEnabled(false);
                else plugin.onDisable();
            } catch (Throwable t) {
                StandInLog.error("Error occurred while disabling " + plugin.getPluginMeta().getDisplayName(), t);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }

    @Override
    public void disablePlugins() {
        List<Plugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i));
    }

    // ---- events ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method method : listener.getClass().getMethods()) methods.add(method);
        // Paper collects the class's public methods, including inherited ones, but only the
        // class's own declared methods, so a non-public @EventHandler in a superclass is ignored
        // there yet registered by this walk.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) methods.add(method);
        }
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getPluginMeta().getDisplayName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            addHandler(plugin, listener, eventClass, annotation.priority(), annotation.ignoreCancelled(), executor);
        }
    }

    private void addHandler(Plugin plugin, Listener listener, Class<? extends Event> eventClass, EventPriority priority,
                            boolean ignoreCancelled, EventExecutor executor) {
        handlers.add(new Handler(plugin, listener, eventClass, handlerListOwner(eventClass), priority, ignoreCancelled,
                executor, order.incrementAndGet()));
    }

    /** The nearest class (from c upwards) that declares a static getHandlerList(); c itself when none does. */
    static Class<?> handlerListOwner(Class<?> c) {
        for (Class<?> k = c; k != null && Event.class.isAssignableFrom(k); k = k.getSuperclass()) {
            try {
                Method m = k.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers())) return k;
            } catch (NoSuchMethodException ignored) {
                // look further up
            }
        }
        // Paper refuses to register a handler for an event class with no getHandlerList up to
        // Event and throws IllegalPluginAccessException; here such a class simply keys its own
        // list.
        return c;
    }

    @Override
    public void callEvent(Event event) {
        if (server.getScheduler().isAlive() && !server.isStopping()) {
            boolean main = server.isPrimaryThread();
            if (event.isAsynchronous() && main) {
                throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
            }
            if (!event.isAsynchronous() && !main) {
                throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
            }
        }
        Class<?> eventClass = event.getClass();
        Class<?> owner = handlerListOwner(eventClass);
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.eventClass().isAssignableFrom(eventClass) && handler.listOwner() == owner) matching.add(handler);
        }
        matching.sort(Comparator.comparingInt((Handler h) -> h.priority().getSlot()).thenComparingLong(Handler::order));
        for (Handler handler : matching) {
            if (!handler.plugin().isEnabled()) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.executor().execute(handler.listener(), event);
            } catch (EventException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                StandInLog.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getPluginMeta().getDisplayName(), cause);
            } catch (Throwable t) {
                StandInLog.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getPluginMeta().getDisplayName(), t);
            }
        }
    }

    // ---- permissions ----

    @Override
    public Permission getPermission(String name) {
        return name == null ? null : permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission perm) {
        String key = perm.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(key)) throw new IllegalArgumentException("The permission " + key + " is already defined!");
        permissions.put(key, perm);
    }
}
