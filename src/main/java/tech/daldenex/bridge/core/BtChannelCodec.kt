/*
 * Converts protocol messages to and from single-line JSON objects, in both directions: phone
 * messages (PhoneMessage) and IDE messages (IdeMessage). Encoding maps each sealed subtype to an
 * object that starts with "t" and "id", followed by that kind's fields under snake_case keys.
 * Decoding takes three steps: parseRootObject parses the line, readTypeAndId reads the envelope,
 * and a `when` on "t" runs inside withFieldErrors, where it checks ranges and fills in defaults
 * for optional fields. Every decoding failure leaves as a BtChannelException that carries an error
 * code and, once it is known, the request id. The object holds no mutable state, only constant
 * sets and limits, so its functions can be called in any order.
 */
package tech.daldenex.bridge.core

/**
 * Typed codec for the phone ↔ IDE line protocol. Malformed input raises a typed
 * [BtChannelException] carrying the request [BtChannelException.id] so callers
 * can answer the origin with a proper [PhoneMessage.Error].
 *
 * Decode order:
 *  1. JSON parse — malformed text or a non-object root raises
 *     [BtChannelException] with code "E_JSON" and id 0.
 *  2. Envelope fields — "t" must be a string, "id" must be an integer.
 *     Missing field → "E_ARGS", wrong type → "E_TYPE" (id 0).
 *  3. Domain fields — missing field → "E_ARGS", wrong type → "E_TYPE";
 *     range violations, invalid values and oversized fields raise "E_ARGS"
 *     (or "E_TYPE" for type problems), all carrying the known id.
 */
object BtChannelCodec {

    private const val FIELD_CONFIRM = "confirm"
    private const val FIELD_PROOF = "proof"

    /** Largest accepted base64 length of an obj_enroll sample. */
    const val MAX_ENROLL_B64 = 88000

    /**
     * Only these five rates pass set_telemetry decoding, and the test is exact set membership. A
     * value of 3 or -1 is rejected with E_ARGS, while a non-integer hz fails earlier, inside
     * root.long, as E_TYPE.
     */
    private val VALID_TELEMETRY_HZ: Set<Long> = setOf(0L, 1L, 2L, 5L, 10L)

    // ─────────────────────────────────────────────────────────────────────
    //  Encoding
    // ─────────────────────────────────────────────────────────────────────

    /** Encode a [PhoneMessage] as JSON text. */
    fun encode(msg: PhoneMessage): String = Json.encode(phoneToJson(msg))

    /** Encode an [IdeMessage] as JSON text. Total sealed match — adding
     *  a new IdeMessage subtype forces [ideToJson] to account for it. */
    fun encodeIde(msg: IdeMessage): String = Json.encode(ideToJson(msg))

