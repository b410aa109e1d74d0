// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender, PersistentDataHolder {
    Location getLocation();

    Location getLocation(Location loc);

    void setVelocity(Vector velocity);

    Vector getVelocity();

    boolean isOnGround();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    boolean teleport(Entity destination);

    List<Entity> getNearbyEntities(double x, double y, double z);

    int getEntityId();

    UUID getUniqueId();

    EntityType getType();

    void remove();

    boolean isDead();

    boolean isValid();

    float getFallDistance();

    void setFallDistance(float distance);

    int getFireTicks();

    void setFireTicks(int ticks);

    int getTicksLived();

    boolean isPersistent();

    void setPersistent(boolean persistent);

    boolean isGlowing();

    void setGlowing(boolean flag);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    boolean isSilent();

    void setSilent(boolean flag);

    boolean isVisibleByDefault();

    void setVisibleByDefault(boolean visible);

    Component customName();

    void customName(Component customName);
}
