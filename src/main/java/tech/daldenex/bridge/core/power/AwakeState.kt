package tech.daldenex.bridge.core.power

/**
 * Состояние, по которому [AwakePolicy] решает, что удерживать.
 */
data class AwakeState(
    val linkUp: Boolean,            // подключены к роботу
    val runActive: Boolean,         // крутится RBK-программа
    val demoOn: Boolean = false,    // демо-режим
    val flashing: Boolean = false,  // идёт прошивка
    val updating: Boolean = false,  // идёт обновление
    val calibrating: Boolean = false, // идёт калибровка
)
