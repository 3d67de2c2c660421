/*
 * Lists USB vendor ids; inAttachFilter returns true only for the three ids in the set.
 */
package tech.daldenex.bridge.core

object UsbBoardIds {
    const val VID_SILABS    = 4292
    const val VID_ESPRESSIF = 12346
    const val VID_ST        = 1155

    val ATTACH_FILTER_VENDOR_IDS: Set<Int> = setOf(VID_SILABS, VID_ESPRESSIF, VID_ST)

    fun inAttachFilter(vendorId: Int): Boolean = vendorId in ATTACH_FILTER_VENDOR_IDS
}
