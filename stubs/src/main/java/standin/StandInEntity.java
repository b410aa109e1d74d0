// Stand-in for the Paper server (not Paper): base of every entity (UUID, type, location, data, removal) and damage.
package standin;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class StandInEntity implements Entity {
    protected final UUID uniqueId;
    protected final EntityType type;
    private final PersistentDataContainer data = new StandInPersistentDataContainer();
    protected Location location;
    private Vector velocity = new Vector();
    private float fallDistance;
    private int fireTicks;
    private int ticksLived;
    private boolean invulnerable;
    private boolean visibleByDefault = true;
    private boolean op;
    private Component customName;
    protected boolean dead;
    boolean added;

    public StandInEntity(EntityType type, UUID uniqueId, Location location) {
        this.type = type;
        this.uniqueId = uniqueId == null ? UUID.randomUUID() : uniqueId;
        this.location = location == null ? null : location.clone();
    }

    // Creates the implementing class for the type (not yet added to the world).
    public static StandInEntity create(EntityType type, Location location) {
        Class<?> c = type.getEntityClass();
        if (c == null || c == Player.class) {
            throw new IllegalArgumentException("Cannot create an entity of type " + type);
        }
        if (c == org.bukkit.entity.Phantom.class) return new StandInPhantom(type, location);
        if (c == org.bukkit.entity.Wither.class) return new StandInWither(type, location);
        if (c == org.bukkit.entity.Warden.class) return new StandInWarden(type, location);
        if (c == org.bukkit.entity.Tameable.class) return new StandInTameable(type, location);
        if (c == org.bukkit.entity.Animals.class) return new StandInAnimals(type, location);
        if (c == org.bukkit.entity.Monster.class) return new StandInMonster(type, location);
        if (c == org.bukkit.entity.Flying.class) return new StandInFlying(type, location);
        if (c == org.bukkit.entity.Creature.class) return new StandInCreature(type, location);
        if (c == org.bukkit.entity.Mob.class) return new StandInMob(type, location);
        if (c == LivingEntity.class) return new StandInLivingEntity(type, null, location);
        if (c == org.bukkit.entity.Item.class) return new StandInItem(location, null);
        if (c == org.bukkit.entity.Snowball.class) return new StandInSnowball(type, location);
        if (c == org.bukkit.entity.Egg.class) return new StandInEgg(type, location);
        if (c == org.bukkit.entity.ThrowableProjectile.class) return new StandInThrowableProjectile(type, location);
        if (c == org.bukkit.entity.Firework.class) return new StandInFirework(type, location);
        if (c == Projectile.class) return new StandInProjectile(type, location);
        if (c == TNTPrimed.class) return new StandInTNTPrimed(type, location);
        if (c == AreaEffectCloud.class) return new StandInAreaEffectCloud(type, location);
        if (c == EvokerFangs.class) return new StandInEvokerFangs(type, location);
        // Classes not listed, such as Zombie or ArmorStand, get a plain entity that implements
        // neither the type's interface nor LivingEntity, while Paper's spawned entity implements
        // its type's class.
        return new StandInEntity(type, null, location);
    }

    // The entity type whose class is exactly cls, else the first spawnable type implementing cls.
    public static EntityType typeFor(Class<? extends Entity> cls) {
        for (EntityType type : EntityType.values()) {
            if (type.getEntityClass() == cls && type.isSpawnable()) {
                return type;
            }
        }
        for (EntityType type : EntityType.values()) {
            if (type.isSpawnable() && cls.isAssignableFrom(type.getEntityClass())) {
                return type;
            }
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + cls.getName());
    }

    // ---- damage --------------------------------------------------------------------------------

    // Damages the victim as the server does: fires EntityDamageByEntityEvent (damager given) or
    // EntityDamageEvent, then lowers the health by the final damage unless cancelled.
    public static void hurt(LivingEntity victim, double amount, DamageCause cause, Entity damager) {
        hurt(victim, amount, cause, damager, sourceFor(victim, damager, null));
    }

    static boolean hurt(LivingEntity victim, double amount, DamageCause cause, Entity damager, DamageSource source) {
        if (victim == null || victim.isDead()) {
            return false;
        }
        boolean bypasses = cause == DamageCause.VOID || cause == DamageCause.KILL;
        if (!bypasses && victim instanceof Player player
                && (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR)) {
            return false;
        }
        if (!bypasses && victim.isInvulnerable()) {
            return false;
        }
        // The event carries only the raw amount, with none of the armor, resistance or absorption
        // reductions Paper applies, so the final damage equals the amount unless a listener
        // changes it.
        EntityDamageEvent event = damager != null
                ? new EntityDamageByEntityEvent(damager, victim, cause, source, amount)
                : new EntityDamageEvent(victim, cause, source, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        double finalDamage = Math.max(0D, event.getFinalDamage());
        if (victim instanceof StandInLivingEntity living) {
            living.lastCause = cause;
            living.applyDamage(finalDamage, source);
        } else {
            victim.setHealth(Math.max(0D, victim.getHealth() - finalDamage));
        }
        return true;
    }

    // Causing entity: the shooter of a projectile, the source of primed TNT or of a cloud, the owner
    // of fangs; otherwise the damager itself.
    static DamageSource sourceFor(LivingEntity victim, Entity damager, Location location) {
        Entity causing = damager;
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            causing = shooter;
        } else if (damager instanceof TNTPrimed tnt && tnt.getSource() != null) {
            causing = tnt.getSource();
        } else if (damager instanceof AreaEffectCloud cloud && cloud.getSource() instanceof Entity shooter) {
            causing = shooter;
        } else if (damager instanceof EvokerFangs fangs && fangs.getOwner() != null) {
            causing = fangs.getOwner();
        }
        return new StandInDamageSource(causing, damager, location);
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ---- world membership ----------------------------------------------------------------------

    // Whether this entity has been added to its world (and not removed since).
    public boolean isAdded() {
        return added;
    }

    // Moves the entity without events (used by teleport and the host).
    public void moveTo(Location destination) {
        World from = getWorld();
        this.location = destination.clone();
        World to = destination.getWorld();
        if (added && from != to) {
            if (from instanceof StandInWorld oldWorld) {
                oldWorld.forget(this);
            }
            if (to instanceof StandInWorld newWorld) {
                newWorld.track(this);
            }
        }
    }

    // One server tick (the world's tick calls it).
    public void tick() {
        // A tick here only ages the entity and counts down fire; burning deals no damage and the
        // velocity moves nothing, unlike Paper.
        ticksLived++;
        if (fireTicks > 0) {
            fireTicks--;
        }
    }

    // ---- Entity --------------------------------------------------------------------------------

    @Override
    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        // A null velocity becomes a zero vector here, whereas Paper rejects null.
        this.velocity = velocity == null ? new Vector() : velocity.clone();
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public World getWorld() {
        return location == null ? null : location.getWorld();
    }

    @Override
    public boolean teleport(Location destination) {
        return teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public boolean teleport(Location destination, PlayerTeleportEvent.TeleportCause cause) {
        if (destination == null || destination.getWorld() == null || dead) {
            return false;
        }
        moveTo(destination);
        return true;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public void remove() {
        dead = true;
        if (getWorld() instanceof StandInWorld world) {
            world.forget(this);
        }
        added = false;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return !dead && added;
    }

    @Override
    public void setFallDistance(float distance) {
        this.fallDistance = distance;
    }

    @Override
    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    @Override
    public int getTicksLived() {
        return ticksLived;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    @Override
    public void setVisibleByDefault(boolean visible) {
        this.visibleByDefault = visible;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    // ---- CommandSender -------------------------------------------------------------------------

    @Override
    public String getName() {
        if (customName != null) {
            return plain(customName);
        }
        String key = type.getName() == null ? "unknown" : type.getName();
        StringBuilder name = new StringBuilder();
        for (String part : key.split("_")) {
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return name.toString();
    }

    @Override
    public boolean hasPermission(String name) {
        // Only the operator flag decides here; Paper also honours permission defaults and
        // attachments, so there a permission registered as default true holds for non-operators
        // too.
        return op;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        this.op = value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + "," + uniqueId + "}";
    }
}
