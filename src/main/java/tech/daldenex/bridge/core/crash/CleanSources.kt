package tech.daldenex.bridge.core.crash

import java.util.concurrent.atomic.AtomicReference

/**
 * Die zwei Quellen des Filters: der Robotername, der nur ueber [setRobot] gesetzt wird, und die
 * Geraetenamen, die bei jedem [context] neu gelesen werden.
 */
class CleanSources(private val deviceNames: () -> List<String>) {

    /**
     * Atomic, so a name set on one thread is seen by context() on another.
     */
    private val robotName = AtomicReference<String?>(null)

    fun setRobot(name: String?) = robotName.set(name)

    /**
     * Device names are read on every call. robotMac and homeDir always stay null here.
     */
    fun context() = CleanContext(robotName = robotName.get(), deviceNames = deviceNames())
}
