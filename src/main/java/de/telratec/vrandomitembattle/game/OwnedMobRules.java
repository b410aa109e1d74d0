/*
 * Allows an owned mob to attack only a present, living target that is not its owner or, in team
 * mode, a teammate.
 */
package de.telratec.vrandomitembattle.game;

final class OwnedMobRules {
    private OwnedMobRules() {
    }

    static boolean mayTarget(boolean ownerPresent, boolean targetPresent, boolean targetAlive,
            boolean ownerIsTarget, boolean teamMode, boolean sameTeam) {
        return ownerPresent && targetPresent && targetAlive && !ownerIsTarget
                && (!teamMode || !sameTeam);
    }
}
