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

    boolean isChunkLoaded(int x, int z);

    List<Player> getPlayers();

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    Location getSpawnLocation();

    long getTime();

    void setTime(long time);

    boolean hasStorm();

    void setStorm(boolean hasStorm);

    boolean isThundering();

    void setThundering(boolean thundering);

    boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks, Entity source);

    boolean isAutoSave();

    void setAutoSave(boolean value);

    void setDifficulty(Difficulty difficulty);

    Difficulty getDifficulty();

    File getWorldFolder();

    void save();

    @Deprecated
    String getGameRuleValue(String rule);

    @Deprecated
    boolean setGameRuleValue(String rule, String value);

    WorldBorder getWorldBorder();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
