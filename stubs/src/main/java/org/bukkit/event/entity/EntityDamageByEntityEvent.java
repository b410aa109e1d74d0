// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

/** Shares EntityDamageEvent's handlers: an EntityDamageEvent listener also receives it. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;
    private final boolean critical;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, DamageSource damageSource, double damage) {
        this(damager, damagee, cause, damageSource, damage, false);
    }

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, DamageSource damageSource, double damage, boolean critical) {
        super(damagee, cause, damageSource, damage);
        this.damager = damager;
        this.critical = critical;
    }

    public Entity getDamager() { return damager; }
}
