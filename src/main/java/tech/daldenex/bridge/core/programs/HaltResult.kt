package tech.daldenex.bridge.core.programs

/**
 * Итог остановки: записано ли торможение ([brakeWritten]) и epoch останова ([stopEpoch], null — нет).
 */
class HaltResult(val brakeWritten: Boolean, val stopEpoch: Long?)
