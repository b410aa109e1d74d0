// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

public interface Tameable extends Animals {
    boolean isTamed();

    void setTamed(boolean tame);

    UUID getOwnerUniqueId();

    AnimalTamer getOwner();

    void setOwner(AnimalTamer tamer);
}
