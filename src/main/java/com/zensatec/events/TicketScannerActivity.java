package com.zensatec.events;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zensatec.deusposmobilev5.R;

public class TicketScannerActivity extends Activity implements DialogInterface.OnClickListener {
    public static final String KEY_SCANNED_CONTENT = "KEY_SCANNED_CONTENT";

    private static final int PERMISSIONS_REQUEST_CAMERA = 3001;

    private  boolean cameraAllowed =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!cameraAllowed) {
        CheckPermission();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cameraAllowed = true;


                }else {
                    (new AlertDialog.Builder(this))
                            .setMessage(getResources().getString(R.string.camera_access_denied_enable_in_settings))
                            .setTitle(R.string.attention)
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
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST_CAMERA);
        }
    }
}
