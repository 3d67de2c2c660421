// Stand-in for the usb-serial-for-android library (not served by a registry). See README.
package com.hoho.android.usbserial.driver

/** Which driver serves which vendor and product id. */
class ProbeTable {
    private val products = HashMap<Pair<Int, Int>, Class<out UsbSerialDriver>>()

    fun addProduct(vendorId: Int, productId: Int, driver: Class<out UsbSerialDriver>): ProbeTable {
        products[vendorId to productId] = driver
        return this
    }

    fun findDriver(vendorId: Int, productId: Int): Class<out UsbSerialDriver>? = products[vendorId to productId]
}
