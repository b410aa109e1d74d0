// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.audience.ForwardingAudience;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageRecipient;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server extends PluginMessageRecipient, ForwardingAudience {
    String getName();
    String getVersion();
    boolean getOnlineMode();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    Entity getEntity(UUID uuid);
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Messenger getMessenger();
    ConsoleCommandSender getConsoleSender();
    PluginCommand getPluginCommand(String name);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    int broadcast(Component message);
    File getWorldContainer();
    List<World> getWorlds();
    World getWorld(String name);
    World getWorld(UUID uid);
    World createWorld(WorldCreator creator);
    boolean unloadWorld(World world, boolean save);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    ScoreboardManager getScoreboardManager();
    boolean isPrimaryThread();
    boolean isStopping();
    void shutdown();
}
