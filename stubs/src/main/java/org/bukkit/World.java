// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

import java.io.File;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public interface World extends RegionAccessor, WorldInfo {
    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Chunk getChunkAt(int x, int z);

    Chunk getChunkAt(Location location);

    Chunk getChunkAt(Block block);

    boolean isChunkLoaded(int x, int z);

    List<Player> getPlayers();

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    Location getSpawnLocation();

    boolean setSpawnLocation(Location location);

    boolean setSpawnLocation(int x, int y, int z);

    long getTime();

    void setTime(long time);

    long getFullTime();

    void setFullTime(long time);

    boolean hasStorm();

    void setStorm(boolean hasStorm);

    int getWeatherDuration();

    void setWeatherDuration(int duration);

    boolean isThundering();

    void setThundering(boolean thundering);

    int getThunderDuration();

    void setThunderDuration(int duration);

    boolean createExplosion(Location loc, float power);

    boolean createExplosion(Location loc, float power, boolean setFire);

    boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks);

    boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks, Entity source);

    boolean isAutoSave();

    void setAutoSave(boolean value);

    void setDifficulty(Difficulty difficulty);

    Difficulty getDifficulty();

    File getWorldFolder();

    void save();

    String[] getGameRules();

    @Deprecated
    String getGameRuleValue(String rule);

    @Deprecated
    boolean setGameRuleValue(String rule, String value);

    boolean isGameRule(String rule);

    WorldBorder getWorldBorder();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
            double extra);
}
