/*
 * Supplies fixed English explanations for each network role: its purpose, what joining the server
 * does, and what a passing readiness check means. Each method switches over every NetworkRole
 * constant without a default, so any new constant must be added to all three switches before the
 * code compiles.
 */
package de.telratec.vrandomitembattle.network;

public final class NetworkRoleGuide {
    private NetworkRoleGuide() {
    }

    public static String purpose(final NetworkRole role) {
        // A null role makes the switch throw NullPointerException instead of returning text.
        return switch (role) {
            case LOBBY -> "Players wait on this server; join signs and commands send them to GAME servers.";
            case GAME -> "Players arriving through the proxy are placed directly into this server's configured arena.";
            case AUTO -> "The plugin guesses this server's job. Explicit LOBBY or GAME is safer and easier to diagnose.";
        };
    }

    public static String expectedJoinResult(final NetworkRole role) {
        return switch (role) {
            case LOBBY -> "Joining this server does not start a local round; a join sign routes the player onward.";
            case GAME -> "Joining this server through the proxy should automatically put the player into a waiting round.";
            case AUTO -> "Join behavior depends on the role inferred from the remaining network settings.";
        };
    }

    public static String readyResult(final NetworkRole role) {
        return switch (role) {
            case LOBBY -> "This lobby can route arena joins to the listed GAME servers.";
            case GAME -> "This backend can accept proxy arrivals and place them into its arena.";
            case AUTO -> "The network settings are usable, but an explicit server role should still be selected.";
        };
    }
}
