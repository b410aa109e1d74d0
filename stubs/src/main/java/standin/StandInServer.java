// Stand-in for the Paper server (not Paper): a plain in-memory server behind the API the plugin calls.
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import io.papermc.paper.event.player.AsyncChatEvent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.ScoreboardManager;

/** The server: worlds, online players, plugins, commands, the main thread. */
public class StandInServer implements Server {
    private final File worldContainer;
    private final File pluginsFolder;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final StandInMessenger messenger = new StandInMessenger();
    private final StandInConsoleSender console = new StandInConsoleSender();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    // What a player had when leaving (Paper's player data), given back when the same UUID joins again.
    private final Map<UUID, Player> playerData = new LinkedHashMap<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final CountDownLatch stoppedLatch = new CountDownLatch(1);
    private final Logger logger;
    private volatile ScoreboardManager scoreboardManager;
    private volatile boolean stopping;
    private volatile boolean stopped;
    private volatile Runnable shutdownHandler;

    /** manualTime: ticks run only when the host advances time (see StandInScheduler.advance). */
    public StandInServer(File serverFolder, boolean manualTime) {
        this.worldContainer = serverFolder;
        this.pluginsFolder = new File(serverFolder, "plugins");
        Bukkit.setServer(this); // before the scheduler's thread ticks the worlds
        this.scheduler = new StandInScheduler(manualTime);
        this.pluginManager = new StandInPluginManager(this);
        this.logger = new Logger("Minecraft", null) {
            @Override
            public void log(LogRecord record) {
                if (isLoggable(record.getLevel())) StandInLog.log(record.getLevel(), record.getMessage(), record.getThrown());
            }
        };
        this.logger.setUseParentHandlers(false);
    }

    public File getPluginsFolder() { return pluginsFolder; }

    // ---- identity ----

    @Override public String getName() { return "Paper stand-in"; }
    /**
     * A fixed string in this stub, whereas Paper builds its version text from the running build.
     */
    @Override public String getVersion() { return "1.21.4-stand-in (MC: 1.21.4)"; }
    /**
     * Always false in this stub, unlike Paper, which reads online mode from its settings, so every
     * joining player gets the offlineUuid of its name.
     */
    @Override public boolean getOnlineMode() { return false; }

    // ---- players ----

