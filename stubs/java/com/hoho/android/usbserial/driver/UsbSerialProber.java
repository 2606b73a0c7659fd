/*
 * Stand-in for usb-serial-for-android's UsbSerialProber (the library is not served by any registry
 * here). Instead of the library's vendor/product table it offers every attached device that has
 * an interface with a bulk IN and a bulk OUT endpoint, driven as CDC-ACM by CdcAcmSerialDriver.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            CdcAcmSerialDriver driver = new CdcAcmSerialDriver(device);
            if (!driver.getPorts().isEmpty()) drivers.add(driver);
        }
        return drivers;
    }
}
