package com.dormerex.cyberlib.hid;

/**
 * A USB device's interface or endpoint could not be used.
 */
public class UsbInterfaceException extends Exception {
}
