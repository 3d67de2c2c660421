package tech.daldenex.bridge.core.crash

import java.io.File

/**
 * Die Ablageorte der Absturzbehandlung, alle unter `filesDir`.
 */
class CrashPaths(filesDir: File) {

    /** Der Cache fuer Sentry-Berichte. */
    val cacheDir = File(filesDir, "sentry-cache")

    /** Die Datei der Drossel. */
    val throttleFile = File(filesDir, "crash-throttle.txt")

    /** Die Datei des Notschalters. */
    val killSwitchFile = File(filesDir, "crash-killswitch.txt")

}
