// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
    double getEyeHeight();

    Location getEyeLocation();

    boolean addPotionEffect(PotionEffect effect);

    boolean addPotionEffects(Collection<PotionEffect> effects);

    void removePotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    boolean clearActivePotionEffects();

    boolean isCollidable();

    void setCollidable(boolean collidable);
}
