/*
 * Declares only a file-private constant naming the request-id field.
 */
package tech.daldenex.bridge.core

private const val REQ_ID_FIELD = "req_id"
