package de.telratec.vrandomitembattle.network;

/** Play Again is only offered when it joins the next public round, never for private matches. */
public final class NetworkRoundRules {
    private NetworkRoundRules() {
    }

    public static boolean showPlayAgain(
            final boolean enabled,
            final boolean joinsNextPublicRound,
            final boolean privateMatch,
            final boolean restartsAfterRound) {
        // All four conditions must hold. A server that restarts after each round never offers Play
        // Again, even when the option is enabled.
        return enabled && joinsNextPublicRound && !privateMatch && !restartsAfterRound;
    }
}
