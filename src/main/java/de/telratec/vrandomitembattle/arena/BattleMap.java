/*
 * Holds one arena map's layout and answers whether a location lies inside it or has fallen below
 * its death height. The layout is a box spanned by two corner positions, an ordered list of spawn
 * positions, an item pool and status flags. The vertical range uses both corners and spawns: the
 * floor reaches below the lower corner by a depth, and the ceiling is the higher of the top corner
 * and the highest spawn plus a build height. Changing the world or resetting locations wipes
 * corners and spawns and disables the map, so it needs new positions before isReady can be true.
 * write and read persist the map under fixed keys of a Bukkit configuration section, and
 * copyForWorld clones it onto another world name.
 */
package de.telratec.vrandomitembattle.arena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

public final class BattleMap {
    private final String name;
    private String world;
    /**
     * New maps start enabled; resetLocations and a world change switch this off.
     */
    private boolean enabled = true;
    private Position cornerOne;
    private Position cornerTwo;
    private final List<Position> spawns = new ArrayList<>();
    private final List<String> itemPool = new ArrayList<>();
    /**
     * Stored as a material name string, not a Material, with grass block as the fallback.
     */
    private String icon = Material.GRASS_BLOCK.name();
    private boolean templateEnabled;
    private boolean maintenance;
    private boolean suddenDeathOnly;

    public BattleMap(String name, String world) {
        this.name = name;
        this.world = world;
    }

    /**
     * A map in maintenance or with fewer than two spawns is never ready, even if enabled.
     */
    public boolean isReady() { return this.enabled && !this.maintenance && isConfigured(); }
    public boolean isConfigured() { return this.cornerOne != null && this.cornerTwo != null && this.spawns.size() >= 2; }
    /**
     * SOLO puts one player on each spawn, other modes a whole team, with team size floored at 1: 4
     * spawns and teamSize 3 give 12, and teamSize 0 gives 4.
     */
    public int maximumPlayers(ArenaMode mode, int teamSize) {
        return mode == ArenaMode.SOLO ? spawns.size() : spawns.size() * Math.max(1, teamSize);
    }

    /**
     * Defaults to 32 blocks of build room above the highest spawn and 1 block below the lower
     * corner.
     */
    public boolean contains(Location location) { return contains(location, 32, 1); }

    public boolean contains(Location location, int buildHeightAboveHighestSpawn) { return contains(location, buildHeightAboveHighestSpawn, 1); }

    public boolean contains(Location location, int buildHeightAboveHighestSpawn, int buildDepthBelowLowestCorner) {
        // Returns false for a null location or world, a missing corner, or a location in another
        // world.
        if (location == null || location.getWorld() == null || cornerOne == null || cornerTwo == null || !world.equals(location.getWorld().getName())) return false;
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // A negative depth counts as 0, so the floor never rises above the lower corner; corners
        // at y 60 and 80 with depth 1 give floor 59.
        int floor = Math.min(cornerOne.blockY(), cornerTwo.blockY()) - Math.max(0, buildDepthBelowLowestCorner);
        // All bounds are inclusive, and min and max are taken on each axis, so the order of the
        // two corners does not matter.
        return x >= Math.min(cornerOne.blockX(), cornerTwo.blockX()) && x <= Math.max(cornerOne.blockX(), cornerTwo.blockX())
                && y >= floor && y <= buildCeiling(buildHeightAboveHighestSpawn)
                && z >= Math.min(cornerOne.blockZ(), cornerTwo.blockZ()) && z <= Math.max(cornerOne.blockZ(), cornerTwo.blockZ());
    }

    public boolean containsHorizontal(Location location, int marginBlocks) {
        if (location == null || location.getWorld() == null || cornerOne == null || cornerTwo == null || !world.equals(location.getWorld().getName())) return false;
        // The margin widens the box outward on X and Z only, and Y is not checked; a negative
        // margin counts as 0.
        int margin = Math.max(0, marginBlocks);
        int x = location.getBlockX();
        int z = location.getBlockZ();
        return x >= Math.min(cornerOne.blockX(), cornerTwo.blockX()) - margin && x <= Math.max(cornerOne.blockX(), cornerTwo.blockX()) + margin
                && z >= Math.min(cornerOne.blockZ(), cornerTwo.blockZ()) - margin && z <= Math.max(cornerOne.blockZ(), cornerTwo.blockZ()) + margin;
    }

