// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.entity;

public interface Warden extends Monster {
    void setAnger(Entity entity, int anger);

    void clearAnger(Entity entity);
}
