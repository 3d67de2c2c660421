package tech.daldenex.bridge.core.analytics

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import tech.daldenex.bridge.core.BridgeLog

/**
 * ID de instalación: se genera una vez y se guarda en [file], así que se
 * conserva entre reinicios de la app. Toda lectura o escritura va bajo el
 * mismo `synchronized` (también `peek()`): sin eso, dos hilos del proceso
 * podían generar IDs distintos y pisarse. Lo último leído o generado se
 * recuerda en memoria: si leer o escribir el archivo falla, cada llamada
 * devuelve ese MISMO ID durante el resto del proceso.
 */
internal class DeviceIdStore(
    private val file: File,
    private val log: BridgeLog,
) {
    // Lo último leído o generado en este proceso; null hasta la primera lectura.
    private var cached: String? = null

    // @Synchronized: ningún hilo sale con el ID a medio construir ni aparece
    // con uno arrancado a la mitad.
    @Synchronized
    fun get(): String {
        cached?.let { return it }
        val stored =
            try {
                // A blank or whitespace-only file counts as empty, so a new id is generated and
                // written over it.
                if (file.isFile) file.readText().trim() else ""
            } catch (e: IOException) {
                log.warn("DeviceIdStore: read failed, id not saved: ${e.message}")
                return fresh().also { cached = it } // no insistas en escribir
            }
        // The id is cached even if save() fails, so get() keeps returning it for the rest of the
        // process.
        return stored.ifEmpty { fresh().also { save(it) } }.also { cached = it }
    }

    /** ID si ya existe (memoria o disco); nunca crea ninguno. */
    @Synchronized
    fun peek(): String? {
        cached?.let { return it }
        return try {
            // What peek() reads is not cached, so a later get() reads the file again.
            if (file.isFile) file.readText().trim().ifEmpty { null } else null
        } catch (e: IOException) {
            log.warn("DeviceIdStore: peek failed: ${e.message}")
            null
        }
    }

    /**
     * The UUID text is 8-4-4-4-12 hex groups, so the first 18 characters are "xxxxxxxx-xxxx-xxxx"
     * and the id is 8 + 18 = 26 characters.
     */
    private fun fresh(): String = ID_PREFIX + UUID.randomUUID().toString().take(ID_UUID_CHARS)

    // Escritura atómica: se escribe a un temporal y se mueve encima, así nunca
    // queda un archivo a medio escribir.
    private fun save(id: String) {
        // The temp file sits next to the target so the move stays on one filesystem. ATOMIC_MOVE
        // needs that, or it throws.
        val tmp = File(file.parentFile, file.name + ".tmp")
        try {
            file.parentFile?.mkdirs()
            tmp.writeText(id)
            Files.move(
                tmp.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (e: IOException) {
            tmp.delete() // sin restos; el ID sigue recordado en memoria.
            log.warn("DeviceIdStore: write failed: ${e.message}")
        }
    }

    companion object {
        const val FILE_NAME = "device-id.txt"

        const val ID_PREFIX = "android-"

        // Primeros 18 caracteres del UUID en texto.
        const val ID_UUID_CHARS = 18
    }
}
