package tech.daldenex.bridge.core.updates

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Base64

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Проверка ed25519-подписи манифеста и хеша скачанного файла — формат v2.
 *
 * Поток обновления:
 * 1. [verifyManifest] — подпись совпала → поля манифеста подлинные;
 * 2. файл скачан → [verifyFile] — размер и SHA-256 совпали с полями,
 *    уже прошедшими проверку подписью → байты файла подлинные.
 *
 * Подписывается строка `daldenex-update-v2\n<kind>\n<platform>\n<arch>\n
 * <channel>\n<version>\n<sizeBytes>\n<sha256>\n` (с переводом строки на конце),
 * алгоритм — Ed25519 (BouncyCastle [Ed25519Signer]).
 */
object UpdateSignature {
    /** Байты, подпись над которыми считается по контракту `update-v2`. */
    fun signedMessage(m: UpdateManifest): ByteArray =
        (
            "daldenex-update-v2\n${m.kind.wire}\n${m.platform.wire}\n${m.arch.wire}\n" +
                "${m.channel.wire}\n${m.version}\n${m.sizeBytes}\n${m.sha256}\n"
        ).toByteArray(Charsets.UTF_8)

    /**
     * Публичный ключ проверки подписи из PEM-блока: строки `-----…` отбрасываются,
     * остальное склеивается и декодируется из base64.
     */
    fun loadPublicKey(pem: String): Ed25519PublicKeyParameters {
        val der = try {
            Base64.getDecoder().decode(
                pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("") { it.trim() },
            )
        } catch (_: IllegalArgumentException) {
            throw UpdateRejected("ключ проверки подписи не читается как base64")
        }
        // Сырые 32 байта ключа берутся из хвоста DER.
        if (der.size < Ed25519PublicKeyParameters.KEY_SIZE) throw UpdateRejected("ключ проверки подписи короче 32 байт")
        return Ed25519PublicKeyParameters(der, der.size - Ed25519PublicKeyParameters.KEY_SIZE)
    }

    /**
     * Шаг 1: подпись манифеста. Не требует скачанного файла, поэтому может
     * выполняться сразу после получения манифеста.
     */
    fun verifyManifest(m: UpdateManifest, publicKey: Ed25519PublicKeyParameters) {
        val msg = signedMessage(m)
        val sig = try {
            Base64.getDecoder().decode(m.signature)
        } catch (_: IllegalArgumentException) {
            throw UpdateRejected("подпись обновления не сходится")
        }
        Ed25519Signer().apply {
            init(false, publicKey)
            update(msg, 0, msg.size)
            val ok: Boolean = try {
                verifySignature(sig)
            } catch (_: RuntimeException) {
                false
            }
            if (!ok) throw UpdateRejected("подпись обновления не сходится")
        }
    }

    /**
     * Шаг 2: скачанный файл совпадает с полями манифеста (размер +
     * SHA-256). Ожидает манифест, уже проверенный [verifyManifest].
     */
    fun verifyFile(file: File, m: UpdateManifest) {
        if (file.length() != m.sizeBytes) throw UpdateRejected("размер скачанного файла не совпал с манифестом")
        if (sha256(file) != m.sha256) throw UpdateRejected("хеш скачанного файла не совпал с манифестом")
    }

    /** Проверяет скачанный файл целиком: шаг 1 ([verifyManifest]) + шаг 2 ([verifyFile]). */
    fun verifyDownload(file: File, m: UpdateManifest, publicKey: Ed25519PublicKeyParameters) {
        verifyManifest(m, publicKey)
        verifyFile(file, m)
    }

    /** SHA-256 файла в нижнем регистре hex. */
    fun sha256(file: File): String = file.inputStream().use { sha256(it) }

    /** SHA-256 потока в нижнем регистре hex (читает до EOF, не закрывает поток). */
    fun sha256(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** SHA-256 байтов в нижнем регистре hex. */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
