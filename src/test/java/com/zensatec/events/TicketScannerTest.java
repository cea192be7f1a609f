/*
 * Robolectric tests of QR ticket scanning. The first test calls the TicketScanner plugin's scan
 * action through TerminalActivity's Cordova web view and checks that TicketScannerActivity is
 * started for a result. It then feeds that activity synthetic camera preview frames and passes its
 * result back to the terminal. Finally it checks that the ticket reaches the page both as a Base64
 * javascript call and as the plugin's callback answer. The second test refuses camera permission
 * and checks the dialog, that no camera is opened, and that the scanner finishes with
 * RESULT_CANCELED.
 */
package com.zensatec.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zensatec.deuspos.terminalhand.TerminalActivity;
import com.zensatec.deusposmobilev5.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TicketScannerTest {

    /** A preview frame in NV21 whose luminance shows the text as a QR code, or nothing. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        // NV21 holds a width*height luminance plane followed by width*height/2 interleaved chroma
        // bytes; for a 640x480 preview that is 307200 + 153600 = 460800 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // A luminance of 255 is white, so an empty frame holds no code to find.
        Arrays.fill(nv21, (byte) 255);
        if (text != null) {
            // The code is a square as tall as the frame, drawn in the top-left corner, so this
            // relies on the preview being at least as wide as it is tall.
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    // Row-major index into the luminance plane; a dark module gets luminance 0 and
                    // a light one 255.
                    nv21[y * size.width + x] = qr.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return nv21;
    }

    @Test
    public void scanFromPageReturnsQrCodeToPage() throws Exception {
        ActivityController<TerminalActivity> controller = Robolectric.buildActivity(TerminalActivity.class).setup();
        TerminalActivity terminal = controller.get();
        // appView is read by reflection because the test has no other access to the activity's
        // Cordova web view.
        CordovaWebView appView = ReflectionHelpers.getField(terminal, "appView");
        // With the camera granted in advance, the scanner can open the camera during setup without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<String> answers = new ArrayList<>();
        // Records the message of every plugin result sent to the page, so the test can check that
        // each scan answers exactly once.
        CallbackContext page = new CallbackContext("cb", appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answers.add(result.getStrMessage());
            }
        };

        // Scanning twice checks that a second scan works and gets only its own answer, since
        // answers is cleared at the end of each pass.
        for (String ticket : new String[]{"TICKET-42", "TICKET-43"}) {
            appView.getPluginManager().getPlugin("TicketScanner").execute("scan", "[]", page);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult scan = shadowOf(terminal).getNextStartedActivityForResult();
            assertEquals(TicketScannerActivity.class.getName(), scan.intent.getComponent().getClassName());

            ActivityController<TicketScannerActivity> scanner = Robolectric.buildActivity(TicketScannerActivity.class, scan.intent).setup();
            Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
            // A blank frame must leave the scanner running, so only a decoded code finishes it.
            shadowOf(camera).invokePreviewCallback(frame(camera, null));
            assertFalse(scanner.get().isFinishing());
            shadowOf(camera).invokePreviewCallback(frame(camera, ticket));
            assertTrue(scanner.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
            Intent result = shadowOf(scanner.get()).getResultIntent();
            assertEquals(ticket, result.getStringExtra(TicketScannerActivity.KEY_SCANNED_CONTENT));
            scanner.pause().stop().destroy();

            // Hands the scanner's result intent back to the terminal, as the system would when the
            // scanner closes.
            shadowOf(terminal).receiveResult(scan.intent, Activity.RESULT_OK, result);
            String b64 = Base64.getEncoder().encodeToString(ticket.getBytes());
            String loaded = shadowOf((WebView) appView.getView()).getLastLoadedUrl();
            // a URL drops line breaks, such as the one Android's Base64 ends with
            assertEquals("javascript: ticketQRCodeScanned(\"" + b64 + "\")", loaded.replace("\n", ""));
            assertEquals(List.of(ticket), answers);
            answers.clear();
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void refusedCameraShowsDialogAndReturnsNothing() {
        // No permission is granted here, so the scanner requests the camera during setup; that
        // request is captured for the identity check below.
        ActivityController<TicketScannerActivity> scanner = Robolectric.buildActivity(TicketScannerActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner.get()).getLastRequestedPermission();
        // Pausing first mirrors the system permission prompt covering the activity; the refusal is
        // then delivered to it.
        scanner.pause().get().onRequestPermissionsResult(3001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        scanner.resume(); // back from the refused prompt: no new request
        // assertSame compares identity, so any new permission request made on resume would have
        // replaced the recorded one and failed this check.
        assertSame(asked, shadowOf(scanner.get()).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scanner.get().getString(R.string.camera_access_denied_enable_in_settings),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The camera stays unopened after a refusal.
        assertNull(ReflectionHelpers.getField(scanner.get(), "camera"));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the work posted by the button click, after which the scanner is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner.get()).getResultCode());
    }
}
