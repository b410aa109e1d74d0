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

    int getRemainingAir();

    void setRemainingAir(int ticks);

    int getMaximumAir();

    int getNoDamageTicks();

    void setNoDamageTicks(int ticks);

    double getLastDamage();

    void setLastDamage(double damage);

    Player getKiller();

    void setKiller(Player killer);

    boolean addPotionEffect(PotionEffect effect);

    boolean addPotionEffects(Collection<PotionEffect> effects);

    boolean hasPotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    void removePotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    boolean clearActivePotionEffects();

    boolean hasAI();

    void setAI(boolean ai);

    boolean isCollidable();

    void setCollidable(boolean collidable);

    boolean isInvisible();

    void setInvisible(boolean invisible);
}
