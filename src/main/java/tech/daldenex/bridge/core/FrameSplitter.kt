package tech.daldenex.bridge.core

/**
 * Splits an inbound byte stream into complete `#...;` frames.
 *
 *  - Outside a frame, `\n`/`\r` are skipped silently; any other byte
 *    except `#` is garbage, counted in [garbageBytesDiscarded] and logged.
 *    A `#` starts a new frame.
 *  - Inside a frame, a `#` restarts the frame from that byte, dropping the
 *    unfinished buffer. A bare `\n` discards the unfinished frame; a `\r`
 *    is ignored. A `;` completes the frame.
 *  - An in-progress frame longer than [MAX_UNCLOSED_FRAME_LEN] bytes is
 *    discarded and counted in [overlongFramesDiscarded].
 *
 * Independently, the raw stream is scanned for the literal `#X;`, even when
 * it is split across [feed] calls; see [sawEmergencyStop].
 *
 * [feed] reads only indices `0 until len` of [bytes].
 */
class FrameSplitter(
    private val log: BridgeLog = NoOpBridgeLog,
) {

    private val buffer = StringBuilder()
    private var inFrame = false

    /**
     * Count of bytes other than `#`, `\n` and `\r` discarded while not
     * inside a frame.
     */
    var garbageBytesDiscarded: Long = 0
        private set

    /**
     * Count of in-progress frames discarded for exceeding
     * [MAX_UNCLOSED_FRAME_LEN] bytes.
     */
    var overlongFramesDiscarded: Long = 0
        private set

    /**
     * Last (up to) two characters of the previous feed() call, so that
     * `#X;` is still found when it is split across calls.
     */
    private var emergencyScanTail = ""

    /**
     * True once `#X;` has been observed anywhere in the raw inbound stream,
     * regardless of frame boundaries. Stays set until [clearEmergencyStop]
     * is called.
     */
    var sawEmergencyStop: Boolean = false
        private set

    fun clearEmergencyStop() {
        sawEmergencyStop = false
    }

    /**
     * Feeds [len] bytes and returns any frames completed by them, in order.
     * The returned strings include their leading `#` and trailing `;`.
     */
    fun feed(bytes: ByteArray, len: Int): List<String> {
        // Runs on the raw bytes before framing and apart from it, so the flag never depends on
        // frame state, garbage handling or discards.
        scanForEmergencyStop(bytes, len)

        val frames = mutableListOf<String>()
        for (i in 0 until len) {
            // Masking with 0xFF maps each byte to exactly one char in 0..255, so a byte of -1
            // becomes 0xFF rather than a negative code.
            val c = (bytes[i].toInt() and 0xFF).toChar()

            if (!inFrame) {
                // Newlines between frames are normal delimiters.
                if (c == '\n' || c == '\r') continue

                if (c != '#') {
                    garbageBytesDiscarded++
                    log.debug("FrameSplitter: discarding garbage byte before '#': 0x${(c.code and 0xFF).toString(16).padStart(2, '0')}")
                    continue
                }

                inFrame = true
                buffer.setLength(0)
                buffer.append(c)
                continue
            }

            when (c) {
                // A bare newline cannot terminate a frame: drop the
                // unfinished buffer instead of merging it with what follows.
                '\n' -> {
                    log.debug("FrameSplitter: unclosed frame terminated by bare newline, discarding")
                    buffer.setLength(0)
                    // Bytes after this, up to the next `#`, are counted as garbage.
                    inFrame = false
                }
                // Carriage return inside a frame is ignored.
                '\r' -> {
                }
                // New frame starting mid-frame: restart from this '#'.
                '#' -> {
                    // The dropped partial frame is not counted in either counter.
                    buffer.setLength(0)
                    buffer.append(c)
                }
                ';' -> {
                    buffer.append(c)
                    frames.add(buffer.toString())
                    buffer.setLength(0)
                    inFrame = false
                }
                else -> {
                    buffer.append(c)
                    // Keep the buffer bounded when no terminator arrives.
                    if (buffer.length > MAX_UNCLOSED_FRAME_LEN) {
                        // The limit counts the leading `#`, so the 129th byte triggers the
                        // discard. Bytes after that count as garbage until the next `#`.
                        overlongFramesDiscarded++
                        log.debug("FrameSplitter: unclosed frame exceeded $MAX_UNCLOSED_FRAME_LEN bytes, discarding buffer")
                        buffer.setLength(0)
                        inFrame = false
                    }
                }
            }
        }
        return frames
    }

    /**
     * Searches this feed's bytes, prefixed by the carried-over tail of the
     * previous feed, for `#X;`.
     */
    private fun scanForEmergencyStop(bytes: ByteArray, len: Int) {
        if (sawEmergencyStop) {
            // Already set: only keep the carried-over tail up to date.
            updateEmergencyScanTail(bytes, len)
            return
        }
        val window = StringBuilder(emergencyScanTail.length + len)
        window.append(emergencyScanTail)
        for (i in 0 until len) {
            window.append((bytes[i].toInt() and 0xFF).toChar())
        }
        if (window.contains("#X;")) {
            sawEmergencyStop = true
        }
        // Two chars are enough for a three-char pattern: with "#X" kept, a following feed of ";"
        // gives the window "#X;".
        emergencyScanTail = tailOf(window)
    }

    /**
     * Because the tail stays current while the flag is set, a `#X` fed before clearEmergencyStop
     * and a `;` fed after it still set the flag again.
     */
    private fun updateEmergencyScanTail(bytes: ByteArray, len: Int) {
        val window = StringBuilder(emergencyScanTail.length + len)
        window.append(emergencyScanTail)
        for (i in 0 until len) {
            window.append((bytes[i].toInt() and 0xFF).toChar())
        }
        emergencyScanTail = tailOf(window)
    }

    private fun tailOf(sb: StringBuilder): String =
        if (sb.length <= 2) sb.toString() else sb.substring(sb.length - 2)

    /**
     * Returns the text between the leading `#` and the first of `:`, `,`
     * or `;`, or "" if [frame] does not start with `#`.
     */
    private fun extractCommand(frame: String): String {
        if (frame.isEmpty() || frame[0] != '#') return ""
        val tokenEnd = run {
            var j = 1
            // For example, "#V,1;" gives "V", "#PONG;" gives "PONG" and "#;" gives "", which
            // classifies as Other.
            while (j < frame.length && frame[j] != ':' && frame[j] != ',' && frame[j] != ';') j++
            j
        }
        return frame.substring(1, tokenEnd)
    }

    /** Classifies a complete frame by its command token. */
    fun classify(frame: String): FrameKind {
        val token = extractCommand(frame)
        return when (token) {
            "V" -> FrameKind.Telemetry
            "PONG" -> FrameKind.Pong
            "OK" -> FrameKind.Ok
            "ERR" -> FrameKind.Err
            "EV" -> FrameKind.Event
            "DONE" -> FrameKind.Done
            "XACK" -> FrameKind.XAck
            "BOOT" -> FrameKind.Boot
            "QC", "QM", "QP", "QS", "QF", "QT", "QD", "QE" -> FrameKind.Query
            else -> FrameKind.Other
        }
    }

    /**
     * Parses a `#V` telemetry frame into a [TelemetryFrame], or returns null
     * if [frame] isn't a well-formed `#V` frame: wrong prefix/terminator,
     * a field count other than 13, or a non-numeric field.
     */
    fun parseTelemetry(frame: String): TelemetryFrame? {
        if (classify(frame) != FrameKind.Telemetry) return null
        // classify checks only the token, so this also rejects an unterminated "#V,..." and keeps
        // the substring below in range.
        if (!frame.startsWith("#V") || !frame.endsWith(";")) return null
        // Drop the leading "#V" and the trailing ";"; a ':' after the
        // command is skipped up to the first ','.
        var seg = frame.substring(2, frame.length - 1)
        if (seg.startsWith(":")) {
            val comma = seg.indexOf(',')
            if (comma < 0) return null // no data after '#V:'
            // For example, "#V:abc,1,2" keeps ",1,2"; the text between ':' and the comma is not
            // checked.
            seg = seg.substring(comma)
        }
        if (!seg.startsWith(",")) return null
        val payload = seg.substring(1)
        val fields = payload.split(",")
        // Fields are timestamp, tilt, four left speeds, four right speeds, two axes and battery. A
        // trailing comma adds an empty 14th field and fails here.
        if (fields.size != 13) return null
        // An empty, non-numeric or out-of-range field makes toLong/toInt throw
        // NumberFormatException, which yields null.
        return try {
            val timestampMs = fields[0].toLong()
            val tiltAngle = fields[1].toInt()
            val speedL = IntArray(4) { fields[2 + it].toInt() }
            val speedR = IntArray(4) { fields[6 + it].toInt() }
            val longitudinalAxis = fields[10].toLong()
            val lateralAxis = fields[11].toLong()
            val batteryPercent = fields[12].toInt()
            TelemetryFrame(
                timestampMs,
                tiltAngle,
                speedL,
                speedR,
                longitudinalAxis,
                lateralAxis,
                batteryPercent,
            )
        } catch (e: NumberFormatException) {
            null
        }
    }

    companion object {
        /**
         * An in-progress frame longer than this many bytes without a
         * terminator is discarded.
         */
        const val MAX_UNCLOSED_FRAME_LEN: Int = 128
    }
}