    /**
     * Writes "t" first and "id" second, then the kind's own fields. Optional fields are either
     * skipped by a null or default check or passed to putNullable. Each key spelled here must
     * match the key that decodeIde reads for the same kind, or a round trip loses the field.
     */
    private fun ideToJson(msg: IdeMessage): JsonValue.Obj = when (msg) {
        is IdeMessage.Hello -> jsonObj {
            // ide, proto and caps are always written. caps goes out as a string array, and
            // decodeIde rebuilds an absent caps as an empty list.
            put("t", "hello"); put("id", msg.id); put("ide", msg.ide)
            put("proto", msg.proto); putStringArray("caps", msg.caps)
            // pult_id, pult_name and token are written only when set, so decodeIde's strOrNull
            // finds them absent and restores the same nulls.
            if (msg.pultId != null) put("pult_id", msg.pultId)
            if (msg.pultName != null) put("pult_name", msg.pultName)
            if (msg.token != null) put("token", msg.token)
            // lan is a nested object. laptop_name is always written here, and decodeIde turns an
            // absent laptop_name into an empty string, so that field never comes back as null.
            if (msg.lan != null) put("lan", jsonObj {
                put("laptop_id", msg.lan.laptopId)
                put("laptop_name", msg.lan.laptopName)
                put("nonce_l", msg.lan.nonceL)
            })
        }
        is IdeMessage.LanAuth      -> jsonObj { put("t", "lan_auth"); put("id", msg.id); put("proof", msg.proof) }
        is IdeMessage.LanPairStart -> jsonObj { put("t", "lan_pair_start"); put("id", msg.id) }
        is IdeMessage.LanPair      -> jsonObj { put("t", "lan_pair"); put("id", msg.id); put("laptop_pub", msg.laptopPub); put("confirm", msg.confirm) }
        is IdeMessage.Run          -> jsonObj {
            // run_id, lang and source are required on the decode side, so a Run encoded here
            // decodes back without any default filling.
            put("t", "run"); put("id", msg.id); put("run_id", msg.runId)
            put("lang", msg.lang); put("source", msg.source)
            // force is always written, even when false; decodeIde also accepts its absence as
            // false.
            put("force", msg.force)
            // Omit the default (true).
            if (!msg.voice) put("voice", false)
        }
        is IdeMessage.Stop         -> jsonObj { put("t", "stop"); put("id", msg.id); put("run_id", msg.runId) }
        is IdeMessage.Ping         -> jsonObj { put("t", "ping"); put("id", msg.id) }
        is IdeMessage.SetTelemetry -> jsonObj { put("t", "set_telemetry"); put("id", msg.id); put("hz", msg.hz) }
        is IdeMessage.Drive        -> jsonObj {
            // left and right are written exactly as held. decodeIde is where the -100..100 range
            // is enforced.
            put("t", "drive"); put("id", msg.id); put("left", msg.left); put("right", msg.right)
            // The motor keys are sorted before the ordered map is filled, so the output order is
            // fixed whatever order the map holds. For example, aux {3=40, 1=-20} is written as
            // {"1":-20,"3":40}. The keys become strings to match the "1".."4" keys that decodeIde
            // accepts.
            msg.aux?.let { a ->
                put("aux", JsonValue.Obj(a.keys.sorted()
                    .associateTo(LinkedHashMap<String, JsonValue>()) { it.toString() to JsonValue.Num(a.getValue(it).toLong(), null) }))
            }
        }
        is IdeMessage.Raw          -> jsonObj { put("t", "raw"); put("id", msg.id); put("data", msg.data) }
        is IdeMessage.ReadSheet    -> jsonObj { put("t", "read_sheet"); put("id", msg.id); put("timeout_ms", msg.timeoutMs) }
        is IdeMessage.ObjEnroll    -> jsonObj { put("t", "obj_enroll"); put("id", msg.id); put("label", msg.label); put("w_cm", msg.widthCm); put("h_cm", msg.heightCm); put("jpeg", msg.jpeg) }
        is IdeMessage.ObjForget    -> jsonObj { put("t", "obj_forget"); put("id", msg.id); put("label", msg.label) }
        is IdeMessage.ObjList      -> jsonObj { put("t", "obj_list"); put("id", msg.id) }
        is IdeMessage.ObjCalibrate -> jsonObj { put("t", "obj_calibrate"); put("id", msg.id); put("label", msg.label); put("cm", msg.cm) }
        is IdeMessage.ObjProbe     -> jsonObj {
            // decodeIde maps an absent preview back to false, so leaving it out keeps the round
            // trip exact.
            put("t", "obj_probe")
            put("id", msg.id)
            // Omit the default (false).
            if (msg.preview) put("preview", true)
        }
        is IdeMessage.ObjEnrollSeen -> jsonObj { put("t", "obj_enroll_seen"); put("id", msg.id); put("label", msg.label); put("w_cm", msg.widthCm); put("h_cm", msg.heightCm); put("x", msg.x); put("y", msg.y); put("w", msg.w); put("h", msg.h) }
        is IdeMessage.ObjSetSize   -> jsonObj { put("t", "obj_set_size"); put("id", msg.id); put("label", msg.label); put("w_cm", msg.widthCm); put("h_cm", msg.heightCm) }
        is IdeMessage.GetTrace     -> jsonObj {
            // The three caps go through putNullable instead of a null check. decodeIde reads them
            // with longOrNull and rejects negative values.
            put("t", "get_trace"); put("id", msg.id)
            putNullable("motion", msg.motion)
            putNullable("motors", msg.motors)
            putNullable("vision", msg.vision)
        }
        is IdeMessage.GetStatus    -> jsonObj { put("t", "get_status"); put("id", msg.id) }
        is IdeMessage.ProgPut      -> jsonObj { put("t", "prog_put"); put("id", msg.id); put("program", msg.program) }
        is IdeMessage.ProgList     -> jsonObj { put("t", "prog_list"); put("id", msg.id) }
        is IdeMessage.ProgGet      -> jsonObj { put("t", "prog_get"); put("id", msg.id); put("program_id", msg.programId) }
        is IdeMessage.ProgDel      -> jsonObj { put("t", "prog_del"); put("id", msg.id); put("program_id", msg.programId) }
        is IdeMessage.ProgRun      -> jsonObj { put("t", "prog_run"); put("id", msg.id); put("program_id", msg.programId); put("run_id", msg.runId); put("force", msg.force) }
        is IdeMessage.ClipList     -> jsonObj { put("t", "clip_list"); put("id", msg.id) }
        is IdeMessage.ClipPut      -> jsonObj { put("t", "clip_put"); put("id", msg.id); put("name", msg.name); put("sha256", msg.sha256); put("bytes", msg.bytes); put("seq", msg.seq.toLong()); put("total", msg.total.toLong()); put("b64", msg.b64) }
        is IdeMessage.ClipDel      -> jsonObj { put("t", "clip_del"); put("id", msg.id); put("name", msg.name) }
        is IdeMessage.LogsGet      -> jsonObj {
            // Every field after the envelope is optional for this kind. decodeIde reads these
            // fields leniently, so leaving one out is never an error on the receiving side.
            put("t", "logs_get")
            put("id", msg.id)
            // null fields are omitted, never sent as null.
            msg.reqId?.let { put("req_id", it) }
            msg.seq?.let { put("seq", it) }
            msg.maxBytes?.let { put("max_bytes", it) }
            // "" is a real string and is distinct from omitted.
            msg.files?.let { put("files", it) }
        }
        is IdeMessage.SetVoicePolicy -> jsonObj {
            // commands is always written. decodeIde rejects a set_voice_policy whose commands is
            // absent or not a boolean, with E_ARGS.
            put("t", "set_voice_policy"); put("id", msg.id); put("commands", msg.commands)
        }
        is IdeMessage.Unknown -> jsonObj { put("t", msg.t); put("id", msg.id) }
    }

    /**
     * All four board fields are written, and decodePhone requires all four whenever a board object
     * is present.
     */
    private fun boardToJson(b: BoardInfo): JsonValue.Obj = jsonObj {
        put("proto", b.proto); put("fw", b.fw); put("hw", b.hw); put("serial", b.serial)
    }

    /**
     * type and daldenex are always written, while msg and line may be null. On decode, type is
     * required and daldenex defaults to false.
     */
    private fun excToJson(e: PhoneMessage.ExcInfo): JsonValue.Obj = jsonObj {
        put("type", e.type); putNullable("msg", e.msg); putNullable("line", e.line)
        put("daldenex", e.daldenex)
    }

    /**
     * label and samples are required on decode; w_cm and h_cm fall back to 0.0 there.
     */
    private fun objectRowToJson(r: PhoneMessage.ObjectRow): JsonValue.Obj = jsonObj {
        put("label", r.label); put("samples", r.samples)
        put("w_cm", r.widthCm); put("h_cm", r.heightCm)
    }

    /**
     * Every SeenThing field is written. decodePhone gives each one a default (empty string, 0.0 or
     * false), so a partial row still decodes.
     */
    private fun seenThingToJson(r: PhoneMessage.SeenThing): JsonValue.Obj = jsonObj {
        put("best", r.best); put("score", r.score); put("hit", r.hit)
        put("second", r.second); put("second_score", r.secondScore)
        put("x", r.x); put("y", r.y); put("w", r.w); put("h", r.h)
    }

    // Per-kind row serializers for the trace.
    private fun motionRowToJson(r: PhoneMessage.MotionRow): JsonValue.Obj = jsonObj {
        // All thirteen fields are written, and decodePhone's trace branch requires every one of
        // them. A row missing any key fails the whole trace with E_ARGS.
        put("t_ms", r.tMs); put("src", r.src); put("event", r.event); put("dir", r.dir)
        put("speed", r.speed); put("left", r.left); put("right", r.right); put("raw", r.raw)
        put("owner", r.owner); put("ttl_ms", r.ttlMs); put("ok", r.ok); put("reason", r.reason)
        put("mode", r.mode)
    }

