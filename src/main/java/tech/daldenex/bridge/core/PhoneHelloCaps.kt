/*
 * Holds one fixed, ordered list of nineteen capability name strings in ALL, built once when the
 * object is first used.
 */
package tech.daldenex.bridge.core

object PhoneHelloCaps {
    val ALL: List<String> =
        listOf(
            "run",
            "status",
            "stop",
            "stop_ack",
            "drive",
            "trace",
            "objects",
            "obj_probe",
            "obj_enroll_seen",
            "obj_size",
            "sheet",
            "programs",
            "aux_motors",
            "clips",
            "voice_policy",
            "voice_phrases",
            "heartbeat",
            "odo_fresh",
            "logs",
        )
}
