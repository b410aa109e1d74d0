// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package com.destroystokyo.paper.profile;

public interface PlayerProfile {
    PlayerProfile clone();
}
