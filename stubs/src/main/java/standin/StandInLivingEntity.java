// Stand-in for the Paper server (not Paper): a living entity (health, attributes, potion effects, projectiles).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class StandInLivingEntity extends StandInEntity implements LivingEntity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health;
    private double absorption;
    private int noDamageTicks;
    private boolean collidable = true;
    // The cause of the last damage taken (for the death message).
    DamageCause lastCause;

    public StandInLivingEntity(EntityType type, UUID uniqueId, Location location) {
        super(type, uniqueId, location);
        registerAttribute(Attribute.MAX_HEALTH);
        getAttribute(Attribute.MAX_HEALTH).setBaseValue(defaultMaxHealth(type));
        this.health = getMaxHealth();
    }

    private static double defaultMaxHealth(EntityType type) {
        return switch (type.name()) {
            case "WITHER" -> 300D;
            case "WARDEN" -> 500D;
            case "ENDER_DRAGON" -> 200D;
            case "IRON_GOLEM", "ELDER_GUARDIAN" -> 100D;
            case "RAVAGER", "HOGLIN", "ZOGLIN", "SNIFFER" -> 40D;
            // Any other type starts at 20 here, while in Paper many differ, for example a chicken
            // has 4 and an enderman 40.
            default -> 20D;
        };
    }

    // The value of the max_health attribute.
    public double getMaxHealth() {
        AttributeInstance max = getAttribute(Attribute.MAX_HEALTH);
        return max == null ? 20D : max.getValue();
    }

    // Lowers absorption, then health; at zero the entity dies.
    void applyDamage(double amount, DamageSource source) {
        double fromAbsorption = Math.min(absorption, amount);
        absorption -= fromAbsorption;
        double rest = amount - fromAbsorption;
        health = Math.max(0D, Math.min(getHealth(), getMaxHealth()) - rest);
        if (health <= 0D) {
            die(source);
        }
    }

    // Sets the health without events or checks (respawn).
    void restoreHealth(double value) {
        this.health = value;
        this.absorption = 0D;
    }

    // Death of a non-player entity: it is removed from its world.
    protected void die(DamageSource source) {
        health = 0D;
        // The entity leaves at once and drops nothing; in Paper a dying mob stays for its death
        // animation and drops its loot.
        remove();
    }

    @Override
    public void tick() {
        super.tick();
        if (noDamageTicks > 0) {
            noDamageTicks--;
        }
        List<PotionEffectType> expired = new ArrayList<>();
        for (Map.Entry<PotionEffectType, PotionEffect> entry : effects.entrySet()) {
            PotionEffect effect = entry.getValue();
            if (effect.isInfinite()) {
                continue;
            }
            if (effect.getDuration() <= 1) {
                expired.add(entry.getKey());
            } else {
                // Only the duration counts down here; no effect acts on the entity, so poison or
                // regeneration never changes its health as it would in Paper.
                entry.setValue(effect.withDuration(effect.getDuration() - 1));
            }
        }
        expired.forEach(effects::remove);
    }

    // ---- Attributable --------------------------------------------------------------------------

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    @Override
    public void registerAttribute(Attribute attribute) {
        double defaultValue = attribute instanceof StandInAttribute known ? known.defaultValue() : 0D;
        attributes.putIfAbsent(attribute, new StandInAttributeInstance(attribute, defaultValue));
    }

    // ---- Damageable ----------------------------------------------------------------------------

    @Override
    public void damage(double amount) {
        hurt(this, amount, DamageCause.CUSTOM, null, new StandInDamageSource(null, null, null));
    }

    @Override
    public double getHealth() {
        return Math.min(health, getMaxHealth());
    }

    @Override
    public void setHealth(double health) {
        if (health < 0D || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and "
                    + getMaxHealth());
        }
        this.health = health;
        if (health == 0D && !isDead()) {
            die(new StandInDamageSource(null, null, null));
        }
    }

    // ---- LivingEntity --------------------------------------------------------------------------

    @Override
    public double getEyeHeight() {
        // Every type and pose gets the standing player's eye height here, while Paper gives each
        // entity type its own.
        return 1.62D;
    }

    @Override
    public Location getEyeLocation() {
        Location eye = getLocation();
        eye.setY(eye.getY() + getEyeHeight());
        return eye;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        if (effect == null) {
            return false;
        }
        // An effect of the same type is replaced outright and always accepted here; in Paper an
        // existing effect is merged with the new one, and an immune entity refuses it.
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public boolean addPotionEffects(Collection<PotionEffect> effects) {
        boolean all = true;
        for (PotionEffect effect : effects) {
            all &= addPotionEffect(effect);
        }
        return all;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    @Override
    public boolean clearActivePotionEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    @Override
    public boolean isCollidable() {
        return collidable;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    // ---- ProjectileSource ----------------------------------------------------------------------

    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile) {
        return launchProjectile(projectile, null);
    }

    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector velocity) {
        if (getWorld() == null) {
            throw new IllegalStateException("The entity is in no world");
        }
        Location eye = getEyeLocation();
        T launched = getWorld().createEntity(eye, projectile);
        launched.setShooter(this);
        launched.setVelocity(velocity != null ? velocity : direction(eye).multiply(1.5D));
        getWorld().addEntity(launched);
        return launched;
    }

    // The unit vector the entity looks along (yaw/pitch in degrees as Minecraft uses them).
    static Vector direction(Location location) {
        double yaw = Math.toRadians(location.getYaw());
        double pitch = Math.toRadians(location.getPitch());
        double xz = Math.cos(pitch);
        return new Vector(-xz * Math.sin(yaw), -Math.sin(pitch), xz * Math.cos(yaw));
    }
}
