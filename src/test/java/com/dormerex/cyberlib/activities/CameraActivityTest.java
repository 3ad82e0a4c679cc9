/*
 * Checks the camera activity against Robolectric's shadows, which record started activities and
 * permission requests instead of performing them. When the permission is granted, the activity
 * starts the host's image capture. It turns the returned thumbnail upright and finishes with
 * RESULT_OK and the photo as a Base64 JPEG under the "PHOTO" extra. When the permission is denied,
 * it finishes with RESULT_CANCELED. Each answer is fed in by hand: the permission callback is
 * called directly and the capture result is delivered with receiveResult.
 */
package com.dormerex.cyberlib.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {
    @Test
    public void asksForTheCameraAndReturnsThePhotoAsBase64Jpeg() {
        // setup() runs create, start and resume; the test application has not granted the camera,
        // so the activity asks for it during this.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(camera);

        // Without the permission it asks first, and starts the host's camera app once it is granted.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivityForResult().intent.getAction());
        // The last recorded request gives the request code that the callback below must be called
        // with.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The permission is also granted on the application so that any later permission check by
        // the activity passes; the callback is called by hand because the shadow records the
        // request without answering it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // The camera app returns a landscape thumbnail; the result is an upright JPEG in Base64.
        Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.RED);
        // The answer is matched to that exact capture intent, with the bitmap under the "data"
        // extra.
        shadow.receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        byte[] jpeg = Base64.decode(shadow.getResultIntent().getStringExtra("PHOTO"), Base64.DEFAULT);
        // 0xFF followed by 0xD8 is the JPEG start-of-image marker, so these two checks show the
        // Base64 text holds a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 160 x 120 thumbnail comes back 120 x 160, so the photo was turned a quarter turn.
        assertEquals(120, photo.getWidth());
        assertEquals(160, photo.getHeight());
        // (60, 80) is the centre of the 120 x 160 photo; the colour is checked within a margin
        // because JPEG is lossy.
        int pixel = photo.getPixel(60, 80);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
    }

    @Test
    public void deniedCameraPermissionCancels() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        // No grant is made on the application here, so only the denied answer in the callback
        // drives the result.
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }
}
