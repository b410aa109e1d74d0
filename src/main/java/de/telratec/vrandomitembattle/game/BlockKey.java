package de.telratec.vrandomitembattle.game;

import org.bukkit.block.Block;

/**
 * Identifies a block by world and coordinates, so changed blocks are recorded once each.
 */
record BlockKey(String world, int x, int y, int z) {
    static BlockKey from(Block block) {
        return new BlockKey(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }
}
