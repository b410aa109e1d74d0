// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

/** The score of one entry on one objective. */
public interface Score {
    String getEntry();

    int getScore() throws IllegalStateException;

    void setScore(int score) throws IllegalStateException;

    boolean isScoreSet() throws IllegalStateException;

    Component customName();

    void customName(Component customName);

    void numberFormat(NumberFormat format);
}
