/*
 * Stand-in for usb-serial-for-android's CDC-ACM driver (the library is not served by any registry
 * here). Each interface with a bulk IN and a bulk OUT endpoint is one port, numbered in interface
 * order; the last communication-class interface before it (or the data interface itself) takes
 * the CDC SET_LINE_CODING request. Data moves by bulk transfers on the port's endpoints.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        UsbInterface control = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = intf;
            } else if (bulk(intf, UsbConstants.USB_DIR_IN) != null && bulk(intf, UsbConstants.USB_DIR_OUT) != null) {
                ports.add(new Port(ports.size(), control != null ? control : intf, intf));
            }
        }
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private static UsbEndpoint bulk(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) return ep;
        }
        return null;
    }

    private static final class Port implements UsbSerialPort {
        private final int number;
        private final UsbInterface control;
        private final UsbInterface data;
        private UsbDeviceConnection connection;

        Port(int number, UsbInterface control, UsbInterface data) {
            this.number = number;
            this.control = control;
            this.data = data;
        }

        @Override
        public int getPortNumber() {
            return number;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("Already open");
            this.connection = connection;
            try {
                if (control != data && !connection.claimInterface(control, true)) {
                    throw new IOException("Could not claim control interface");
                }
                if (!connection.claimInterface(data, true)) throw new IOException("Could not claim data interface");
            } catch (IOException e) {
                try { close(); } catch (IOException ignored) { }
                throw e;
            }
        }

        /**
         * The library's CDC-ACM port throws IllegalArgumentException for a baud rate of zero or
         * less and for an unknown stop-bits code; this stub checks neither, so an unknown
         * stop-bits code goes out as one stop bit and any baud rate is sent as given.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // CDC line coding: dwDTERate (little-endian), bCharFormat 0/1/2 = 1/1.5/2 stop bits,
            // bParityType, bDataBits.
            byte charFormat = (byte) (stopBits == 3 ? 1 : stopBits == 2 ? 2 : 0);
            byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                charFormat, (byte) parity, (byte) dataBits,
            };
            int sent = requireOpen().controlTransfer(
                REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, control.getId(), coding, coding.length, 5000);
            if (sent < 0) throw new IOException("SET_LINE_CODING failed");
        }

        @Override
        public int read(byte[] dest, int timeoutMs) throws IOException {
            long startedAt = System.currentTimeMillis();
            int n = requireOpen().bulkTransfer(bulk(data, UsbConstants.USB_DIR_IN), dest, dest.length, timeoutMs);
            if (n >= 0) return n;
            // bulkTransfer gives -1 for a timeout and for a lost device alike; only a failure that
            // comes before the timeout means the device is gone.
            if (timeoutMs == 0 || System.currentTimeMillis() - startedAt < timeoutMs) {
                throw new IOException("Connection lost");
            }
            return 0;
        }

        @Override
        public void write(byte[] src, int timeoutMs) throws IOException {
            UsbEndpoint out = bulk(data, UsbConstants.USB_DIR_OUT);
            int offset = 0;
            while (offset < src.length) {
                byte[] chunk = offset == 0 ? src : Arrays.copyOfRange(src, offset, src.length);
                int n = requireOpen().bulkTransfer(out, chunk, chunk.length, timeoutMs);
                if (n <= 0) throw new IOException("Error writing " + chunk.length + " bytes at offset " + offset);
                offset += n;
            }
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("Already closed");
            connection = null;
            c.releaseInterface(data);
            if (control != data) c.releaseInterface(control);
            c.close();
        }

        private UsbDeviceConnection requireOpen() throws IOException {
            if (connection == null) throw new IOException("Port not open");
            return connection;
        }
    }
}
