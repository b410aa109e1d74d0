// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package com.destroystokyo.paper.profile;

import java.util.UUID;

public interface PlayerProfile {
    String getName();

    String setName(String name);

    UUID getId();

    UUID setId(UUID uuid);

    boolean isComplete();

    PlayerProfile clone();
}
