// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    int getFuseTicks();

    void setFuseTicks(int fuseTicks);

    Entity getSource();

    void setSource(Entity source);

    float getYield();

    void setYield(float yield);
}
