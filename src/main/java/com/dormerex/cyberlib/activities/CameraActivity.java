/*
 * Takes a photo with the system camera app and returns it to the caller as a Base64 JPEG string.
 * onCreate asks for the camera permission when it is missing, and onRequestPermissionsResult then
 * either starts the capture or finishes as cancelled. onActivityResult reads the bitmap from the
 * capture result's "data" extra, rotates landscape images to portrait, compresses and encodes
 * them, and finishes with the string under Constants.EXTRA_PHOTO.
 */
package com.dormerex.cyberlib.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.dormerex.cyberlib.common.Constants;
import com.dormerex.cyberlib.common.SupportLog;

import java.io.ByteArrayOutputStream;

public class CameraActivity extends AppCompatActivity {

    /**
     * Serves as both the permission request code and the capture request code, and each callback
     * checks for it.
     */
    private static final int CAMERA_REQUEST = 1888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Without the permission, the capture starts only later, from the permission callback.
            if (!isCameraEnabled()) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
            } else {
                startCameraActivity();
            }
        } catch (Exception e) {
            SupportLog.log(e);
        }
    }

    private boolean isCameraEnabled() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void startCameraActivity() {
        try {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // The result arrives in onActivityResult under this same request code.
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        } catch (Exception e) {
            SupportLog.log(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the dialog is dismissed, counts as denied, and then the
        // camera is not started and the activity finishes as cancelled.
        boolean permissionGranted = requestCode == CAMERA_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (permissionGranted) {
            startCameraActivity();
        } else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a capture that was cancelled, finishes with RESULT_CANCELED
        // and an empty intent.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {

            if (data.getExtras() == null) {
                SupportLog.log("Failed to retrieve camera data...");
                handleCameraRequestError();
                return;
            }

            // ACTION_IMAGE_CAPTURE given no output location returns a small bitmap under the
            // "data" extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");

            if (photo == null) {
                SupportLog.log("Failed to retrieve photo bitmap...");
                handleCameraRequestError();
                return;
            }

            // Only landscape images are rotated, 90 degrees clockwise, so a 320x240 bitmap becomes
            // 240x320, while square and portrait ones pass through unchanged.
            if (photo.getWidth() > photo.getHeight()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90f);
                photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting, which makes the encoded string larger.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            Intent returnIntent = new Intent();
            // Base64.DEFAULT inserts line breaks into the encoded string.
            returnIntent.putExtra(Constants.EXTRA_PHOTO, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * Finishes with RESULT_OK but no photo extra, so callers have to check for the extra and not
     * rely on the result code alone.
     */
    private void handleCameraRequestError() {
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
