package tech.daldenex.bridge.core

/**
 * JSON error. A non-negative [offset] is the character offset of the
 * failure and is appended to the message; a negative one means no position.
 */
open class JsonException(message: String, val offset: Int) :
    Exception(if (offset >= 0) "$message (offset $offset)" else message)
