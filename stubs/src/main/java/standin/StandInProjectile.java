// Stand-in for the Paper server (not Paper): a projectile with its shooter.
package standin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.util.Vector;
import org.bukkit.projectiles.ProjectileSource;

public class StandInProjectile extends StandInEntity implements Projectile {
    private ProjectileSource shooter;

    public StandInProjectile(EntityType type, Location location) {
        super(type, null, location);
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    @Override
    public void setShooter(ProjectileSource source) {
        this.shooter = source;
    }

    // One tick of flight: moves by its velocity (gravity 0.03 a tick); the first living entity other
    // than the shooter within a block of the new position, or else a solid block there, is hit
    // (ProjectileHitEvent) and the projectile is removed. Below the world it is removed.
    @Override
    public void tick() {
        super.tick();
        if (!isAdded() || isDead() || location == null || location.getWorld() == null) return;
        Vector velocity = getVelocity();
        location = location.add(velocity);
        setVelocity(velocity.setY(velocity.getY() - 0.03D));
        Entity hitEntity = null;
        for (LivingEntity living : location.getWorld().getLivingEntities()) {
            if (living != shooter && !living.isDead() && living.getLocation().add(0D, 0.9D, 0D).distance(location) <= 1.0D) {
                hitEntity = living;
                break;
            }
        }
        Block block = location.getBlock();
        Block hitBlock = hitEntity == null && !StandInWorld.isAir(block.getType()) ? block : null;
        if (hitEntity != null || hitBlock != null) {
            Bukkit.getPluginManager().callEvent(new ProjectileHitEvent(this, hitEntity, hitBlock));
            remove();
        } else if (location.getY() < location.getWorld().getMinHeight()) {
            remove();
        }
    }
}