    /** The offline-mode UUID of a name: the same name always gets the same UUID. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void addPlayer(Player player) {
        synchronized (players) {
            players.put(player.getUniqueId(), player);
        }
    }

    public void removePlayer(Player player) {
        synchronized (players) {
            players.remove(player.getUniqueId(), player);
        }
    }

    /** A player logs in at the default world's spawn: added, PlayerJoinEvent, then the join message. Main thread. */
    public Player join(String name, boolean op) {
        World world = worlds.get(0);
        Location spawn = world.getSpawnLocation();
        Player saved = playerData.remove(offlineUuid(name));
        if (saved != null && saved.getWorld() != null && getWorld(saved.getWorld().getUID()) != null) {
            spawn = saved.getLocation();
            world = spawn.getWorld();
        }
        Player player = new StandInPlayer(name, offlineUuid(name), op, spawn);
        if (saved != null) ((StandInPlayer) player).load(saved);
        addPlayer(player);
        logger.info(name + "[/127.0.0.1] logged in at (" + spawn.getX() + ", " + spawn.getY() + ", " + spawn.getZ() + ") in " + world.getName());
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) broadcast(event.joinMessage());
        return player;
    }

    /** A player disconnects: PlayerQuitEvent, removed, then the quit message to those still online. Main thread. */
    public void quit(Player player) {
        quit(player, PlayerQuitEvent.QuitReason.DISCONNECTED);
    }

    public void quit(Player player, PlayerQuitEvent.QuitReason reason) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW), reason);
        pluginManager.callEvent(event);
        player.closeInventory();
        removePlayer(player);
        playerData.put(player.getUniqueId(), player);
        logger.info(player.getName() + " lost connection: Disconnected");
        if (event.quitMessage() != null) broadcast(event.quitMessage());
    }

    /** A chat line: AsyncChatEvent on the calling (non-main) thread; unless cancelled "<name> text" to the viewers. */
    public void chat(Player player, String text) {
        Set<Audience> viewers = new LinkedHashSet<>(getOnlinePlayers());
        viewers.add(console);
        Component message = Component.text(text);
        AsyncChatEvent event = new AsyncChatEvent(!isPrimaryThread(), player, viewers, message, message);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        // Every viewer gets this same line. The event's renderer is never used, unlike Paper,
        // which renders each viewer's line through it.
        Component line = Component.text("<" + player.getName() + "> ").append(event.message());
        for (Audience viewer : event.viewers()) viewer.sendMessage(line);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            // A snapshot copied under the lock, unlike Paper's live read-only view, so later joins
            // and quits don't show in it.
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (players) {
            return players.get(id);
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        if (name == null) return null;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Player player = getPlayer(uuid);
        if (player != null) return player;
        for (World world : worlds) {
            for (Entity entity : world.getEntitiesByClass(Entity.class)) {
                if (entity.getUniqueId().equals(uuid)) return entity;
            }
        }
        return null;
    }

    // ---- services ----

    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public StandInMessenger getMessenger() { return messenger; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public ScoreboardManager getScoreboardManager() {
        if (scoreboardManager == null) {
            synchronized (this) {
                if (scoreboardManager == null) scoreboardManager = new StandInScoreboardManager();
            }
        }
        return scoreboardManager;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    // ---- commands ----

    /** Registers the plugin.yml commands of a plugin (name, aliases, description, usage, permission). */
    public void registerCommands(Plugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            String name = entry.getKey();
            Map<String, Object> props = entry.getValue();
            PluginCommand command = new PluginCommand(name, plugin);
            if (props.get("description") != null) command.setDescription(String.valueOf(props.get("description")));
            if (props.get("usage") != null) command.setUsage(String.valueOf(props.get("usage")));
            if (props.get("permission") != null) command.setPermission(String.valueOf(props.get("permission")));
            if (props.get("permission-message") != null) command.setPermissionMessage(String.valueOf(props.get("permission-message")));
            List<String> aliases = new ArrayList<>();
            Object raw = props.get("aliases");
            if (raw instanceof List<?> list) list.forEach(a -> aliases.add(String.valueOf(a)));
            else if (raw != null) aliases.add(String.valueOf(raw));
            command.setAliases(aliases);
            synchronized (commands) {
                String key = name.toLowerCase(Locale.ROOT);
                commands.put(key, command);
                commands.put(prefix + key, command);
                for (String alias : aliases) {
                    String a = alias.toLowerCase(Locale.ROOT);
                    PluginCommand existing = commands.get(a);
                    // An alias here replaces whatever holds that label unless the holder is a
                    // command of that very name. Bukkit's command map never lets an alias replace
                    // a label that is already taken.
                    if (existing == null || !existing.getName().equalsIgnoreCase(a)) commands.put(a, command);
                    commands.put(prefix + a, command);
                }
            }
        }
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        if (name == null) return null;
        synchronized (commands) {
            return commands.get(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        String label = parts[0];
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        Command command = getPluginCommand(label);
        // Only plugin commands and stop/restart exist in this stub. Every vanilla or Bukkit
        // command, such as help, gets the unknown-command reply, unlike Paper.
        if (command == null) {
            String lower = label.toLowerCase(Locale.ROOT);
            if (lower.equals("stop") || lower.equals("restart")) {
                if (!sender.hasPermission("bukkit.command." + lower) && !sender.isOp()) {
                    sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
                    return true;
                }
                if (lower.equals("restart")) logger.info("Startup script './start.sh' does not exist! Stopping server.");
                shutdown();
                return true;
            }
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, label, args);
        } catch (CommandException e) {
            StandInLog.log(Level.SEVERE, e.getMessage() == null ? "Unhandled exception executing command '" + label + "'" : e.getMessage(),
                    e.getCause() == null ? e : e.getCause());
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        } catch (Throwable t) {
            StandInLog.log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The completions for a partly typed command line (the last argument may be empty); null for an unknown command. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        Command command = getPluginCommand(parts[0]);
        if (command == null) return null;
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        try {
            return command.tabComplete(sender, parts[0], args);
        } catch (Throwable t) {
            StandInLog.log(Level.SEVERE, t.getMessage(), t.getCause() == null ? t : t.getCause());
            return List.of();
        }
    }

    // ---- messages ----

    @Override
    public int broadcast(Component message) {
        int count = 0;
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
            count++;
        }
        console.sendMessage(message);
        return count;
    }

    @Override
    public Iterable<? extends Audience> audiences() {
        List<Audience> all = new ArrayList<>(getOnlinePlayers());
        all.add(console);
        return all;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Sends only through the first online player and drops the message when nobody is online,
        // unlike Paper, which sends it through every online player.
        for (Player player : getOnlinePlayers()) {
            player.sendPluginMessage(source, channel, message);
            return;
        }
    }

    // ---- worlds ----

    @Override public File getWorldContainer() { return worldContainer; }
    @Override public List<World> getWorlds() { return List.copyOf(worlds); }

    @Override
    public World getWorld(String name) {
        if (name == null) return null;
        for (World world : worlds) {
            if (world.getName().equalsIgnoreCase(name)) return world;
        }
        return null;
    }

    @Override
    public World getWorld(UUID uid) {
        for (World world : worlds) {
            if (world.getUID().equals(uid)) return world;
        }
        return null;
    }

    @Override
    public synchronized World createWorld(WorldCreator creator) {
        World existing = getWorld(creator.name());
        if (existing != null) return existing;
        File folder = new File(worldContainer, creator.name());
        if (!folder.exists()) folder.mkdirs();
        World world = new StandInWorld(creator.name(), folder);
        worlds.add(world);
        logger.info("Preparing level \"" + creator.name() + "\"");
        return world;
    }

    /** Unloads a world; refused (false) for the default world and for a world with players in it. */
    @Override
    public boolean unloadWorld(World world, boolean save) {
        if (world == null || !worlds.contains(world)) return false;
        if (worlds.get(0) == world) return false;
        for (Player player : getOnlinePlayers()) {
            if (player.getWorld() == world) return false;
        }
        if (save) world.save();
        worlds.remove(world);
        return true;
    }

    // ---- lifecycle ----

    @Override
    public boolean isStopping() {
        return stopping;
    }

    /** The host sets what happens when a plugin (or the stop command) asks the server to shut down. */
    public void setShutdownHandler(Runnable handler) {
        this.shutdownHandler = handler;
    }

    @Override
    public void shutdown() {
        if (stopping) return;
        stopping = true;
        scheduler.abortWaits();
        Runnable handler = shutdownHandler;
        if (handler != null) handler.run();
        else {
            Thread thread = new Thread(this::stop, "Server shutdown");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Disables the plugins on the main thread, stops the main thread and prints "Server stopped". Any thread. */
    public void stop() {
        stopping = true;
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        logger.info("Stopping server");
        if (scheduler.isAlive()) {
            if (scheduler.isMainThread()) pluginManager.disablePlugins();
            else scheduler.runOnMain(pluginManager::disablePlugins);
        }
        scheduler.shutdown();
        StandInLog.line("Server stopped");
        stoppedLatch.countDown();
    }
}
