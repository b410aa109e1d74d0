// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public interface DamageSource {
    Entity getCausingEntity();

    Entity getDirectEntity();
}
