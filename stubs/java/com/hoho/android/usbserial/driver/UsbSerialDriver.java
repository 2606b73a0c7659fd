/*
 * Stand-in for usb-serial-for-android's UsbSerialDriver (the library is not served by any registry
 * here): one USB device and its serial ports, with only the members UsbBridge calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
