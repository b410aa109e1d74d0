// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

/** The meta of a player head. */
public interface SkullMeta extends ItemMeta {
    void setPlayerProfile(PlayerProfile profile);

    @Override
    SkullMeta clone();
}
