// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    /**
     * This field can be set again for each host run, whereas Bukkit's setServer throws once a
     * server is already set.
     */
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /** Sets the running server; the stand-in allows replacing it (one server per host run). */
    public static void setServer(Server newServer) { server = newServer; }

    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Entity getEntity(UUID uuid) { return server.getEntity(uuid); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Messenger getMessenger() { return server.getMessenger(); }
    public static int broadcast(Component message) { return server.broadcast(message); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID uid) { return server.getWorld(uid); }
    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }
    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world, save); }
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) { return server.createInventory(owner, size, title); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static void shutdown() { server.shutdown(); }
}
