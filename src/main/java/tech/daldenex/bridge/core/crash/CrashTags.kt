package tech.daldenex.bridge.core.crash

/**
 * Die Marken, die jeder Bericht traegt. Sie werden erst beim Senden gelesen; eine Marke, die null
 * liefert, faellt weg.
 */
class CrashTags(
    val deviceId: () -> String?,
    androidVersion: () -> String?,
) {
    val osVersion: () -> String? = androidVersion
}
