package tech.daldenex.bridge.core.power

/** что удерживать при данном состоянии. Чистые (тестируемые) правила. */
object AwakePolicy {

    /** Экран держим, пока есть связь или любая активность; иначе экран обычный (гаснет по таймауту). */
    fun keepScreenOn(s: AwakeState): Boolean =
        s.linkUp || s.runActive || s.demoOn || s.flashing || s.updating || s.calibrating

    /** То же по двум флагам; остальная активность считается выключенной. */
    fun keepScreenOn(linkUp: Boolean, runActive: Boolean): Boolean =
        keepScreenOn(AwakeState(linkUp, runActive))

    /** CPU держим **только** пока есть запущенная RBK-программа (runActive). */
    fun keepCpuAwake(runActive: Boolean): Boolean = runActive

    /** WiFi в режим быстрого радио — **только** во время активного LAN-соединения. */
    fun keepWifiFast(lanClientConnected: Boolean): Boolean = lanClientConnected
}
