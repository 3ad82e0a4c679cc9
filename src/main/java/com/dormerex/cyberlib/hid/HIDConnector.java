package com.dormerex.cyberlib.hid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Finds an attached USB device by its vendor and product ids.
 */
public class HIDConnector {
    private final UsbManager usbManager;

    public HIDConnector(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /**
     * The first attached device with these ids, or null when none is attached.
     */
    public UsbDevice getUsbDevice(int vendorId, int productId) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }
}
