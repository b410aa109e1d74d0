// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.scoreboard;

import java.util.Collection;
import java.util.Set;

/** A named group of entries with options. */
public interface Team {
    enum Option {
        NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE
    }

    enum OptionStatus {
        ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM
    }

    String getName() throws IllegalStateException;

    Set<String> getEntries() throws IllegalStateException;

    void addEntry(String entry) throws IllegalStateException;

    void addEntries(Collection<String> entries) throws IllegalStateException;

    boolean removeEntries(Collection<String> entries) throws IllegalStateException;

    void setOption(Option option, OptionStatus status) throws IllegalStateException;

    void unregister() throws IllegalStateException;
}
