// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.entity.AnimalTamer;

public interface OfflinePlayer extends AnimalTamer {
    boolean isOnline();

    @Override
    String getName();

    @Override
    UUID getUniqueId();

    PlayerProfile getPlayerProfile();
}
