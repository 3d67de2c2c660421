package tech.daldenex.bridge.core.programs

/** Кто завершил run. */
enum class RunEnder { LAPTOP, PULT, ROBOT }
