// Stand-in for the usb-serial-for-android library (not served by a registry). See README.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** Finds the driver for a device by its ids in a [ProbeTable]. */
class UsbSerialProber(private val table: ProbeTable) {
    fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        table.findDriver(device.vendorId, device.productId)
            ?.getConstructor(UsbDevice::class.java)
            ?.newInstance(device)

    companion object {
        /** The common USB serial bridges: Silicon Labs CP210x. */
        fun getDefaultProber(): UsbSerialProber = UsbSerialProber(
            ProbeTable()
                .addProduct(0x10C4, 0xEA60, Cp21xxSerialDriver::class.java)
                .addProduct(0x10C4, 0xEA70, Cp21xxSerialDriver::class.java)
                .addProduct(0x10C4, 0xEA71, Cp21xxSerialDriver::class.java),
        )
    }
}
