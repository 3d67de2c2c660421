/*
 * Proof results: accepted with the robot's proof, rejected with a reason, silent, or gone.
 */
package tech.daldenex.bridge.core.lan

sealed interface LanProofOutcome {
    class Accepted(val laptopId: String, val proofRobot: ByteArray) : LanProofOutcome

    class Rejected(val reason: String, val message: String) : LanProofOutcome

    object Silent : LanProofOutcome

    object Gone : LanProofOutcome
}
