// Stand-in for Chaquopy (Python for Android apps; not served for Maven): the members that the
// app calls, handed on to GraalPy, which is served. See README, "Stand-ins".
package com.chaquo.python

import org.graalvm.polyglot.Context
import org.graalvm.polyglot.HostAccess
import org.graalvm.polyglot.PolyglotException
import org.graalvm.polyglot.Source

/**
 * The process's one Python interpreter. Modules are the app's Python files (src/main/python),
 * read from the class path as Chaquopy reads them from the app.
 */
class Python private constructor(private val platform: Platform) {
    /** Where the interpreter runs; Chaquopy's AndroidPlatform is the app's. */
    abstract class Platform

    private val context: Context = Context.newBuilder("python")
        .allowHostAccess(HostAccess.ALL)
        .allowHostClassLookup { false }
        .allowCreateThread(true)
        .option("engine.WarnInterpreterOnly", "false")
        .build()
    private val modules = HashMap<String, PyObject>()

    /** The module [name], imported once. */
    @Synchronized
    fun getModule(name: String): PyObject = modules.getOrPut(name) {
        val text = javaClass.classLoader.getResource("$name.py")?.readText()
            ?: throw PyException("ModuleNotFoundError: No module named '$name'")
        guard {
            context.eval(Source.newBuilder("python", text, "$name.py").build())
            PyObject(context.getBindings("python"))
        }
    }

    companion object {
        @Volatile private var instance: Python? = null

        fun isStarted(): Boolean = instance != null

        @Synchronized
        fun start(platform: Platform) {
            if (instance == null) instance = Python(platform)
        }

        fun getInstance(): Python = instance ?: throw IllegalStateException("Python is not started")

        /** A Python error raised through [block] becomes a [PyException] ("Type: message"). */
        internal fun <T> guard(block: () -> T): T = try {
            block()
        } catch (e: PolyglotException) {
            if (e.isHostException) throw e.asHostException()
            throw PyException(e.message ?: "Error").apply { stackTrace = e.stackTrace }
        }
    }
}
