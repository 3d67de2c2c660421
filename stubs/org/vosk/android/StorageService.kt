// Stand-in for the Vosk speech recognizer (a device). See README, "Stand-ins".
package org.vosk.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import org.vosk.Model

/** Prepares the model: the stand-in's model needs no files, only its folder. */
object StorageService {
    fun interface Callback<R> {
        fun onComplete(result: R)
    }

    fun unpack(context: Context, sourcePath: String, targetPath: String, completeCallback: Callback<Model>, errorCallback: Callback<IOException>) {
        val main = Handler(Looper.getMainLooper())
        Thread({
            val dir = File(context.filesDir, targetPath)
            if (dir.isDirectory || dir.mkdirs()) {
                val model = Model(dir.path)
                main.post { completeCallback.onComplete(model) }
            } else {
                main.post { errorCallback.onComplete(IOException("cannot create ${dir.path}")) }
            }
        }, "vosk-unpack").apply { isDaemon = true }.start()
    }
}
