// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.entity;

public interface EvokerFangs extends Entity {
    LivingEntity getOwner();
}
