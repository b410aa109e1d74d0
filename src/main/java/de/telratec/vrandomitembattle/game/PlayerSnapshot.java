package de.telratec.vrandomitembattle.game;

import de.telratec.vrandomitembattle.compat.PaperCompatibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The player's own state from before the join. It holds values only, so it can be restored on a
 * later Player object of the same player.
 */
public final class PlayerSnapshot {
    // Storage, armour and off-hand slots together.
    private final ItemStack[] contents;
    private final Collection<PotionEffect> effects;
    private final GameMode gameMode;
    private final boolean allowFlight;
    private final boolean flying;
    private final int foodLevel;
    private final float saturation;
    private final int level;
    private final float exp;
    private final double health;
    private final Location location;
    private final Scoreboard scoreboard;
    private final boolean collidable;

    private PlayerSnapshot(Player player) {
        contents = copy(player.getInventory().getContents());
        effects = new ArrayList<>(player.getActivePotionEffects());
        gameMode = player.getGameMode();
        allowFlight = player.getAllowFlight();
        flying = player.isFlying();
        foodLevel = player.getFoodLevel();
        saturation = player.getSaturation();
        level = player.getLevel();
        exp = player.getExp();
        health = player.getHealth();
        location = player.getLocation().clone();
        scoreboard = player.getScoreboard();
        collidable = player.isCollidable();
    }

    public static PlayerSnapshot capture(Player player) {
        return new PlayerSnapshot(player);
    }

    public void restore(Player player) {
        player.closeInventory();
        player.getInventory().setContents(copy(contents));
        List<PotionEffect> active = new ArrayList<>(player.getActivePotionEffects());
        active.forEach(effect -> player.removePotionEffect(effect.getType()));
        effects.forEach(player::addPotionEffect);
        player.setGameMode(gameMode);
        player.setAllowFlight(allowFlight);
        // Flying needs flight to be allowed first.
        player.setFlying(allowFlight && flying);
        player.setFoodLevel(foodLevel);
        player.setSaturation(saturation);
        player.setLevel(level);
        player.setExp(exp);
        player.setHealth(Math.max(0.5D, Math.min(health, PaperCompatibility.maximumHealth(player))));
        player.setScoreboard(scoreboard);
        player.setCollidable(collidable);
        // A world that was unloaded in the meantime leaves the player where they are.
        if (location.getWorld() != null && Bukkit.getWorld(location.getWorld().getUID()) != null) {
            player.teleport(location);
        }
    }

    private static ItemStack[] copy(ItemStack[] items) {
        ItemStack[] copy = new ItemStack[items.length];
        for (int index = 0; index < items.length; index++) {
            copy[index] = items[index] == null ? null : items[index].clone();
        }
        return copy;
    }
}
