// Stand-in for the Paper server (not Paper): a chunk of a world (loaded while its world is loaded).
package standin;

import org.bukkit.Chunk;

public final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;

    public StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public boolean isLoaded() {
        return world.isChunkMarkedLoaded(x, z);
    }

    @Override
    public boolean load() {
        return load(true);
    }

    @Override
    public boolean load(boolean generate) {
        // The generate flag is ignored: load(false) marks an ungenerated chunk loaded, where Paper
        // returns false.
        world.markChunk(x, z, true);
        return isLoaded();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInChunk other && other.world == world && other.x == x && other.z == z;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * world.hashCode() + x) + z;
    }

    @Override
    public String toString() {
        return "StandInChunk{" + world.getName() + "," + x + "," + z + "}";
    }
}
