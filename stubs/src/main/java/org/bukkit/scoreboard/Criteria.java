// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.scoreboard;

import standin.StandInCriteria;

/** What an objective tracks; DUMMY is changed only by plugins. */
public interface Criteria {
    Criteria DUMMY = new StandInCriteria("dummy", false);
}
