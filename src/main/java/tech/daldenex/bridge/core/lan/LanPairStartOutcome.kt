/*
 * Starting pairing yields waiting, robot or card busy, not challenged, or a cooldown in seconds.
 */
package tech.daldenex.bridge.core.lan

sealed interface LanPairStartOutcome {
    object Waiting : LanPairStartOutcome

    object RobotBusy : LanPairStartOutcome

    class Cooldown(val seconds: Long) : LanPairStartOutcome

    object CardBusy : LanPairStartOutcome

    object NotChallenged : LanPairStartOutcome
}
