/*
 * Maps free-form configuration text onto one of three deployment modes. It accepts several proxy
 * synonyms and returns UNCONFIGURED for null or unrecognised input.
 */
package de.telratec.vrandomitembattle.network;

import java.util.Locale;

public enum DeploymentMode {
    UNCONFIGURED, MULTIGAME, BUNGEE;

    public static DeploymentMode read(final String value) {
        if (value == null) return UNCONFIGURED;
        // Hyphens become underscores and case is folded with the root locale, so "multi-game"
        // reaches the MULTI_GAME alias and "bungee" matches BUNGEE.
        final String normalized = value.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        if (normalized.equals("BUNGEECORD") || normalized.equals("VELOCITY")
                || normalized.equals("NETWORK") || normalized.equals("PROXY")) {
            return BUNGEE;
        }
        if (normalized.equals("MULTI_GAME") || normalized.equals("STANDALONE")) return MULTIGAME;
        try { return DeploymentMode.valueOf(normalized); } catch (final IllegalArgumentException ignored) {
            return UNCONFIGURED;
        }
    }
}
