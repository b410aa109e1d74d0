// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

/** One named objective of a scoreboard. */
public interface Objective {
    Component displayName() throws IllegalStateException;

    void displayName(Component displayName) throws IllegalStateException;

    void unregister() throws IllegalStateException;

    void setDisplaySlot(DisplaySlot slot) throws IllegalStateException;

    Score getScore(String entry) throws IllegalStateException;

    void numberFormat(NumberFormat format);
}
