// Stand-in plumbing for the controller's USB link: a Robolectric shadow of android.hardware.usb.UsbDeviceConnection
// that carries bulk transfers between the app and the attached FlexController, with a real device's read timeout.
// Robolectric 4.18.1's own shadow writes every bulk transfer, IN ones too, into its outgoing pipe, and its incoming
// data reaches only UsbRequest.queue, which waits for a full buffer with no timeout, so a timed read cannot use it.
package com.dormerex.stubs.controller;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowControllerConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    @Override
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        FlexController controller = controller();
        if (controller != null) {
            controller.portOpened();
        }
        return super.claimInterface(intf, force);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /** OUT: the bytes go to the controller, which answers complete frames at once. IN: its next frame, or -1 after the timeout. */
    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        FlexController controller = controller();
        if (controller == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return controller.write(buffer, offset, length);
        }
        return controller.read(buffer, offset, length, timeout);
    }

    /** Each test starts with nothing plugged in. */
    @Resetter
    public static void reset() {
        FlexController.attached = null;
    }

    /** The attached controller when this connection was opened on it; null once it is unplugged. */
    private FlexController controller() {
        FlexController controller = FlexController.attached;
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return controller != null && controller.getUsbDevice().equals(device) ? controller : null;
    }
}
