/*
 * Reads a server's network role from configuration text, accepting HUB, BACKEND and GAME_SERVER
 * aliases and defaulting to AUTO for null or unknown values.
 */
package de.telratec.vrandomitembattle.network;

import java.util.Locale;

public enum NetworkRole {
    AUTO, LOBBY, GAME;

    public static NetworkRole read(final String value) {
        if (value == null) return AUTO;
        final String normalized = value.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        if (normalized.equals("HUB")) return LOBBY;
        if (normalized.equals("BACKEND") || normalized.equals("GAME_SERVER")) return GAME;
        try { return NetworkRole.valueOf(normalized); } catch (final IllegalArgumentException ignored) {
            return AUTO;
        }
    }
}
