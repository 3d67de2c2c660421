/*
 * Thrown when a present field has the wrong JSON shape.
 */
package tech.daldenex.bridge.core

class JsonTypeException(message: String) : JsonException(message, -1)
