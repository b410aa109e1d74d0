// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {
    ProjectileSource getSource();

    void setSource(ProjectileSource source);

    float getRadius();

    void setRadius(float radius);

    int getDuration();

    void setDuration(int duration);
}
