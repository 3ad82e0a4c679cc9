package com.dormerex.cyberlib.hid;

/**
 * The app lacks the permission to use a USB device.
 */
public class UsbPermissionsException extends Exception {
}