    public int buildCeiling(int buildHeightAboveHighestSpawn) {
        // Integer.MIN_VALUE marks a missing source so that Math.max below picks the other one.
        int cornerCeiling = cornerOne != null && cornerTwo != null ? Math.max(cornerOne.blockY(), cornerTwo.blockY()) : Integer.MIN_VALUE;
        int spawnCeiling = spawns.stream().mapToInt(Position::blockY).max().orElse(Integer.MIN_VALUE);
        // The build height is floored at 1: spawns at y 64 and 70 with height 32 give 102, which
        // beats a top corner at 90. With no corners and no spawns the result stays
        // Integer.MIN_VALUE.
        if (spawnCeiling != Integer.MIN_VALUE) spawnCeiling += Math.max(1, buildHeightAboveHighestSpawn);
        return Math.max(cornerCeiling, spawnCeiling);
    }

    public boolean isBelowDeathHeight(Location location, int offsetBlocks) {
        // Unlike contains, this needs no corners and can work from spawn heights alone.
        if (location == null || location.getWorld() == null || !world.equals(location.getWorld().getName())) return false;
        // Compares the exact Y coordinate, not the block Y.
        return location.getY() < deathHeight(offsetBlocks);
    }

    public int deathHeight(int offsetBlocks) {
        // The lower corner is the reference when both corners are set; otherwise the lowest spawn
        // is used, and with neither the reference is Integer.MIN_VALUE.
        int referenceY = cornerOne != null && cornerTwo != null ? Math.min(cornerOne.blockY(), cornerTwo.blockY()) : spawns.stream().mapToInt(Position::blockY).min().orElse(Integer.MIN_VALUE);
        // Keeping MIN_VALUE means isBelowDeathHeight is never true for an empty map; otherwise a
        // corner at y 50 with offset 10 gives 40, and a negative offset counts as 0.
        return referenceY == Integer.MIN_VALUE ? Integer.MIN_VALUE : referenceY - Math.max(0, offsetBlocks);
    }

    public String name() { return name; }
    public String world() { return world; }
    public void world(String world) {
        // A null, blank or unchanged world name is ignored, so setting the same world again keeps
        // the positions.
        if (world == null || world.isBlank() || world.equals(this.world)) return;
        this.world = world;
        // Corners and spawns belong to the old world, so they are dropped and the map is disabled
        // until it is set up again.
        this.cornerOne = null;
        this.cornerTwo = null;
        this.spawns.clear();
        this.enabled = false;
    }
    public boolean enabled() { return enabled; }
    public void enabled(boolean enabled) { this.enabled = enabled; }
    public Position cornerOne() { return cornerOne; }
    public void cornerOne(Position position) { this.cornerOne = position; }
    public Position cornerTwo() { return cornerTwo; }
    public void cornerTwo(Position position) { this.cornerTwo = position; }
    /**
     * A read-only view; spawns change only through addSpawn, removeLastSpawn and clearSpawns.
     */
    public List<Position> spawns() { return Collections.unmodifiableList(spawns); }
    public void addSpawn(Position position) { spawns.add(position); }
    /**
     * Returns false when there was no spawn to remove.
     */
    public boolean removeLastSpawn() { if (spawns.isEmpty()) return false; spawns.remove(spawns.size() - 1); return true; }
    public void clearSpawns() { spawns.clear(); }
    public void resetLocations() {
        cornerOne = null;
        cornerTwo = null;
        spawns.clear();
        enabled = false;
    }
    public List<String> itemPool() { return Collections.unmodifiableList(itemPool); }
    /**
     * Replaces the whole pool rather than appending to it.
     */
    public void itemPool(List<String> materials) { itemPool.clear(); itemPool.addAll(materials); }
    public String icon() { return icon; }
    /**
     * Null restores the grass block default.
     */
    public void icon(String icon) { this.icon = icon == null ? Material.GRASS_BLOCK.name() : icon; }
    public boolean templateEnabled() { return templateEnabled; }
    public void templateEnabled(boolean templateEnabled) { this.templateEnabled = templateEnabled; }
    public boolean maintenance() { return maintenance; }
    public void maintenance(boolean maintenance) { this.maintenance = maintenance; }
    public boolean suddenDeathOnly() { return suddenDeathOnly; }
    public void suddenDeathOnly(boolean suddenDeathOnly) { this.suddenDeathOnly = suddenDeathOnly; }

