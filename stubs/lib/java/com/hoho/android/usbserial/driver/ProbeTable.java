// Stand-in for the unserved usb-serial-for-android library: maps a USB vendor/product id pair to the driver class that serves it.
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

public class ProbeTable {

    private final Map<Integer, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        drivers.put((vendorId << 16) | (productId & 0xffff), driverClass);
        return this;
    }

    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return drivers.get((vendorId << 16) | (productId & 0xffff));
    }
}
