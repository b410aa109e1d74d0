// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();

    void setType(Material type, boolean applyPhysics);

    BlockState getState();

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    Block getRelative(BlockFace face, int distance);

    Location getLocation();

    Chunk getChunk();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    boolean isEmpty();
}
