package tech.daldenex.bridge.android

import android.bluetooth.BluetoothManager
import android.content.Context
import java.io.File
import kotlin.text.Regex
import tech.daldenex.bridge.core.naming.RobotNameAdopt

/**
 * The human robot name, persisted in `filesDir/robot-name.txt`. On first
 * use it is adopted from the Bluetooth adapter name when possible,
 * otherwise a fresh `DALDENEX-XXXX` is minted.
 */
object RobotName {
    private const val FILE = "robot-name.txt"
    private const val MAX_LENGTH = 20
    /**
     * 1 to 20 ASCII letters, digits or hyphens, with no spaces.
     */
    private val VALID = Regex("^[A-Za-z0-9-]{1,$MAX_LENGTH}$")

    fun isValid(name: String): Boolean = name.matches(VALID)

    /** The stored name; if none is stored or it is empty/invalid, adopt one
     *  from the adapter name, otherwise mint a fresh `DALDENEX-XXXX`. The
     *  result is persisted immediately. */
    fun get(context: Context): String {
        val file = File(context.filesDir, FILE)
        // A stored name that is empty or no longer valid is ignored, and a new one replaces it.
        runCatching { file.takeIf { it.isFile }?.readText()?.trim() }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() && isValid(it) }
            ?.let { return it }
        val fresh = RobotNameAdopt.fromAdapter(adapterName(context))
            ?: ("DALDENEX-" +
                (1..4).map { ALPHABET.random() }.joinToString(""))
        // If this write fails, the next call picks a name again, and a minted name may differ.
        runCatching { file.writeText(fresh) }
        return fresh
    }

    // The local Bluetooth adapter's friendly name, or null if unavailable.
    private fun adapterName(context: Context): String? =
        runCatching {
            val manager =
                context.getSystemService(Context.BLUETOOTH_SERVICE)
                    as BluetoothManager
            manager.adapter?.name
        }.getOrNull()

    /** Stores a user-set name after trimming; returns false if it is invalid. */
    fun set(context: Context, name: String): Boolean {
        // For example, " Bot-1 " is stored as "Bot-1".
        val trimmed = name.trim()
        if (!isValid(trimmed)) return false
        runCatching { File(context.filesDir, FILE).writeText(trimmed) }
        return true
    }

    /**
     * 31 symbols with no I, L, O, 0 or 1. Four picks give 31^4 = 923,521 possible names.
     */
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
}
