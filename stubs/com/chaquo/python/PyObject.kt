// Stand-in for Chaquopy (not served for Maven), handed on to GraalPy. See README, "Stand-ins".
package com.chaquo.python

import org.graalvm.polyglot.Value

/** A Python object. */
class PyObject internal constructor(private val value: Value) {
    /** Calls the attribute [name] with [args]; null when it returns None. */
    fun callAttr(name: String, vararg args: Any?): PyObject? = Python.guard {
        val fn = if (value.hasMember(name)) value.getMember(name) else throw PyException("AttributeError: no attribute '$name'")
        fn.execute(*args).takeUnless { it.isNull }?.let(::PyObject)
    }

    override fun toString(): String = if (value.isString) value.asString() else value.toString()
}
