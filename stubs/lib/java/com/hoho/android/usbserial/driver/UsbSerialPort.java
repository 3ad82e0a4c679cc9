// Stand-in for the unserved usb-serial-for-android library: one serial port of a USB device (the v3.3.0 form, where write returns an int).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    boolean isOpen();

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** One bulk transfer from the device; returns the bytes read, 0 when nothing came within the timeout. */
    int read(byte[] dest, int timeoutMs) throws IOException;

    /** Writes all of src; returns src.length. */
    int write(byte[] src, int timeoutMs) throws IOException;
}
