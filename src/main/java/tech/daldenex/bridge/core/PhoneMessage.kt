/*
 * Defines the closed set of frames the phone sends to the IDE, so a `when` over PhoneMessage can
 * cover every kind. Every frame carries its own id; frames that answer a request also carry `re`,
 * while pushes such as Status, Out, Tel and Ev carry none. The LAN frames run the admission
 * handshake: a challenge, then either an ok after the laptop's proof or the pairing steps of wait,
 * required and paired. The nested rows at the end are the shapes some frames carry in lists.
 */
package tech.daldenex.bridge.core

/**
 * Phone → IDE frames. The wire names and fields are those that [BtChannelCodec] writes and
 * reads; `t` on the wire is the snake_case name of the subclass (`prog_library` for
 * [ProgLibraryMsg]). [id] is the frame id that the sender fills in, and `re` is the id of the
 * request answered.
 */
sealed class PhoneMessage {
    /**
     * Answers point back to a request through `re`, which holds the id the IDE gave that request.
     */
    abstract val id: Long

    data class Hello(override val id: Long, val proto: Long, val device: String, val app: String, val link: String, val caps: List<String>) : PhoneMessage()
    data class Ack(override val id: Long, val re: Long) : PhoneMessage()
    /**
     * reason and attemptsLeft default to null, so an error can be built without them.
     */
    data class Error(override val id: Long, val re: Long, val code: String, val msg: String, val reason: String? = null, val attemptsLeft: Long? = null) : PhoneMessage()
    /**
     * Answers the laptop's hello; the laptop decodes nonceR from base64url and combines it with
     * its own nonce and both ids into the proof it sends back.
     */
    data class LanChallenge(override val id: Long, val re: Long, val robotId: String, val known: Boolean, val nonceR: String) : PhoneMessage()
    data class LanOk(override val id: Long, val re: Long, val proof: String) : PhoneMessage()
    /**
     * In the pairing order the test client follows, this comes after lan_pair_start, and
     * LanPairRequired comes only once the owner allows.
     */
    data class LanPairWait(override val id: Long, val re: Long) : PhoneMessage()
    /**
     * phonePub is the phone's base64url public key; the laptop does ECDH with it and derives the
     * pair keys from that secret and the code the phone shows.
     */
    data class LanPairRequired(override val id: Long, val re: Long, val phonePub: String, val ttlS: Long, val attempts: Long) : PhoneMessage()
    data class LanPaired(override val id: Long, val re: Long, val confirm: String) : PhoneMessage()
    /**
     * Has no `re`: it is pushed and can arrive between other frames, which is why the test
     * client's next skips it.
     */
    data class Status(
        override val id: Long,
        val link: String,
        val run: String?,
        val board: BoardInfo?,
        val batMv: Long?,
        val dropped: Long,
        val fault: Boolean,
        val runSince: String?,
        val motors: List<Boolean>?,
        val odo: List<Int>?,
        val wheels: List<Int>?,
        val odoEpoch: List<Int>,
        val driveFactor: Double,
    ) : PhoneMessage()
    /**
     * Out and Err carry a run's output text tagged with its runId, so frames from different runs
     * can be told apart.
     */
    data class Out(override val id: Long, val runId: String, val s: String) : PhoneMessage()
    data class Err(override val id: Long, val runId: String, val s: String) : PhoneMessage()
    data class RunStarted(override val id: Long, val runId: String) : PhoneMessage()
    data class Said(override val id: Long, val runId: String, val text: String, val status: String, val filtered: Boolean = false) : PhoneMessage()
    data class RunFinished(override val id: Long, val runId: String, val ok: Boolean, val error: String?, val reason: String, val exc: ExcInfo?, val droppedOut: Long) : PhoneMessage()
    data class Tel(override val id: Long, val tMs: Long, val seq: Long, val d: List<Int>, val s: List<Int>, val f: Long, val g: Long, val bat: Long, val drop: Long) : PhoneMessage()
    data class Ev(override val id: Long, val code: Long, val motor: Long, val detail: Long) : PhoneMessage()
    data class Raw(override val id: Long, val data: String) : PhoneMessage()
    data class Sheet(override val id: Long, val re: Long, val cells: List<String>) : PhoneMessage()
    data class ObjLibrary(override val id: Long, val re: Long, val objects: List<ObjectRow>, val codes: List<String>, val threshold: Double, val calibrated: Boolean) : PhoneMessage()
    data class ObjAck(override val id: Long, val re: Long, val label: String, val samples: Long) : PhoneMessage()
    data class ObjSeen(override val id: Long, val re: Long, val camera: Boolean, val ageMs: Long, val threshold: Double, val things: List<SeenThing>, val codes: List<String>, val jpeg: String?) : PhoneMessage()
    data class Trace(
        override val id: Long,
        val re: Long,
        val motion: List<MotionRow>,
        val motionSeq: Long,
        val motionDropped: Long,
        val motors: List<MotorRow>,
        val motorSeq: Long,
        val motorDropped: Long,
        val vision: List<VisionRow>,
        val visionSeq: Long,
        val visionDropped: Long,
    ) : PhoneMessage()
    data class StopAck(override val id: Long, val runId: String, val brakeConfirmed: Boolean, val brakeMs: Long?) : PhoneMessage()
    /**
     * Keeps only the id and the type name `t`, with no other fields.
     */
    data class Unknown(override val id: Long, val t: String) : PhoneMessage()
    data class ProgAck(override val id: Long, val re: Long, val programId: String, val title: String?) : PhoneMessage()
    /**
     * Unlike ProgAck and ProgItem, re is nullable here.
     */
    data class ProgLibraryMsg(override val id: Long, val re: Long?, val programs: List<ProgramSummary>) : PhoneMessage()
    data class ProgItem(override val id: Long, val re: Long, val program: JsonValue.Obj) : PhoneMessage()
    data class Bye(override val id: Long, val reason: String) : PhoneMessage()
    data class ClipListAck(override val id: Long, val re: Long, val clips: List<ClipEntry>) : PhoneMessage()
    data class ClipAck(override val id: Long, val re: Long, val name: String, val sha256: String) : PhoneMessage()
    /**
     * Pieces share reqId; payloadB64 holds the piece as base64 text, and bytes and sha256 are
     * nullable.
     */
    data class LogsChunk(override val id: Long, val re: Long, val reqId: String, val seq: Int, val last: Boolean, val payloadB64: String, val bytes: Long?, val sha256: String?) : PhoneMessage()

    // Rows carried inside the frames above; they are not frames themselves.
    data class ExcInfo(val type: String, val msg: String?, val line: Long?, val daldenex: Boolean)
    data class ObjectRow(val label: String, val samples: Long, val widthCm: Double, val heightCm: Double)
    data class SeenThing(val best: String, val score: Double, val hit: Boolean, val second: String, val secondScore: Double, val x: Double, val y: Double, val w: Double, val h: Double)
    data class MotionRow(val tMs: Long, val src: String, val event: String, val dir: String, val speed: Long, val left: Long, val right: Long, val raw: String, val owner: String, val ttlMs: Long, val ok: Boolean, val reason: String, val mode: String)
    data class MotorRow(val tMs: Long, val raw: String, val src: String)
    data class VisionRow(val tMs: Long, val asked: String, val best: String, val score: Double, val threshold: Double, val hit: Boolean)
    data class ProgramSummary(val programId: String, val title: String, val author: String?, val mode: String, val updatedAt: String, val size: Long, val apiVersion: Int, val lessonTitle: String?)
    data class ClipEntry(val name: String, val sha256: String, val bytes: Long, val source: String)
}