    /**
     * All three motor-row fields are required on decode.
     */
    private fun motorRowToJson(r: PhoneMessage.MotorRow): JsonValue.Obj = jsonObj {
        put("t_ms", r.tMs); put("raw", r.raw); put("src", r.src)
    }

    /**
     * author and lesson_title go through putNullable. On decode, api_version falls back to 1 when
     * absent, so a summary without it reads as version 1.
     */
    private fun programSummaryToJson(p: PhoneMessage.ProgramSummary): JsonValue.Obj = jsonObj {
        put("program_id", p.programId); put("title", p.title); putNullable("author", p.author)
        put("mode", p.mode); put("updated_at", p.updatedAt); put("size", p.size)
        put("api_version", p.apiVersion); putNullable("lesson_title", p.lessonTitle)
    }

    /**
     * All six vision-row fields, including score and threshold as doubles, are required on decode.
     */
    private fun visionRowToJson(r: PhoneMessage.VisionRow): JsonValue.Obj = jsonObj {
        put("t_ms", r.tMs); put("asked", r.asked); put("best", r.best)
        put("score", r.score); put("threshold", r.threshold); put("hit", r.hit)
    }

    /** Build the JSON object for a [PhoneMessage]. Total sealed `when` on the message type. */
    private fun phoneToJson(msg: PhoneMessage): JsonValue.Obj = when (msg) {
        is PhoneMessage.Hello -> jsonObj {
            // proto, device, app and link are required by decodePhone; caps alone falls back to an
            // empty list.
            put("t", "hello"); put("id", msg.id); put("proto", msg.proto); put("device", msg.device)
            put("app", msg.app); put("link", msg.link); putStringArray("caps", msg.caps)
        }
        is PhoneMessage.Ack           -> jsonObj { put("t", "ack"); put("id", msg.id); put("re", msg.re) }
        is PhoneMessage.Error -> jsonObj {
            // re holds the id of the request this error answers. It is read back as a required
            // integer.
            put("t", "error"); put("id", msg.id); put("re", msg.re)
            put("code", msg.code); put("msg", msg.msg)
            // reason and attempts_left are dropped when null, and decodePhone reads both back as
            // nullable, so a null survives the round trip.
            if (msg.reason != null) put("reason", msg.reason)
            if (msg.attemptsLeft != null) put("attempts_left", msg.attemptsLeft.toLong())
        }
        is PhoneMessage.LanChallenge  -> jsonObj {
            // Every field of the challenge is required on decode, including the boolean known.
            put("t", "lan_challenge"); put("id", msg.id); put("re", msg.re)
            put("robot_id", msg.robotId); put("known", msg.known); put("nonce_r", msg.nonceR)
        }
        is PhoneMessage.LanOk         -> jsonObj { put("t", "lan_ok"); put("id", msg.id); put("re", msg.re); put("proof", msg.proof) }
        is PhoneMessage.LanPairWait   -> jsonObj { put("t", "lan_pair_wait"); put("id", msg.id); put("re", msg.re) }
        is PhoneMessage.LanPairRequired -> jsonObj {
            // phone_pub, ttl_s and attempts are all required by decodePhone.
            put("t", "lan_pair_required"); put("id", msg.id); put("re", msg.re)
            put("phone_pub", msg.phonePub); put("ttl_s", msg.ttlS); put("attempts", msg.attempts)
        }
        is PhoneMessage.LanPaired     -> jsonObj { put("t", "lan_paired"); put("id", msg.id); put("re", msg.re); put("confirm", msg.confirm) }
        is PhoneMessage.Status -> jsonObj {
            // link and dropped are required on decode. run, bat_mv and run_since go through
            // putNullable and come back through the OrNull readers.
            put("t", "status"); put("id", msg.id); put("link", msg.link)
            // An absent board becomes an explicit JSON null. decodePhone reads the key with
            // objOrNull, so the board is rebuilt only from an actual object.
            putNullable("run", msg.run); put("board", msg.board?.let(::boardToJson) ?: JsonValue.Null)
            // fault is always written, and decodePhone treats its absence as false.
            putNullable("bat_mv", msg.batMv); put("dropped", msg.dropped); put("fault", msg.fault)
            putNullable("run_since", msg.runSince)
            // Nullable arrays are written as an explicit JSON null when absent.
            put("motors", msg.motors?.let { JsonValue.Arr(it.map(JsonValue::Bool).toMutableList()) } ?: JsonValue.Null)
            // odo and wheels hold ints, and each element is widened to a long number here.
            // intListOrNull rebuilds each list on decode.
            put("odo", msg.odo?.let { JsonValue.Arr(it.map { n -> JsonValue.Num(n.toLong(), null) }.toMutableList()) } ?: JsonValue.Null)
            put("wheels", msg.wheels?.let { JsonValue.Arr(it.map { n -> JsonValue.Num(n.toLong(), null) }.toMutableList()) } ?: JsonValue.Null)
            // odoEpoch is non-null in the message, so it is always written as an array.
            // decodePhone substitutes [0,0,0,0] only when the key is missing.
            put("odo_epoch", JsonValue.Arr(msg.odoEpoch.map { JsonValue.Num(it.toLong(), null) }.toMutableList()))
            // drive_factor is always written, and the decoder defaults an absent one to 1.0.
            put("drive_factor", msg.driveFactor)
        }
        is PhoneMessage.Out           -> jsonObj { put("t", "out"); put("id", msg.id); put("run_id", msg.runId); put("s", msg.s) }
        is PhoneMessage.Err           -> jsonObj { put("t", "err"); put("id", msg.id); put("run_id", msg.runId); put("s", msg.s) }
        is PhoneMessage.RunStarted    -> jsonObj { put("t", "run_started"); put("id", msg.id); put("run_id", msg.runId) }
        is PhoneMessage.Said -> jsonObj {
            // run_id, text and status are required on decode.
            put("t", "said"); put("id", msg.id); put("run_id", msg.runId)
            put("text", msg.text); put("status", msg.status)
            // Omit the default (false).
            if (msg.filtered) put("filtered", true)
        }
        is PhoneMessage.RunFinished -> jsonObj {
            // ok is always written. decodePhone reads it first, because its value drives the
            // reason fallback.
            put("t", "run_finished"); put("id", msg.id); put("run_id", msg.runId); put("ok", msg.ok)
            // reason is written as the message holds it. Normalization to the known set happens
            // only in decodePhone.
            putNullable("error", msg.error); putNullable("reason", msg.reason)
            put("exc", msg.exc?.let(::excToJson) ?: JsonValue.Null); put("dropped_out", msg.droppedOut)
        }
        is PhoneMessage.Tel -> jsonObj {
            // d and s go out as int arrays. decodePhone accepts them only with exactly four
            // elements each.
            put("t", "tel"); put("id", msg.id); put("t_ms", msg.tMs); put("seq", msg.seq)
            putIntArray("d", msg.d.toIntArray()); putIntArray("s", msg.s.toIntArray())
            put("f", msg.f); put("g", msg.g); put("bat", msg.bat); put("drop", msg.drop)
        }
        is PhoneMessage.Ev            -> jsonObj { put("t", "ev"); put("id", msg.id); put("code", msg.code); put("motor", msg.motor); put("detail", msg.detail) }
        is PhoneMessage.Raw           -> jsonObj { put("t", "raw"); put("id", msg.id); put("data", msg.data) }
        is PhoneMessage.Sheet         -> jsonObj { put("t", "sheet"); put("id", msg.id); put("re", msg.re); put("cells", JsonValue.Arr(msg.cells.map(JsonValue::Str).toMutableList())) }
        is PhoneMessage.ObjLibrary -> jsonObj {
            // objects and codes are always arrays here, even when empty. On decode, absent lists
            // become empty, and threshold and calibrated default to 0.0 and false.
            put("t", "obj_library"); put("id", msg.id); put("re", msg.re)
            put("objects", JsonValue.Arr(msg.objects.map(::objectRowToJson).toMutableList()))
            put("codes", JsonValue.Arr(msg.codes.map(JsonValue::Str).toMutableList()))
            put("threshold", msg.threshold); put("calibrated", msg.calibrated)
        }
        is PhoneMessage.ObjAck        -> jsonObj { put("t", "obj_ack"); put("id", msg.id); put("re", msg.re); put("label", msg.label); put("samples", msg.samples) }
        is PhoneMessage.ObjSeen -> jsonObj {
            // camera is required on decode. age_ms falls back to -1 when absent, which sets it
            // apart from any real age.
            put("t", "obj_seen"); put("id", msg.id); put("re", msg.re); put("camera", msg.camera)
            put("age_ms", msg.ageMs); put("threshold", msg.threshold)
            put("things", JsonValue.Arr(msg.things.map(::seenThingToJson).toMutableList()))
            put("codes", JsonValue.Arr(msg.codes.map(JsonValue::Str).toMutableList()))
            // Omit when absent.
            msg.jpeg?.let { put("jpeg", it) }
        }
        is PhoneMessage.Trace -> jsonObj {
            // The three row lists are always written, and on decode each absent list becomes
            // empty.
            put("t", "trace"); put("id", msg.id); put("re", msg.re)
            put("motion", JsonValue.Arr(msg.motion.map(::motionRowToJson).toMutableList()))
            // The motion and motors counters are required on decode, while vision_seq and
            // vision_dropped are optional and default to 0.
            put("motion_seq", msg.motionSeq); put("motion_dropped", msg.motionDropped)
            put("motors", JsonValue.Arr(msg.motors.map(::motorRowToJson).toMutableList()))
            put("motors_seq", msg.motorSeq); put("motors_dropped", msg.motorDropped)
            put("vision", JsonValue.Arr(msg.vision.map(::visionRowToJson).toMutableList()))
            put("vision_seq", msg.visionSeq); put("vision_dropped", msg.visionDropped)
        }
        is PhoneMessage.StopAck -> jsonObj {
            // brake_confirmed is required on decode, while brake_ms may be null.
            put("t", "stop_ack"); put("id", msg.id); put("run_id", msg.runId)
            put("brake_confirmed", msg.brakeConfirmed); putNullable("brake_ms", msg.brakeMs)
        }
        is PhoneMessage.Unknown       -> jsonObj { put("t", msg.t); put("id", msg.id) }
        is PhoneMessage.ProgAck       -> jsonObj {
            // title is left out when null, and decodePhone reads it back with strOrNull.
            put("t", "prog_ack"); put("id", msg.id); put("re", msg.re); put("program_id", msg.programId)
            if (msg.title != null) put("title", msg.title)
        }
        is PhoneMessage.ProgLibraryMsg -> jsonObj {
            // This is the only reply kind in this function whose re is optional. It is written
            // only when non-null and read back with longOrNull, while every other kind carrying re
            // requires it.
            put("t", "prog_library"); put("id", msg.id); msg.re?.let { put("re", it.toLong()) }
            put("programs", JsonValue.Arr(msg.programs.map(::programSummaryToJson).toMutableList()))
        }
        is PhoneMessage.ProgItem      -> jsonObj { put("t", "prog_item"); put("id", msg.id); put("re", msg.re); put("program", msg.program) }
        is PhoneMessage.Bye           -> jsonObj { put("t", "bye"); put("id", msg.id); put("reason", msg.reason) }
        is PhoneMessage.ClipListAck   -> jsonObj {
            // Each clip entry has four fields, and decodePhone requires all of them.
            put("t", "clip_list_ack"); put("id", msg.id); put("re", msg.re)
            put("clips", JsonValue.Arr(msg.clips.map { e -> jsonObj { put("name", e.name); put("sha256", e.sha256); put("bytes", e.bytes); put("source", e.source) } }.toMutableList()))
        }
        is PhoneMessage.ClipAck       -> jsonObj { put("t", "clip_ack"); put("id", msg.id); put("re", msg.re); put("name", msg.name); put("sha256", msg.sha256) }
        is PhoneMessage.LogsChunk -> jsonObj {
            // seq is widened to long here and narrowed back with toInt on decode.
            put("t", "logs_chunk"); put("id", msg.id); put("re", msg.re)
            put("req_id", msg.reqId); put("seq", msg.seq.toLong()); put("last", msg.last)
            // The payloadB64 field travels under the wire key "data", which is the same key
            // decodePhone reads.
            put("data", msg.payloadB64)
            // Summary fields are omitted when absent.
            msg.bytes?.let { put("bytes", it) }
            msg.sha256?.let { put("sha256", it) }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Strict decoder helpers — route JSON errors into typed codes
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Parse the incoming line as JSON and narrow to a top-level object. Any
     * [JsonException] is rethrown as a [BtChannelException] with code
     * "E_JSON" and id 0 so the caller can send the standard malformed-line
     * error reply.
     */
    private fun parseRootObject(line: String): JsonValue.Obj {
        // Only JsonException is translated here. The parsed value is then narrowed to an object.
        val value = try {
            Json.decode(line)
        } catch (e: JsonException) {
            // The parser's own message is reused when it has one. id is 0 because no envelope has
            // been read yet.
            throw BtChannelException("E_JSON", e.message ?: "invalid JSON", 0)
        }
        // A non-object root is rejected as E_JSON.
        return value as? JsonValue.Obj
            ?: throw BtChannelException("E_JSON", "top-level JSON value must be an object", 0)
    }

    /** Read and validate the envelope fields "t" and "id", or throw a typed
     *  BtChannelException with id 0. */
    private fun readTypeAndId(root: JsonValue.Obj): Pair<String, Long> {
        // "t" is read before "id", so a line missing both reports only the "t" problem.
        val t = try { root.str("t") } catch (e: JsonMissingFieldException) {
            throw BtChannelException("E_ARGS", e.message ?: "missing \"t\"", 0)
        } catch (e: JsonTypeException) {
            throw BtChannelException("E_TYPE", e.message ?: "\"t\" must be a string", 0)
        }
        // id must be an integer. A string id such as "7" fails as E_TYPE, still with id 0.
        val id = try { root.long("id") } catch (e: JsonMissingFieldException) {
            throw BtChannelException("E_ARGS", e.message ?: "missing \"id\"", 0)
        } catch (e: JsonTypeException) {
            throw BtChannelException("E_TYPE", e.message ?: "\"id\" must be an integer", 0)
        }
        // Both decoders destructure this pair and dispatch on the type string.
        return t to id
    }

    /** After the envelope has been read, domain-field access can throw
     *  JsonMissingFieldException (→ E_ARGS) or JsonTypeException (→ E_TYPE).
     *  Wrap those at the decoder boundary with the known id so the outbound
     *  error frame can be correlated. */
    private inline fun <T> withFieldErrors(id: Long, block: () -> T): T =
        try { block() }
        catch (e: JsonMissingFieldException) {
            // For example, a "run" line with no "source" becomes E_ARGS carrying that request's
            // id, and "source": 5 becomes E_TYPE.
            throw BtChannelException("E_ARGS", e.message ?: "missing field", id)
        } catch (e: JsonTypeException) {
            throw BtChannelException("E_TYPE", e.message ?: "wrong field type", id)
        }

    // ─────────────────────────────────────────────────────────────────────
    //  IDE-message decoders
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Decode one IDE-to-phone line. Throws [BtChannelException] on any
     * malformation — never returns null. The caller owns the catch-and-reply.
     */
    @Throws(BtChannelException::class)
    fun decodeIde(line: String): IdeMessage {
        // A failure here, or in the envelope read below, always reports id 0.
        val root = parseRootObject(line)
        val (type, id) = readTypeAndId(root)
        // From here on the request id is known. Field failures are reported against it, and the
        // explicit BtChannelException throws in the branches pass the same id themselves.
        return withFieldErrors(id) {
            // An unmatched type falls through to Unknown, keeping only t and id, so a newer peer's
            // message kinds do not fail decoding.
            when (type) {
                "hello" -> IdeMessage.Hello(
                    id = id,
                    ide = root.str("ide"),
                    proto = root.long("proto"),
                    caps = root.strListOrNull("caps") ?: emptyList(),
                    pultId = root.strOrNull("pult_id"),
                    pultName = root.strOrNull("pult_name"),
                    token = root.strOrNull("token"),
                    lan = root.objOrNull("lan")?.let {
                        // laptop_id and nonce_l are required once a lan object is present. If lan
                        // is absent, the whole field stays null.
                        LanHello(
                            laptopId = it.str("laptop_id"),
                            laptopName = it.strOrNull("laptop_name") ?: "",
                            nonceL = it.str("nonce_l"))
                    },
                )
                "lan_auth" -> IdeMessage.LanAuth(id, proof = root.str("proof"))
                "lan_pair_start" -> IdeMessage.LanPairStart(id)
                "lan_pair" -> IdeMessage.LanPair(
                    id,
                    laptopPub = root.str("laptop_pub"),
                    confirm = root.str("confirm"))
                "run" -> IdeMessage.Run(
                    id = id,
                    runId = root.str("run_id"),
                    lang = root.str("lang"),
                    source = root.str("source"),
                    force = root.boolOrNull("force") ?: false,
                    voice = root.boolOrNull("voice") ?: true,
                )
                "stop" -> IdeMessage.Stop(id, runId = root.str("run_id"))
                "ping" -> IdeMessage.Ping(id)
                "set_telemetry" -> {
                    // hz must be an integer before the set check runs; a decimal fails as E_TYPE.
                    val hz = root.long("hz")
                    if (hz !in VALID_TELEMETRY_HZ) {
                        throw BtChannelException(
                            "E_ARGS",
                            "hz must be one of 0,1,2,5,10, got $hz",
                            id)
                    }
                    IdeMessage.SetTelemetry(id, hz)
                }
                "drive" -> {
                    // Both sides are read before the range test. With left=150 and right missing,
                    // the missing-field E_ARGS wins. With left=150 and right=0, the range E_ARGS
                    // reports "got 150/0".
                    val left = root.long("left")
                    val right = root.long("right")
                    // The bounds are inclusive, so -100 and 100 pass and 101 fails.
                    if (left !in -100L..100L || right !in -100L..100L) {
                        throw BtChannelException(
                            "E_ARGS",
                            "left/right must be -100..100, got $left/$right",
                            id)
                    }
                    // An absent aux gives null and an empty object gives an empty map. Any bad
                    // entry throws out of associate and aborts the whole decode.
                    val aux = root.objOrNull("aux")?.fields?.entries?.associate { (k, v) ->
                        // Only the motor keys "1".."4" are accepted.
                        if (k !in setOf("1", "2", "3", "4")) {
                            throw BtChannelException(
                                "E_ARGS",
                                "aux key must be exactly \"1\"..\"4\", got \"$k\"",
                                id)
                        }
                        // Use the numeric key for the map.
                        val motor = k.toInt()
                        // Type and range are checked separately so each lands
                        // on its own error code (E_TYPE / E_ARGS).
                        val num = v as? JsonValue.Num
                            ?: throw BtChannelException("E_TYPE", "aux[\"$k\"] must be an integer", id)
                        // asLong is null for a number with no long form, so 12.5 lands here as
                        // E_TYPE, while a string value fails the cast above.
                        val n = num.asLong
                            ?: throw BtChannelException("E_TYPE", "aux[\"$k\"] must be an integer, not a decimal", id)
                        // Example: aux {"2": 120} gives E_ARGS "aux[\"2\"] must be -100..100, got
                        // 120".
                        if (n < -100L || n > 100L) {
                            throw BtChannelException(
                                "E_ARGS", "aux[\"$k\"] must be -100..100, got $n", id)
                        }
                        // The result maps motor number to power, for example "3": -40 becomes 3 to
                        // -40.
                        motor to n.toInt()
                    }
                    IdeMessage.Drive(id, left, right, aux)
                }
                "raw" -> IdeMessage.Raw(id, data = root.str("data"))
                "read_sheet" -> IdeMessage.ReadSheet(id, timeoutMs = root.longOrNull("timeout_ms") ?: 8000L)
                "obj_enroll" -> {
                    // jpeg is read and length-checked before label and the sizes, so an oversized
                    // sample is rejected as E_ARGS even when label is also missing. The limit
                    // counts base64 characters: 88000 passes and 88001 fails.
                    val jpeg = root.str("jpeg")
                    if (jpeg.length > MAX_ENROLL_B64)
                        throw BtChannelException("E_ARGS",
                            "образец больше $MAX_ENROLL_B64 символов base64", id)
                    // w_cm and h_cm default to 0.0 here, unlike obj_set_size, which requires both
                    // and rejects zero.
                    IdeMessage.ObjEnroll(id, label = root.str("label"),
                        widthCm = root.doubleOrNull("w_cm") ?: 0.0,
                        heightCm = root.doubleOrNull("h_cm") ?: 0.0, jpeg = jpeg)
                }
                "obj_forget" -> IdeMessage.ObjForget(id, label = root.str("label"))
                "obj_list" -> IdeMessage.ObjList(id)
                "obj_calibrate" -> IdeMessage.ObjCalibrate(id,
                    label = root.str("label"), cm = root.double("cm"))
                "obj_probe" -> IdeMessage.ObjProbe(id,
                    preview = root.boolOrNull("preview") ?: false)
                "obj_enroll_seen" -> IdeMessage.ObjEnrollSeen(id,
                    label = root.str("label"),
                    widthCm = root.doubleOrNull("w_cm") ?: 0.0,
                    heightCm = root.doubleOrNull("h_cm") ?: 0.0,
                    x = root.double("x"), y = root.double("y"),
                    w = root.double("w"), h = root.double("h"))
                // w_cm/h_cm must both be a real, positive size.
                "obj_set_size" -> {
                    // Both sizes are required doubles, read before the positivity check.
                    val wCm = root.double("w_cm")
                    val hCm = root.double("h_cm")
                    // The negated comparisons also reject NaN, since NaN > 0 is false. For
                    // example, w_cm=0 with h_cm=3 gives E_ARGS. label is read only after this
                    // check, so a size error is reported before a missing label.
                    if (!(wCm > 0) || !(hCm > 0))
                        throw BtChannelException("E_ARGS",
                            "размер должен быть больше нуля: w_cm=$wCm h_cm=$hCm", id)
                    IdeMessage.ObjSetSize(id, label = root.str("label"),
                        widthCm = wCm, heightCm = hCm)
                }
                // Each cap is optional; an absent one stays null.
                "get_trace" -> {
                    // Each cap is read as an optional long, and a non-integer value still fails as
                    // E_TYPE.
                    val motion = root.longOrNull("motion")
                    val motors = root.longOrNull("motors")
                    val vision = root.longOrNull("vision")
                    // Zero is allowed, while -1 in any cap gives E_ARGS. An absent cap stays null
                    // and passes the check.
                    if ((motion != null && motion < 0) || (motors != null && motors < 0) ||
                        (vision != null && vision < 0))
                        throw BtChannelException("E_ARGS",
                            "motion/motors/vision must be >= 0, got $motion/$motors/$vision", id)
                    IdeMessage.GetTrace(id, motion = motion, motors = motors, vision = vision)
                }
                "get_status" -> IdeMessage.GetStatus(id)
                "prog_put" -> IdeMessage.ProgPut(id, program = root.objOrNull("program")
                    ?: throw JsonMissingFieldException("missing required field \"program\""))
                "prog_list" -> IdeMessage.ProgList(id)
                "prog_get" -> IdeMessage.ProgGet(id, programId = root.str("program_id"))
                "prog_del" -> IdeMessage.ProgDel(id, programId = root.str("program_id"))
                "prog_run" -> IdeMessage.ProgRun(id,
                    programId = root.str("program_id"), runId = root.str("run_id"),
                    force = root.boolOrNull("force") ?: false)
                "clip_list" -> IdeMessage.ClipList(id)
                "clip_put" -> IdeMessage.ClipPut(id,
                    name = root.str("name"), sha256 = root.str("sha256"), bytes = root.long("bytes"),
                    seq = root.long("seq").toInt(), total = root.long("total").toInt(),
                    b64 = root.str("b64"))
                "clip_del" -> IdeMessage.ClipDel(id, name = root.str("name"))
                "logs_get" -> IdeMessage.LogsGet(id,
                    // Each optional arg is its own sentinel; absence is not an error.
                    reqId = (root.fields["req_id"] as? JsonValue.Str)?.value,
                    seq = (root.fields["seq"] as? JsonValue.Num)?.asLong,
                    maxBytes = (root.fields["max_bytes"] as? JsonValue.Num)?.asLong,
                    files = when (val f = root.fields["files"]) {
                        // req_id, seq and max_bytes are read by cast, so a value of the wrong type
                        // is treated like absence instead of raising E_TYPE. files is the only
                        // field here that tells a wrong type apart from absence, mapping it to an
                        // empty string.
                        null, JsonValue.Null -> null   // omitted / explicit null = default
                        is JsonValue.Str -> f.value    // "" is kept as given
                        else -> ""                     // present but not a string
                    })
                "set_voice_policy" -> IdeMessage.SetVoicePolicy(id,
                    commands = root.boolOrNull("commands")
                        ?: throw BtChannelException("E_ARGS", "commands must be a boolean", id))
                else -> IdeMessage.Unknown(id, t = type)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Phone-message decoders
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Normalises `run_finished.reason`: an absent or unknown value falls back
     * to "ok"/"error" based on `ok` rather than throwing.
     *
     * Accepted values: "ok" | "error" | "stopped" | "board_fault" |
     * "preempted".
     */
    private val VALID_RUN_FINISHED_REASONS: Set<String> = setOf(
        "ok", "error", "stopped", "board_fault", "preempted",
    )

    /**
     * Examples: with ok=false and reason "timeout", the result is "error". With ok=true and no
     * reason, the result is "ok". "preempted" is kept whatever ok holds.
     */
    private fun normalizeRunFinishedReason(raw: String?, ok: Boolean): String {
        // The check is an exact, case-sensitive set match, so "OK" counts as unknown.
        if (raw == null || raw !in VALID_RUN_FINISHED_REASONS) {
            // Absent or unknown reason: fall back on `ok`.
            return if (ok) "ok" else "error"
        }
        // A listed value is returned even when it disagrees with ok, for example "stopped" with
        // ok=true.
        return raw
    }

    /**
     * Decode one phone-to-IDE line. Throws [BtChannelException] on malformed
     * input. Unknown top-level `t` values are returned as
     * [PhoneMessage.Unknown].
     */
    @Throws(BtChannelException::class)
    fun decodePhone(line: String): PhoneMessage {
        // Like decodeIde, a parse or envelope failure here reports id 0.
        val root = parseRootObject(line)
        // The same envelope rules apply as on the IDE side: "t" is checked before "id".
        val (type, id) = readTypeAndId(root)
        // Field failures inside this block are mapped to E_ARGS or E_TYPE carrying the phone
        // message's id.
        return withFieldErrors(id) {
            // An unmatched type becomes Unknown, keeping only t and id.
            when (type) {
                "hello" -> PhoneMessage.Hello(
                    id = id,
                    proto = root.long("proto"),
                    device = root.str("device"),
                    app = root.str("app"),
                    link = root.str("link"),
                    caps = root.strListOrNull("caps") ?: emptyList())
                "ack" -> PhoneMessage.Ack(id, re = root.long("re"))
                "error" -> PhoneMessage.Error(id, re = root.long("re"), code = root.str("code"), msg = root.str("msg"),
                    reason = root.strOrNull("reason"),
                    attemptsLeft = root.longOrNull("attempts_left"))
                "lan_challenge" -> PhoneMessage.LanChallenge(id, re = root.long("re"),
                    robotId = root.str("robot_id"),
                    known = root.bool("known"), nonceR = root.str("nonce_r"))
                "lan_ok" -> PhoneMessage.LanOk(id, re = root.long("re"), proof = root.str("proof"))
                "lan_pair_wait" -> PhoneMessage.LanPairWait(id, re = root.long("re"))
                "lan_pair_required" -> PhoneMessage.LanPairRequired(id,
                    re = root.long("re"), phonePub = root.str("phone_pub"),
                    ttlS = root.long("ttl_s"), attempts = root.long("attempts"))
                "lan_paired" -> PhoneMessage.LanPaired(id, re = root.long("re"), confirm = root.str("confirm"))
                "status" -> {
                    // board is optional, but once present all four of its fields are required. A
                    // failure there is reported with the status message's id.
                    val board = root.objOrNull("board")?.let { b ->
                        BoardInfo(
                            proto = b.long("proto"),
                            fw = b.str("fw"),
                            hw = b.str("hw"),
                            serial = b.str("serial"))
                    }
                    // Only link and dropped are required at the top level. Every other field is
                    // optional and gets either null or a fixed default.
                    PhoneMessage.Status(
                        id = id,
                        link = root.str("link"),
                        run = root.strOrNull("run"),
                        board = board,
                        batMv = root.longOrNull("bat_mv"),
                        dropped = root.long("dropped"),
                        fault = root.boolOrNull("fault") ?: false,
                        runSince = root.strOrNull("run_since"),
                        motors = root.boolListOrNull("motors"),
                        odo = root.intListOrNull("odo"),
                        wheels = root.intListOrNull("wheels"),
                        odoEpoch = root.intListOrNull("odo_epoch") ?: listOf(0, 0, 0, 0),
                        driveFactor = root.doubleOrNull("drive_factor") ?: 1.0)
                }
                "out" -> PhoneMessage.Out(id, runId = root.str("run_id"), s = root.str("s"))
                "err" -> PhoneMessage.Err(id, runId = root.str("run_id"), s = root.str("s"))
                "run_started" -> PhoneMessage.RunStarted(id, runId = root.str("run_id"))
                "said" -> PhoneMessage.Said(id, runId = root.str("run_id"),
                    text = root.str("text"), status = root.str("status"),
                    // An absent flag is "not filtered".
                    filtered = root.boolOrNull("filtered") ?: false)
                "run_finished" -> {
                    // ok is read first because the reason fallback below depends on it.
                    val okVal = root.bool("ok")
                    // exc is optional. When present, only type is required; daldenex defaults to
                    // false.
                    val exc = root.objOrNull("exc")?.let { ex ->
                        PhoneMessage.ExcInfo(
                            type = ex.str("type"),
                            msg = ex.strOrNull("msg"),
                            line = ex.longOrNull("line"),
                            daldenex = ex.boolOrNull("daldenex") ?: false)
                    }
                    // run_id and ok are required, error may be null, and dropped_out defaults to
                    // 0.
                    PhoneMessage.RunFinished(
                        id = id,
                        runId = root.str("run_id"),
                        ok = okVal,
                        error = root.strOrNull("error"),
                        // Absent / unknown reason → "ok"/"error" based on `ok`.
                        reason = normalizeRunFinishedReason(root.strOrNull("reason"), okVal),
                        exc = exc,
                        // Defaults to 0 when absent.
                        droppedOut = root.longOrNull("dropped_out") ?: 0L)
                }
                "tel" -> {
                    // d and s are required integer lists, and their sizes are checked before any
                    // other tel field is read.
                    val dList = root.intList("d")
                    val sList = root.intList("s")
                    // For example, d with three elements gives E_ARGS "tel.d must have exactly 4
                    // elements, got 3". d is checked before s.
                    if (dList.size != 4) throw BtChannelException(
                        "E_ARGS", "tel.d must have exactly 4 elements, got ${dList.size}", id)
                    if (sList.size != 4) throw BtChannelException(
                        "E_ARGS", "tel.s must have exactly 4 elements, got ${sList.size}", id)
                    // Every remaining tel field is a required long.
                    PhoneMessage.Tel(
                        id = id,
                        tMs = root.long("t_ms"),
                        seq = root.long("seq"),
                        d = dList,
                        s = sList,
                        f = root.long("f"),
                        g = root.long("g"),
                        bat = root.long("bat"),
                        drop = root.long("drop"))
                }
                "ev" -> PhoneMessage.Ev(
                    id,
                    code = root.long("code"),
                    motor = root.long("motor"),
                    detail = root.long("detail"))
                "raw" -> PhoneMessage.Raw(id, data = root.str("data"))
                "sheet" -> PhoneMessage.Sheet(id, re = root.long("re"),
                    cells = root.strListOrNull("cells") ?: emptyList())
                "obj_library" -> PhoneMessage.ObjLibrary(id, re = root.long("re"),
                    objects = root.objListOrNull("objects")?.map { o ->
                        PhoneMessage.ObjectRow(label = o.str("label"), samples = o.long("samples"),
                            widthCm = o.doubleOrNull("w_cm") ?: 0.0,
                            heightCm = o.doubleOrNull("h_cm") ?: 0.0)
                    } ?: emptyList(),
                    codes = root.strListOrNull("codes") ?: emptyList(),
                    threshold = root.doubleOrNull("threshold") ?: 0.0,
                    calibrated = root.boolOrNull("calibrated") ?: false)
                "obj_ack" -> PhoneMessage.ObjAck(id, re = root.long("re"),
                    label = root.str("label"), samples = root.long("samples"))
                "obj_seen" -> PhoneMessage.ObjSeen(id, re = root.long("re"),
                    camera = root.bool("camera"),
                    ageMs = root.longOrNull("age_ms") ?: -1L,
                    threshold = root.doubleOrNull("threshold") ?: 0.0,
                    things = root.objListOrNull("things")?.map { t ->
                        PhoneMessage.SeenThing(best = t.strOrNull("best") ?: "",
                            score = t.doubleOrNull("score") ?: 0.0,
                            hit = t.boolOrNull("hit") ?: false,
                            second = t.strOrNull("second") ?: "",
                            secondScore = t.doubleOrNull("second_score") ?: 0.0,
                            x = t.doubleOrNull("x") ?: 0.0, y = t.doubleOrNull("y") ?: 0.0,
                            w = t.doubleOrNull("w") ?: 0.0, h = t.doubleOrNull("h") ?: 0.0)
                    } ?: emptyList(),
                    codes = root.strListOrNull("codes") ?: emptyList(),
                    // Optional.
                    jpeg = root.strOrNull("jpeg"))
                "trace" -> PhoneMessage.Trace(id, re = root.long("re"),
                    motion = (root.objListOrNull("motion") ?: emptyList()).map { o ->
                        PhoneMessage.MotionRow(
                            tMs = o.long("t_ms"), src = o.str("src"), event = o.str("event"),
                            dir = o.str("dir"), speed = o.long("speed"), left = o.long("left"),
                            right = o.long("right"), raw = o.str("raw"), owner = o.str("owner"),
                            ttlMs = o.long("ttl_ms"), ok = o.bool("ok"),
                            reason = o.str("reason"), mode = o.str("mode"))
                    },
                    motionSeq = root.long("motion_seq"),
                    motionDropped = root.long("motion_dropped"),
                    motors = (root.objListOrNull("motors") ?: emptyList()).map { o ->
                        PhoneMessage.MotorRow(tMs = o.long("t_ms"), raw = o.str("raw"),
                            src = o.str("src"))
                    },
                    motorSeq = root.long("motors_seq"),
                    motorDropped = root.long("motors_dropped"),
                    vision = (root.objListOrNull("vision") ?: emptyList()).map { o ->
                        PhoneMessage.VisionRow(tMs = o.long("t_ms"), asked = o.str("asked"),
                            best = o.str("best"), score = o.double("score"),
                            threshold = o.double("threshold"), hit = o.bool("hit"))
                    },
                    // Optional; default 0.
                    visionSeq = root.longOrNull("vision_seq") ?: 0L,
                    visionDropped = root.longOrNull("vision_dropped") ?: 0L)
                "stop_ack" -> PhoneMessage.StopAck(id, runId = root.str("run_id"),
                    brakeConfirmed = root.bool("brake_confirmed"),
                    brakeMs = root.longOrNull("brake_ms"))
                "prog_ack" -> PhoneMessage.ProgAck(id, re = root.long("re"),
                    programId = root.str("program_id"), title = root.strOrNull("title"))
                "prog_library" -> PhoneMessage.ProgLibraryMsg(id, re = root.longOrNull("re"),
                    programs = (root.objListOrNull("programs") ?: emptyList()).map { o ->
                        PhoneMessage.ProgramSummary(programId = o.str("program_id"),
                            title = o.str("title"), author = o.strOrNull("author"),
                            mode = o.str("mode"), updatedAt = o.str("updated_at"), size = o.long("size"),
                            apiVersion = o.longOrNull("api_version")?.toInt() ?: 1,
                            lessonTitle = o.strOrNull("lesson_title"))
                    })
                "prog_item" -> {
                    // An absent program becomes a JsonMissingFieldException, which withFieldErrors
                    // turns into E_ARGS with this message's id.
                    val program = root.objOrNull("program")
                        ?: throw JsonMissingFieldException("missing required field \"program\"")
                    // re is read after program, so a message missing both reports the program
                    // error.
                    PhoneMessage.ProgItem(id, re = root.long("re"), program = program)
                }
                "bye" -> PhoneMessage.Bye(id, reason = root.str("reason"))
                "clip_list_ack" -> PhoneMessage.ClipListAck(id, re = root.long("re"),
                    clips = (root.objListOrNull("clips") ?: emptyList()).map { o ->
                        PhoneMessage.ClipEntry(name = o.str("name"), sha256 = o.str("sha256"),
                            bytes = o.long("bytes"), source = o.str("source"))
                    })
                "clip_ack" -> PhoneMessage.ClipAck(id, re = root.long("re"),
                    name = root.str("name"), sha256 = root.str("sha256"))
                "logs_chunk" -> PhoneMessage.LogsChunk(id,
                    re = root.long("re"), reqId = root.str("req_id"),
                    seq = root.long("seq").toInt(), last = root.bool("last"),
                    payloadB64 = root.str("data"),
                    bytes = root.longOrNull("bytes"),
                    sha256 = root.strOrNull("sha256"))
                else -> PhoneMessage.Unknown(id, t = type)
            }
        }
    }
}
