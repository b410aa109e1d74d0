// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.material;

import org.bukkit.DyeColor;

public interface Colorable {
    DyeColor getColor();

    void setColor(DyeColor color);
}
