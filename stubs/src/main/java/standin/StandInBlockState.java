// Stand-in for the Paper server (not Paper): a detached snapshot of a block (its type).
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class StandInBlockState implements BlockState {
    protected final StandInBlock block;
    private Material type;

    public StandInBlockState(StandInBlock block, Material type) {
        this.block = block;
        this.type = type;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public void setType(Material type) {
        this.type = type == null ? Material.AIR : type;
    }

    @Override
    public World getWorld() {
        return block.getWorld();
    }

    @Override
    public int getX() {
        return block.getX();
    }

    @Override
    public int getY() {
        return block.getY();
    }

    @Override
    public int getZ() {
        return block.getZ();
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public boolean update(boolean force) {
        return update(force, true);
    }

    // Writes the snapshot back. Without force it fails when the block changed type meanwhile.
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != type) {
            return false;
        }
        block.setType(type, applyPhysics);
        writeData();
        return true;
    }

    // Subclasses write their extra data (e.g. sign text) back to the world.
    protected void writeData() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + block + ",type=" + type + "}";
    }
}
