/*
 * Stand-in for usb-serial-for-android's UsbSerialPort (the library is not served by any registry
 * here): one serial port of a device, with only the members UsbBridge calls. Parameter codes are
 * the library's: stop bits 1, 3 (1.5) or 2; parity 0 none, 1 odd, 2 even, 3 mark, 4 space.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int getPortNumber();

    /** Claims the port's interfaces on a connection opened by the caller; close() closes it. */
    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Returns the bytes read, 0 when the timeout passed without data. */
    int read(byte[] dest, int timeoutMs) throws IOException;

    /** Writes all of src or throws. */
    void write(byte[] src, int timeoutMs) throws IOException;

    void close() throws IOException;
}
