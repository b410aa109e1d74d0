// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;
import org.bukkit.material.Colorable;

public interface SignSide extends Colorable {
    Component line(int index);

    void line(int index, Component line);

    boolean isGlowingText();

    void setGlowingText(boolean glowing);
}
