// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package io.papermc.paper.scoreboard.numbers;

import standin.StandInNumberFormat;

/** How a score's number is shown on the sidebar. */
public interface NumberFormat {
    /** Shows no number. */
    static NumberFormat blank() {
        return StandInNumberFormat.BLANK;
    }
}
