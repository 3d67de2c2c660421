// Stand-in for the usb-serial-for-android library (not served by a registry): only the members
// that UsbSerialLink calls, written over Android's USB host API. See README, "Stand-ins".
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** A USB serial device and its ports. */
interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
