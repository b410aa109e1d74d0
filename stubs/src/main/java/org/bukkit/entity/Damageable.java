// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.damage.DamageSource;

public interface Damageable extends Entity {
    void damage(double amount);

    void damage(double amount, Entity source);

    void damage(double amount, DamageSource damageSource);

    double getHealth();

    void setHealth(double health);

    double getAbsorptionAmount();

    void setAbsorptionAmount(double amount);
}
