/*
 * Result of reading a pult code: robot name and token, or a rejection.
 */
package tech.daldenex.pult.logic

sealed class PultQrResult {
    data class Parsed(val robotName: String, val token: String) : PultQrResult()
    object NotAPultQr : PultQrResult()
}
