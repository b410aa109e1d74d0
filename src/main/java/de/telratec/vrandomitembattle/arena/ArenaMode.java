/*
 * Two arena modes; next flips SOLO to TEAMS and back.
 */
package de.telratec.vrandomitembattle.arena;

public enum ArenaMode {
    SOLO, TEAMS;

    public ArenaMode next() {
        return this == SOLO ? TEAMS : SOLO;
    }
}
