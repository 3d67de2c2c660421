package tech.daldenex.bridge.core

/**
 * The LAN discovery beacon on UDP. A probe is the datagram `daldenex-discover` (surrounding
 * whitespace ignored); the reply is one JSON object that tells the robot's name, its TCP port,
 * the phone model, whether a session holds it, and its robot id.
 */
object LanDiscoveryProtocol {
    const val PROBE = "daldenex-discover"

    fun isProbe(text: String): Boolean = text.trim() == PROBE

    fun reply(displayName: String, port: Int, model: String?, busy: Boolean, robotId: String?): String =
        Json.encode(jsonObj {
            put("t", "daldenex_robot")
            put("name", displayName)
            put("port", port)
            putNullable("model", model)
            put("busy", busy)
            putNullable("robot_id", robotId)
        })

    /** The NSD TXT attributes that let a laptop know which robot id it is about to admit with. */
    fun admissionTxt(robotId: String): Map<String, String> = mapOf("robot_id" to robotId)
}
