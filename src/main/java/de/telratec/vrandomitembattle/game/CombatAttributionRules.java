/*
 * Checks whether an earlier influence timestamp falls inside an inclusive window of configured
 * seconds.
 */
package de.telratec.vrandomitembattle.game;

final class CombatAttributionRules {
	private CombatAttributionRules() {
	}

	static boolean withinWindow(long nowMillis, long influenceMillis, int configuredSeconds) {
		if (configuredSeconds <= 0) {
			return false;
		}
		long age = nowMillis - influenceMillis;
		// Future timestamps are rejected.
		return age >= 0L && age <= configuredSeconds * 1000L;
	}
}
