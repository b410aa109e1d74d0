// Stand-in for the Paper server (not Paper): the border of a world (centre, size, damage, warnings).
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

public final class StandInWorldBorder implements WorldBorder {
    private static final double MAX_SIZE = 5.9999968E7D;

    private final World world;
    private double size = MAX_SIZE;
    private double centerX;
    private double centerZ;
    private double damageBuffer = 5D;
    private double damageAmount = 0.2D;
    private int warningTime = 15;
    private int warningDistance = 5;
    // A moving border goes from fromSize at fromTick to size at toTick.
    private double fromSize;
    private long fromTick;
    private long toTick;

    public StandInWorldBorder(World world) {
        this.world = world;
    }

    @Override
    public double getSize() {
        long now = ((StandInScheduler) org.bukkit.Bukkit.getScheduler()).getCurrentTick();
        if (now >= toTick) return size;
        return fromSize + (size - fromSize) * (now - fromTick) / (toTick - fromTick);
    }

    @Override
    public void setSize(double newSize) {
        // Sizes outside 1 to the maximum are silently clamped here, whereas the Bukkit server
        // rejects them with an IllegalArgumentException.
        this.size = Math.max(1D, Math.min(MAX_SIZE, newSize));
        this.toTick = 0;
    }

    // The border moves to the new size over the given seconds (20 ticks each).
    @Override
    public void setSize(double newSize, long seconds) {
        double current = getSize();
        setSize(newSize);
        fromSize = current;
        fromTick = ((StandInScheduler) org.bukkit.Bukkit.getScheduler()).getCurrentTick();
        toTick = fromTick + seconds * 20;
    }

    @Override
    public Location getCenter() {
        return new Location(world, centerX, 0D, centerZ);
    }

    @Override
    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    @Override
    public void setCenter(Location location) {
        setCenter(location.getX(), location.getZ());
    }

    @Override
    public double getDamageBuffer() {
        return damageBuffer;
    }

    @Override
    public void setDamageBuffer(double blocks) {
        this.damageBuffer = blocks;
    }

    @Override
    public double getDamageAmount() {
        return damageAmount;
    }

    @Override
    public void setDamageAmount(double damage) {
        this.damageAmount = damage;
    }

    @Override
    public int getWarningTime() {
        return warningTime;
    }

    @Override
    public void setWarningTime(int seconds) {
        this.warningTime = seconds;
    }

    @Override
    public int getWarningDistance() {
        return warningDistance;
    }

    @Override
    public void setWarningDistance(int distance) {
        this.warningDistance = distance;
    }
}
