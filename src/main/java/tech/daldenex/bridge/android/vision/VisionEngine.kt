package tech.daldenex.bridge.android.vision

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.sqrt
import org.opencv.android.OpenCVLoader
import tech.daldenex.bridge.android.vision.cards.CardReader
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.sense.CameraHealth
import tech.daldenex.bridge.core.sense.CameraStartGate
import tech.daldenex.bridge.core.sense.CaptureIndicator
import tech.daldenex.bridge.core.sense.ObjectProbe
import tech.daldenex.bridge.core.sense.RecordingGeneration

/**
 * The phone's eyes: the camera (camera2, JPEG frames through an [ImageReader]), the card sheets
 * ([CardReader]), the taught objects ([ObjectStore]) and the recordings (the camera's JPEG
 * frames, one after another, in a `.mjpeg` file).
 *
 * An object is found by comparing small colour thumbnails of the frame's windows with the
 * thumbnails taught for it; its distance comes from its taught height and the calibrated focal
 * length.
 */
class VisionEngine(
    private val context: Context,
    private val log: BridgeLog,
    private val indicator: CaptureIndicator,
) {
    /** Card codes read from a sheet the camera sees, with the time they were read. */
    @Volatile var onCodes: ((List<String>, Long) -> Unit)? = null

    @Volatile var useFrontCamera: Boolean = false

    val objects = ObjectStore(context)

    private val thread = HandlerThread("vision").apply { start() }
    private val handler = Handler(thread.looper)
    private val gate = CameraStartGate()
    private val health = CameraHealth()
    private val recordings = RecordingGeneration()
    private val prefs = context.getSharedPreferences("vision", Context.MODE_PRIVATE)

    @Volatile private var camera: CameraDevice? = null
    @Volatile private var session: CameraCaptureSession? = null
    @Volatile private var reader: ImageReader? = null
    @Volatile private var opening = false
    @Volatile private var closed = false

    @Volatile private var lastFrame: Bitmap? = null
    @Volatile private var lastJpeg: ByteArray? = null
    @Volatile private var lastFrameMs = 0L
    private val frameArrived = Any()

    private val cards by lazy {
        OpenCVLoader.initLocal()
        CardReader(context)
    }
    private val sheetWaiters = CopyOnWriteArrayList<(List<String>) -> Unit>()
    private val codesSeenAt = ConcurrentHashMap<String, Long>()

    @Volatile private var recording: FileOutputStream? = null
    @Volatile private var recordingGen = 0L

    /** One decision of [see]: what was asked, the best match, its score and the verdict. */
    data class Look(val tMs: Long, val asked: String, val best: String, val score: Double, val hit: Boolean)

    private val looks = ArrayDeque<Look>()
    @Volatile var lookSeq = 0L
        private set

    val threshold: Double get() = THRESHOLD

    /** Pixels per unit of height at one unit of distance, once calibrated. */
    private var focalPx: Float
        get() = prefs.getFloat("focal_px", 0f)
        set(value) { prefs.edit().putFloat("focal_px", value).apply() }

    val calibrated: Boolean get() = focalPx > 0f

    fun isOpen(): Boolean = camera != null

    fun frameAgeMs(): Long = ObjectProbe.ageMs(lastFrameMs, now())

    // ---- camera

    /** Opens the camera when it is not open yet. */
    @Synchronized
    fun ensureStarted() {
        if (closed || camera != null || opening) return
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            log.warn("VisionEngine: нет разрешения на камеру")
            return
        }
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val facing = if (useFrontCamera) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        val ids = manager.cameraIdList
        val id = ids.firstOrNull { manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing }
            ?: ids.firstOrNull()
            ?: return log.warn("VisionEngine: у телефона нет камеры")
        val token = gate.begin()
        opening = true
        health.onBind(now())
        val frames = ImageReader.newInstance(FRAME_W, FRAME_H, ImageFormat.JPEG, 2)
        frames.setOnImageAvailableListener({ onImage(it) }, handler)
        reader = frames
        indicator.report(CaptureIndicator.Source.CAMERA, true)
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                opening = false
                if (!gate.isCurrent(token)) return device.close()
                camera = device
                health.onState(isOpen = true, hasError = false)
                startSession(device, frames)
            }

            override fun onDisconnected(device: CameraDevice) {
                device.close()
                health.onState(isOpen = false, hasError = false)
                if (camera === device) camera = null
            }

            override fun onError(device: CameraDevice, error: Int) {
                opening = false
                device.close()
                if (health.onState(isOpen = false, hasError = true)) log.warn("VisionEngine: камера сломалась ($error)")
                if (camera === device) camera = null
            }
        }, handler)
    }

    @Suppress("DEPRECATION")
    private fun startSession(device: CameraDevice, frames: ImageReader) {
        device.createCaptureSession(listOf(frames.surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                session = s
                val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(frames.surface) }.build()
                s.setRepeatingRequest(request, null, handler)
                log.info("VisionEngine: камера включена")
            }

            override fun onConfigureFailed(s: CameraCaptureSession) {
                log.warn("VisionEngine: камера не настроилась")
            }
        }, handler)
    }

    /** Closes the camera; a recording in progress ends with it. */
    @Synchronized
    fun stop() {
        gate.cancelAll()
        recordStop()
        session?.close()
        camera?.close()
        reader?.close()
        session = null
        camera = null
        reader = null
        opening = false
        health.onUnbind()
        indicator.report(CaptureIndicator.Source.CAMERA, false)
    }

    fun shutdown() {
        closed = true
        onCodes = null
        stop()
        thread.quitSafely()
    }

    private fun onImage(frames: ImageReader) {
        val image = frames.acquireLatestImage() ?: return
        val jpeg = try {
            val buffer = image.planes[0].buffer
            ByteArray(buffer.remaining()).also { buffer.get(it) }
        } finally {
            image.close()
        }
        onFrame(jpeg)
    }

    private fun onFrame(jpeg: ByteArray) {
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return
        recording?.let { out -> runCatching { out.write(jpeg) } }
        synchronized(frameArrived) {
            lastFrame = bitmap
            lastJpeg = jpeg
            lastFrameMs = now()
            (frameArrived as Object).notifyAll()
        }
        if (onCodes == null && sheetWaiters.isEmpty()) return
        val codes = runCatching { cards.read(bitmap) }.onFailure { log.warn("VisionEngine: карты не прочитаны: ${it.message}") }.getOrNull()
        val at = now()
        if (codes != null) {
            codes.forEach { codesSeenAt[it] = at }
            sheetWaiters.forEach { it(codes) }
        }
        // The demo's debouncer counts a card's presence frame by frame: each frame hands it the fresh codes.
        onCodes?.invoke(ObjectProbe.freshCodes(codesSeenAt, at), at)
    }

    /** A frame taken after this call, waiting up to [waitMs] for it; null when the camera gives none (stale). */
    private fun freshFrame(waitMs: Long = FRESH_WAIT_MS): Bitmap? {
        ensureStarted()
        val asked = now()
        val deadline = System.nanoTime() + waitMs * 1_000_000
        synchronized(frameArrived) {
            while (lastFrameMs < asked) {
                val left = (deadline - System.nanoTime()) / 1_000_000
                if (left <= 0) break
                (frameArrived as Object).wait(left)
            }
            return lastFrame.takeIf { lastFrameMs >= asked }
        }
    }

    // ---- cards

    /** Waits up to [timeoutMs] for the camera to read a whole card sheet; null when it did not. */
    fun readSheet(timeoutMs: Long): List<String>? {
        val done = CountDownLatch(1)
        var result: List<String>? = null
        val waiter: (List<String>) -> Unit = { codes -> result = codes; done.countDown() }
        sheetWaiters += waiter
        try {
            ensureStarted()
            done.await(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            sheetWaiters -= waiter
        }
        return result
    }

    /** Card codes read within the last moments. */
    fun freshCodes(): List<String> = ObjectProbe.freshCodes(codesSeenAt, now())

    // ---- objects

    /** Where and how well one taught object matches a frame. */
    data class Match(val label: String, val score: Double, val box: ObjectProbe.Frac)

    private fun thumbnail(frame: Bitmap, box: ObjectProbe.Frac): FloatArray {
        val x = (box.x * frame.width).toInt().coerceIn(0, frame.width - 1)
        val y = (box.y * frame.height).toInt().coerceIn(0, frame.height - 1)
        val w = (box.w * frame.width).toInt().coerceIn(1, frame.width - x)
        val h = (box.h * frame.height).toInt().coerceIn(1, frame.height - y)
        val small = Bitmap.createScaledBitmap(Bitmap.createBitmap(frame, x, y, w, h), THUMB, THUMB, true)
        val v = FloatArray(THUMB * THUMB * 3)
        for (i in 0 until THUMB * THUMB) {
            val c = small.getPixel(i % THUMB, i / THUMB)
            v[i * 3] = ((c shr 16) and 0xFF).toFloat()
            v[i * 3 + 1] = ((c shr 8) and 0xFF).toFloat()
            v[i * 3 + 2] = (c and 0xFF).toFloat()
        }
        val mean = v.average().toFloat()
        for (i in v.indices) v[i] -= mean
        val norm = sqrt(v.sumOf { (it * it).toDouble() }).toFloat().takeIf { it > 0f } ?: 1f
        for (i in v.indices) v[i] /= norm
        return v
    }

    private fun similarity(a: FloatArray, b: FloatArray): Double =
        if (a.size != b.size) 0.0 else a.indices.sumOf { (a[it] * b[it]).toDouble() }

    /** Every taught object's best window in [frame]. */
    private fun matches(frame: Bitmap): List<Match> {
        val taught = objects.all()
        if (taught.isEmpty()) return emptyList()
        val windows = WINDOWS.flatMap { side ->
            // Half-window steps, the last one flush with the right and bottom edges.
            val steps = ceil((1.0 - side) / (side / 2) - 1e-9).toInt()
            val at = { i: Int -> minOf(i * side / 2, 1.0 - side) }
            (0..steps).flatMap { i -> (0..steps).map { j -> ObjectProbe.Frac(at(i), at(j), side, side) } }
        }
        val thumbs = windows.map { it to thumbnail(frame, it) }
        return taught.map { e ->
            val (box, score) = thumbs.map { (box, t) -> box to (e.vectors.maxOfOrNull { similarity(it, t) } ?: 0.0) }.maxBy { it.second }
            Match(e.label, score, box)
        }.sortedByDescending { it.score }
    }

    private fun lookFor(label: String): Match? {
        val frame = freshFrame() ?: return null.also { record(label, "", 0.0, false) }
        val all = matches(frame)
        val best = all.firstOrNull()
        val mine = all.firstOrNull { it.label == label }
        val hit = mine != null && mine.score >= THRESHOLD && mine === best
        record(label, best?.label.orEmpty(), best?.score ?: 0.0, hit)
        return mine?.takeIf { hit }
    }

    private fun record(asked: String, best: String, score: Double, hit: Boolean) = synchronized(looks) {
        looks.addLast(Look(now(), asked, best, score, hit))
        lookSeq++
        while (looks.size > LOOKS_KEPT) looks.removeFirst()
    }

    /** The latest [see] decisions, at most [limit] of them. */
    fun looks(limit: Int?): List<Look> = synchronized(looks) { looks.toList().takeLast(limit ?: LOOKS_KEPT) }

    val droppedLooks: Long get() = synchronized(looks) { lookSeq - looks.size }

    fun see(label: String): Boolean = lookFor(label) != null

    /** "left", "center" or "right"; "" when the object is not in sight. */
    fun seeWhere(label: String): String {
        val m = lookFor(label) ?: return ""
        val cx = m.box.x + m.box.w / 2
        return when {
            cx < 1.0 / 3 -> "left"
            cx > 2.0 / 3 -> "right"
            else -> "center"
        }
    }

    /** Distance in cm; -1 when the object is not in sight, or its height or the camera is not known. */
    fun seeDistance(label: String): Int {
        val m = lookFor(label) ?: return -1
        val height = objects.heightCm(label)
        val focal = focalPx
        if (height <= 0f || focal <= 0f) return -1
        return (focal * height / (m.box.h * FRAME_H)).toInt()
    }

    /** Teaches [label] from a JPEG; returns its sample count, or null when the picture is unreadable. */
    fun enroll(label: String, widthCm: Double, heightCm: Double, jpeg: ByteArray): Int? {
        val picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return null
        return objects.add(label, thumbnail(picture, WHOLE), widthCm.toFloat(), heightCm.toFloat())
    }

    /** Teaches [label] from a box of the newest frame; null without a frame. */
    fun enrollSeen(label: String, widthCm: Double, heightCm: Double, box: ObjectProbe.Frac): Int? {
        val frame = freshFrame() ?: return null
        return objects.add(label, thumbnail(frame, box), widthCm.toFloat(), heightCm.toFloat())
    }

    /** Calibrates the distance from [label] seen now at [cm]; false when it is not in sight or has no height. */
    fun calibrate(label: String, cm: Double): Boolean {
        val m = lookFor(label) ?: return false
        val height = objects.heightCm(label).takeIf { it > 0f } ?: return false
        focalPx = (m.box.h * FRAME_H * cm / height).toFloat()
        return true
    }

    /** What the camera sees now: every taught object's best window, and the newest frame as a small JPEG when asked. */
    fun probe(preview: Boolean): Pair<List<Pair<Match, Match?>>, ByteArray?> {
        val frame = freshFrame() ?: return emptyList<Pair<Match, Match?>>() to null
        val all = matches(frame)
        val things = all.map { m -> m to all.firstOrNull { it !== m } }
        val jpeg = if (!preview) null else ObjectProbe.previewSize(frame.width, frame.height).let { (w, h) ->
            ByteArrayOutputStream().also { Bitmap.createScaledBitmap(frame, w, h, true).compress(Bitmap.CompressFormat.JPEG, 70, it) }.toByteArray()
        }
        return things to jpeg
    }

    // ---- recording

    /** Starts recording the camera's frames; returns the file's name. */
    @Synchronized
    fun recordStart(): String {
        ensureStarted()
        recordStop()
        val dir = File(context.filesDir, "recordings").apply { mkdirs() }
        val file = File(dir, "rec-${System.currentTimeMillis()}.mjpeg")
        recording = FileOutputStream(file)
        recordingGen = recordings.next()
        indicator.report(CaptureIndicator.Source.VIDEO_RECORDING, true)
        log.info("VisionEngine: запись в ${file.name}")
        return file.name
    }

    @Synchronized
    fun recordStop() {
        val out = recording ?: return
        recording = null
        runCatching { out.close() }
        if (recordings.onFinalize(recordingGen) == RecordingGeneration.OnFinalize.REPORT_OFF_AND_CLEAR) {
            indicator.report(CaptureIndicator.Source.VIDEO_RECORDING, false)
        }
    }

    private fun now() = SystemClock.elapsedRealtime()

    private companion object {
        const val FRAME_W = 640
        const val FRAME_H = 480
        const val THUMB = 8
        const val THRESHOLD = 0.8
        const val FRESH_WAIT_MS = 2000L
        const val LOOKS_KEPT = 200
        val WINDOWS = listOf(1.0, 0.6, 0.4)
        val WHOLE = ObjectProbe.Frac(0.0, 0.0, 1.0, 1.0)
    }
}
