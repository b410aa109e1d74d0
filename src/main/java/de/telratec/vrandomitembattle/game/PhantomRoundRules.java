/*
 * Returns true only when the rule is enabled, the round is in an active state, and the spot is in
 * a template world or inside the map margin.
 */
package de.telratec.vrandomitembattle.game;

final class PhantomRoundRules {
    private PhantomRoundRules() {
    }

    static boolean blocked(boolean enabled, GameState state, boolean templateWorld, boolean insideMapMargin) {
        if (!enabled) {
            return false;
        }
        boolean activeRound = state == GameState.PREPARING || state == GameState.STARTING
                || state == GameState.RUNNING || state == GameState.ENDING;
        return activeRound && (templateWorld || insideMapMargin);
    }
}
