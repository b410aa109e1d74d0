// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit.scoreboard;

import java.util.Collection;
import java.util.Set;
import net.kyori.adventure.text.Component;

/** A named group of entries with options. */
public interface Team {
    enum Option {
        NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE
    }

    enum OptionStatus {
        ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM
    }

    String getName() throws IllegalStateException;

    Component displayName() throws IllegalStateException;

    void displayName(Component displayName) throws IllegalStateException;

    Set<String> getEntries() throws IllegalStateException;

    int getSize() throws IllegalStateException;

    Scoreboard getScoreboard();

    void addEntry(String entry) throws IllegalStateException;

    void addEntries(Collection<String> entries) throws IllegalStateException;

    boolean removeEntry(String entry) throws IllegalStateException;

    boolean removeEntries(Collection<String> entries) throws IllegalStateException;

    boolean hasEntry(String entry) throws IllegalStateException;

    void setOption(Option option, OptionStatus status) throws IllegalStateException;

    OptionStatus getOption(Option option) throws IllegalStateException;

    void unregister() throws IllegalStateException;
}
