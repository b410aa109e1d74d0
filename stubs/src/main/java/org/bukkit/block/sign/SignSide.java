// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.block.sign;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.material.Colorable;

public interface SignSide extends Colorable {
    List<Component> lines();

    Component line(int index);

    void line(int index, Component line);

    boolean isGlowingText();

    void setGlowingText(boolean glowing);
}
