/*
 * Cordova plugin that opens TicketScannerActivity for the "scan" action and answers the page's
 * call with the scanned text or an error. The callback of the latest scan call is kept in a field
 * until onActivityResult answers it, and a new scan call replaces it.
 */
package com.zensatec.events;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class TicketScannerCordovaPlugin extends CordovaPlugin {

    public static final int TICKET_SCANNER_REQUEST = 3001;

    private CallbackContext callbackContext;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    @Override
    public boolean execute(String action, String rawArgs, CallbackContext callbackContext)
            throws JSONException {

        if (action.equalsIgnoreCase("scan")) {
            this.callbackContext = callbackContext;

            // The scanner is started from the UI thread; passing this plugin makes Cordova route
            // the activity's result back to onActivityResult.
            this.cordova.getActivity().runOnUiThread(() -> {
                    Intent showScanner = new Intent(this.cordova.getActivity().getApplicationContext(), TicketScannerActivity.class);
                    this.cordova.startActivityForResult(this, showScanner, TICKET_SCANNER_REQUEST);
            });
        }

        // Returning true for every action means no action is reported to the page as invalid.
        return true;
    }

    /**
     * Answers the page's call with the scanned content; the host activity also hands it to the
     * page's ticketQRCodeScanned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than RESULT_OK, such as leaving with back or after a refused
        // permission, is reported as an error.
        if (resultCode == Activity.RESULT_OK) {
            callbackContext.success(intent.getStringExtra(TicketScannerActivity.KEY_SCANNED_CONTENT));
        } else {
            callbackContext.error("No ticket scanned");
        }
    }

    /** The page's call survives the host activity being recreated while the scanner is open. */
    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }
}
