// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.block.sign;

public enum Side {
    FRONT,
    BACK
}
