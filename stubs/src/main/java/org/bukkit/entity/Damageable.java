// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.entity;

public interface Damageable extends Entity {
    void damage(double amount);

    double getHealth();

    void setHealth(double health);
}
