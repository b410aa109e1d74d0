package de.telratec.vrandomitembattle.arena;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A stored point with its world name, so it can be kept while the world is not loaded.
 */
public record Position(String world, double x, double y, double z, float yaw, float pitch) {
    /**
     * A null section, or one without a world, reads as null.
     */
    public static Position read(ConfigurationSection section) {
        if (section == null) return null;
        String world = section.getString("world");
        if (world == null || world.isBlank()) return null;
        return new Position(world, section.getDouble("x", 0), section.getDouble("y", 0), section.getDouble("z", 0),
                (float) section.getDouble("yaw", 0), (float) section.getDouble("pitch", 0));
    }

    public static Position from(Location location) {
        return new Position(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    public void write(ConfigurationSection section) {
        section.set("world", world);
        section.set("x", x);
        section.set("y", y);
        section.set("z", z);
        section.set("yaw", yaw);
        section.set("pitch", pitch);
    }

    /**
     * Null while the world is not loaded.
     */
    public Location toLocation() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
    }

    // Block coordinates round down, as Location.getBlockX does.
    public int blockX() { return (int) Math.floor(x); }
    public int blockY() { return (int) Math.floor(y); }
    public int blockZ() { return (int) Math.floor(z); }
}
