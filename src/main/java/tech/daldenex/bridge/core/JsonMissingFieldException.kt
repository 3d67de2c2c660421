/*
 * Thrown by the required accessors when a key is absent.
 */
package tech.daldenex.bridge.core

class JsonMissingFieldException(message: String) : JsonException(message, -1)
