package de.telratec.vrandomitembattle.sign;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * A registered join sign: its block position and the canonical name of its arena.
 */
public record JoinSign(String world, int x, int y, int z, String arena) {
    static JoinSign of(Block block, String arena) {
        return new JoinSign(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(), arena);
    }

    boolean at(Block block) {
        return block.getWorld().getName().equals(world) && block.getX() == x && block.getY() == y && block.getZ() == z;
    }

    /**
     * Null while the world or the chunk is not loaded; nothing is loaded by this call.
     */
    public Block blockIfLoaded() {
        World loaded = Bukkit.getWorld(world);
        if (loaded == null || !loaded.isChunkLoaded(x >> 4, z >> 4)) return null;
        return loaded.getBlockAt(x, y, z);
    }
}
