package tech.daldenex.bridge.android.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.voice.VoiceCommand

/**
 * Воспроизводит голосовые реплики — MP3-файлами через [MediaPlayer]. Файлы ищутся по
 * префиксу ([VoiceCommand.clipPrefix]) в двух источниках: загруженные клипы (приоритет) и
 * набор по умолчанию из `assets/voice-clips/`, скопированный во внутреннюю папку.
 */
class ClipPlayer(
    private val context: Context,
    private val log: BridgeLog,
    /** коллбэк «сейчас/уже не в эфире». */
    private val onTalking: (Boolean) -> Unit,
) {

    companion object {
        private const val BUNDLED_DIR = "voice-clips-bundled"
        private const val DIR = "voice-clips"
        /** Предел ожидания одной реплики, секунды. */
        const val MAX_CLIP_S = 120L
        // Отдельная папка для клипов учеников.
        private const val STUDENT_DIR = "student-clips"

        /** Папка загруженных клипов. */
        fun uploadedDir(context: Context): File =
            File(context.filesDir, DIR).apply { mkdirs() }

        /**
         * Only findByName searches this folder; clipsFor and describe do not.
         */
        fun studentDir(context: Context): File =
            File(context.filesDir, STUDENT_DIR).apply { mkdirs() }

        /**
         * Ищет `<name>.mp3` по очереди в папке учеников, загруженных и зашитых клипов.
         * Имя допускается только из `[a-z0-9_]`, длиной от 1 до 40 символов.
         */
        fun findByName(context: Context, name: String): File? {
            // The name allows no '/' or '.', so the lookup cannot reach outside the three folders.
            if (!Regex("^[a-z0-9_]{1,40}$").matches(name)) return null
            listOf(studentDir(context), uploadedDir(context), bundledDir(context))
                .map { File(it, "$name.mp3") }
                .firstOrNull { it.isFile }?.let { return it }
            return null
        }

        /**
         * Все mp3 из папок загруженных («demo») и зашитых («bundled») клипов с меткой
         * источника, внутри каждой папки — по имени.
         */
        fun otherClipEntries(context: Context): List<Pair<File, String>> =
            listOf(uploadedDir(context) to "demo", bundledDir(context) to "bundled")
                .flatMap { (dir, label) ->
                    (dir.listFiles { file -> file.isFile && file.name.endsWith(".mp3") }
                        ?: emptyArray())
                        .sortedBy { it.name }
                        .map { it to label }
                }

        /**
         * MP3-набор из assets, скопированный во внутреннюю папку — [MediaPlayer] играет
         * файлы с диска. Копируется лениво при первом обращении, один раз за процесс.
         */
        @Volatile private var bundledReady = false

        private fun bundledDir(context: Context): File {
            val target = File(context.filesDir, BUNDLED_DIR).apply { mkdirs() }
            // Double-checked with the volatile flag, so only the first caller pays for the copy;
            // mkdirs still runs on every call.
            if (bundledReady) return target
            synchronized(this) {
                if (!bundledReady) {
                    try {
                        context.assets.list("voice-clips")?.forEach { name ->
                            context.assets.open("voice-clips/$name").use { src ->
                                FileOutputStream(File(target, name)).use { dst ->
                                    src.copyTo(dst)
                                }
                            }
                        }
                    } catch (_: Throwable) {
                        // Ассеты не скопированы — отдаём то, что уже лежит в папке.
                    }
                    // Set even when copying failed, so the copy is not retried within this
                    // process.
                    bundledReady = true
                }
            }
            return target
        }

        /** Файлы папки, чей префикс по [VoiceCommand.forClipFile] равен [prefix], по имени. */
        private fun matching(dir: File, prefix: String): List<File> =
            dir.listFiles { f ->
                f.isFile && VoiceCommand.forClipFile(f.name)?.clipPrefix == prefix
            }?.sortedBy { it.name } ?: emptyList()

        /** Загруженные клипы по префиксу, а если их нет — зашитые по умолчанию. */
        fun clipsFor(context: Context, prefix: String): List<File> {
            val uploaded = matching(uploadedDir(context), prefix)
            // Any uploaded clip for a prefix hides all bundled clips for that prefix; the two sets
            // are never merged.
            return if (uploaded.isNotEmpty()) uploaded else matching(bundledDir(context), prefix)
        }

        /**
         * Число клипов по префиксу и источник: false — загруженные, true — зашитый набор
         * (загруженных нет).
         */
        fun describe(context: Context, prefix: String): Pair<Int, Boolean> {
            val uploaded = matching(uploadedDir(context), prefix)
            return if (uploaded.isNotEmpty()) uploaded.size to false
            else matching(bundledDir(context), prefix).size to true
        }
    }

    /** Папка загруженных клипов. */
    val dir: File get() = uploadedDir(context)

    fun clipsFor(prefix: String): List<File> = Companion.clipsFor(context, prefix)

    /**
     * Сохраняет файл по [uri] в папку загруженных клипов под нормализованным именем
     * (нижний регистр, всё кроме `[a-z0-9_.-]` заменено на `_`). Возвращает файл или null
     * при ошибке; причину пишет в журнал.
     */
    fun import(uri: Uri, name: String): File? = try {
        // For example, "My Clip!.MP3" becomes "my_clip_.mp3"; a file with the same name is
        // overwritten.
        val target = File(dir, name.lowercase()
            .replace(Regex("[^a-z0-9_.-]"), "_"))
        // A null stream throws here and ends up in the catch, which logs it and returns null.
        context.contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        }
        target
    } catch (t: Throwable) {
        log.warn("ClipPlayer: не удалось сохранить $name: ${t.message}")
        null
    }

    @Volatile private var current: MediaPlayer? = null
    @Volatile private var done: CountDownLatch? = null
    @Volatile private var stopRequested = false
    @Volatile private var talking = false

    /**
     * Проигрывает [file] с громкостью [volumePct] (0–100) и ждёт окончания, но не дольше
     * [MAX_CLIP_S] секунд. Возвращает false, только если воспроизведение не удалось
     * подготовить или запустить; иначе true (в том числе после [stop]).
     */
    fun play(file: File, volumePct: Int): Boolean {
        // After stop() and until rearm(), clips are skipped but reported as played.
        if (stopRequested) return true
        val latch = CountDownLatch(1)
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            mp.setDataSource(file.absolutePath)
            // Out-of-range input is clamped, e.g. 75 gives 0.75, 150 gives 1.0 and -5 gives 0.0.
            val gain = volumePct.coerceIn(0, 100) / 100f
            mp.setVolume(gain, gain)
            mp.setOnCompletionListener { latch.countDown() }
            mp.setOnErrorListener { _, what, extra ->
                log.warn("ClipPlayer: ошибка воспроизведения ${file.name} ($what/$extra)")
                latch.countDown()
                true  // ошибка обработана — OnCompletion не придёт
            }
            mp.prepare()
            // current and done are published before the stopRequested check, so a concurrent
            // stop() either finds them to pause and release, or is seen by the check below.
            current = mp
            done = latch
            // A stop() that lands between prepare() and this check is caught here, so nothing
            // plays and onTalking is never raised.
            if (stopRequested) return true   // stop() до старта — не говорим, ждать нечего
            onTalking(true)
            talking = true
            mp.start()
            // The await result is ignored: reaching the MAX_CLIP_S timeout still counts as success
            // and returns true.
            latch.await(MAX_CLIP_S, TimeUnit.SECONDS)
        } catch (e: Exception) {
            log.warn("ClipPlayer: не удалось проиграть ${file.name}: ${e.message}")
            return false
        } finally {
            current = null
            done = null
            // stop() throws if the player never started (an early return or a failure before
            // start), so the error is swallowed and release() still runs.
            try { mp.stop() } catch (_: Throwable) {}
            mp.release()
            // onTalking(false) follows only an earlier onTalking(true), so listeners always see
            // matched pairs.
            if (talking) onTalking(false)
            talking = false
        }
        return true
    }

    /** Снова разрешает воспроизведение после [stop]. */
    fun rearm() { stopRequested = false }

    /**
     * Прерывает текущую реплику: ставит её на паузу и будит ожидание в [play]. До [rearm]
     * новые реплики не играют.
     */
    fun stop() {
        stopRequested = true
        try { current?.pause() } catch (_: Throwable) {}
        done?.countDown()
    }

}
