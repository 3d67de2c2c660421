package tech.daldenex.bridge.core.crash

/**
 * Сведения об ошибке, пойманной на границе с Python.
 */
data class PythonErrorReport(
    /** Тип Python-исключения либо имя Java-класса ошибки. */
    val type: String,
    /** "файл:строка" самого глубокого кадра. */
    val fileLine: String,
    /** Кадры "файл:строка функция", от внешнего к внутреннему. */
    val frames: List<String>,
) {
    companion object {
        private val PYTHON_TYPE = Regex("""^[A-Za-z_][A-Za-z0-9_.]*""")

        /** Сколько кадров стека берется в отчет. */
        private const val MAX_FRAMES = 50

        private const val PY_EXCEPTION_CLASS = "com.chaquo.python.PyException"

        /**
         * Для PyException тип берется из начала сообщения до ':'; если он не похож
         * на имя типа, используется простое имя класса.
         */
        fun fromBoundary(error: Throwable): PythonErrorReport {
            // stackTrace starts at the throw point, so take keeps the 50 innermost frames; after
            // reversed, the deepest frame is last.
            val frames = error.stackTrace.take(MAX_FRAMES).map { frame ->
                "${frame.fileName ?: frame.className}:${frame.lineNumber} ${frame.methodName}"
            }.reversed()

            // The match is by exact class name, so subclasses of PyException take the other
            // branch.
            val type = if (error::class.java.name == PY_EXCEPTION_CLASS) {
                val message = error.message.orEmpty().substringBefore(':').trim()
                // "ValueError: bad" gives "ValueError"; a prefix with spaces or other symbols
                // falls back to the simple class name.
                PYTHON_TYPE.matchEntire(message)?.value ?: error::class.java.simpleName
            } else {
                error::class.java.name
            }

            return PythonErrorReport(
                type = type,
                fileLine = frames.lastOrNull().orEmpty().substringBefore(' '),
                frames = frames,
            )
        }
    }
}
