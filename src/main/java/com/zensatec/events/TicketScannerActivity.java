/*
 * Asks for camera permission, shows a full-screen camera preview and decodes QR codes from its
 * frames, returning the first code's text under KEY_SCANNED_CONTENT with RESULT_OK. Permission
 * state lives in two flags: onResume asks only while neither is set and opens the camera once
 * allowed, and a refusal ends the activity when its dialog closes. The camera is opened in
 * onResume and released in onPause and after a successful scan. The preview itself starts only
 * once the surface created in openCamera reports surfaceCreated.
 */
package com.zensatec.events;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zensatec.deusposmobilev5.R;

import java.io.IOException;

public class TicketScannerActivity extends Activity implements DialogInterface.OnClickListener, Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Intent extra under which the decoded text is returned to the caller.
     */
    public static final String KEY_SCANNED_CONTENT = "KEY_SCANNED_CONTENT";

    private static final int PERMISSIONS_REQUEST_CAMERA = 3001;

    /**
     * Both false means the user has not been asked yet; once either is set, onResume stops asking.
     */
    private  boolean cameraAllowed =false;
    private  boolean cameraRefused =false;

    private Camera camera;
    private final QRCodeReader qrReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a grant, openCamera can be reached both from onRequestPermissionsResult and from
        // the next onResume; the null check at its start makes the second call do nothing.
        if (!cameraAllowed && !cameraRefused) {
        CheckPermission();
        }
        if (cameraAllowed) {
            openCamera();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * Shows the camera's preview; its frames go to onPreviewFrame.
     */
    void openCamera() {
        if (camera != null) {
            return;
        }
        // open returns null when there is no back-facing camera and throws when the camera is
        // busy; both cases end in the toast below.
        try {
            camera = Camera.open();
        } catch (RuntimeException ex) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, R.string.failed_open_camera, Toast.LENGTH_LONG).show();
            return;
        }
        camera.setPreviewCallback(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        // Replacing the content view creates the surface; the preview starts in surfaceCreated,
        // not here.
        setContentView(preview);
    }

    void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame reaches onPreviewFrame for a camera being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Decodes a QR code from the frame's luminance (the Y plane of NV21); the first code found is
     * the result.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The whole frame is the crop area with no mirroring; for a 640x480 preview the first
        // 307200 bytes, the Y plane, are read.
        Camera.Size size = cam.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            String text = qrReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, new Intent().putExtra(KEY_SCANNED_CONTENT, text));
            // Released before finishing so no further frame calls back and sets a second result.
            releaseCamera();
            finish();
        } catch (ReaderException ex) {
            // no code in this frame: go on scanning
        } finally {
            // Resetting clears reader state between frames, whether or not the decode succeeded.
            qrReader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Fails with IOException when the surface cannot be used, which is shown as the same
            // open-camera failure.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException ex) {
            Toast.makeText(this, R.string.failed_open_camera, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA: {

                // An empty result array, as when the request is interrupted, counts as a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cameraAllowed = true;
                    openCamera();

                }else {
                    // Asked no more: the scanner closes with the dialog.
                    cameraRefused = true;
                    (new AlertDialog.Builder(this))
                            .setMessage(getResources().getString(R.string.camera_access_denied_enable_in_settings))
                            .setTitle(R.string.attention)
                            .setOnDismissListener(d -> finish())
                            .setNeutralButton(android.R.string.ok, null).show();
                }
                return;
            }
        }
    }

    void CheckPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        if(permissionCheck!= PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog's OK button calls onClick, which then makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                    (new AlertDialog.Builder(this))
                            .setMessage(getResources().getString(R.string.camera_access_explanation))
                            .setTitle(R.string.attention)
                            .setNeutralButton(android.R.string.ok, this).show();
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST_CAMERA);
            }
        } else {
            // Already granted, so onResume opens the camera right after this returns.
            cameraAllowed = true;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Checked again because permission may have been granted while the explanation was
        // showing.
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST_CAMERA);
        }
    }
}
