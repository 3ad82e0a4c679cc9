package com.dormerex.cyberlib.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dormerex.cyberlib.common.Constants;

/**
 * Base for this library's activities. It allows every sensor orientation, including reverse
 * portrait and reverse landscape.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    public void requestPermissionsForDevice(UsbDevice device) {
        // The package makes the broadcast explicit, so it reaches only this app.
        Intent permissionIntent = new Intent(Constants.ACTION_USB_PERMISSION).setPackage(getPackageName());
        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must state its mutability. FLAG_IMMUTABLE keeps others,
        // the USB service too, from adding to it, so there the broadcast carries no device or
        // grant extras. Older versions take flags 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(this, 0, permissionIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            //noinspection DataFlowIssue,deprecation
            pendingIntent = PendingIntent.getBroadcast(this, 0, permissionIntent, 0);
        }

        // If the USB service is unavailable, no request is made and no broadcast follows.
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            usbManager.requestPermission(device, pendingIntent);
        }
    }
}