    /**
     * Each corner and spawn is rebuilt as a new Position in runtimeWorld with the same coordinates
     * and rotation, so the copy's contains checks test that world.
     */
    public BattleMap copyForWorld(String runtimeWorld) {
        BattleMap copy = new BattleMap(name, runtimeWorld);
        copy.enabled(enabled);
        copy.icon(icon);
        copy.templateEnabled(templateEnabled);
        copy.maintenance(maintenance);
        copy.suddenDeathOnly(suddenDeathOnly);
        if (cornerOne != null) copy.cornerOne(inWorld(cornerOne, runtimeWorld));
        if (cornerTwo != null) copy.cornerTwo(inWorld(cornerTwo, runtimeWorld));
        // Spawn order is kept, so spawn indexes match the source map.
        for (Position spawn : spawns) copy.addSpawn(inWorld(spawn, runtimeWorld));
        copy.itemPool(itemPool);
        return copy;
    }

    public void write(ConfigurationSection section) {
        section.set("world", world);
        section.set("enabled", enabled);
        section.set("icon", icon);
        section.set("template-enabled", templateEnabled);
        section.set("maintenance", maintenance);
        section.set("sudden-death-only", suddenDeathOnly);
        if (cornerOne != null) cornerOne.write(section.createSection("corner-one"));
        if (cornerTwo != null) cornerTwo.write(section.createSection("corner-two"));
        // Spawns are written as numbered subsections spawns.0, spawns.1 and so on in list order,
        // which read uses to restore the order.
        for (int index = 0; index < spawns.size(); index++) spawns.get(index).write(section.createSection("spawns." + index));
        section.set("item-pool", itemPool);
    }

    public static BattleMap read(String name, ConfigurationSection section) {
        String world = section.getString("world");
        // A section with no world gives null instead of a map, so callers must handle null.
        if (world == null || world.isBlank()) return null;
        BattleMap map = new BattleMap(name, world);
        // Missing keys fall back to the same defaults the fields have.
        map.enabled(section.getBoolean("enabled", true));
        map.icon(section.getString("icon", Material.GRASS_BLOCK.name()));
        map.templateEnabled(section.getBoolean("template-enabled", false));
        map.maintenance(section.getBoolean("maintenance", false));
        map.suddenDeathOnly(section.getBoolean("sudden-death-only", false));
        map.cornerOne(Position.read(section.getConfigurationSection("corner-one")));
        map.cornerTwo(Position.read(section.getConfigurationSection("corner-two")));
        ConfigurationSection spawns = section.getConfigurationSection("spawns");
        // Keys are sorted as numbers so that "10" comes after "2"; keys that are not numbers sort
        // last.
        if (spawns != null) spawns.getKeys(false).stream().sorted(Comparator.comparingInt(BattleMap::index)).forEach(key -> {
            Position position = Position.read(spawns.getConfigurationSection(key));
            // Spawn entries that read as null are skipped, so later spawns move up one index.
            if (position != null) map.addSpawn(position);
        });
        // A missing key gives an empty list, which leaves the pool empty.
        map.itemPool(section.getStringList("item-pool"));
        return map;
    }

    /**
     * Integer.MAX_VALUE puts keys that are not numbers after every numbered key.
     */
    private static int index(String value) { try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { return Integer.MAX_VALUE; } }
    private Position inWorld(Position position, String world) { return new Position(world, position.x(), position.y(), position.z(), position.yaw(), position.pitch()); }
}
