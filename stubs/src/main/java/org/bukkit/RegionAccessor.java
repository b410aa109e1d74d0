// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public interface RegionAccessor {
    Entity spawnEntity(Location location, EntityType type);

    <T extends Entity> T createEntity(Location location, Class<T> clazz);

    <T extends Entity> T addEntity(T entity);

    List<Entity> getEntities();

    List<LivingEntity> getLivingEntities();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
}
