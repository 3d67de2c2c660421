// Stand-in for Chaquopy (not served for Maven). See README, "Stand-ins".
package com.chaquo.python

/** A Python exception that reached Java; the message starts with the Python type. */
class PyException(message: String) : RuntimeException(message)
