package com.zensatec.events;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class TicketScannerCordovaPlugin extends CordovaPlugin {

    public static final int TICKET_SCANNER_REQUEST = 3001;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    @Override
    public boolean execute(String action, String rawArgs, CallbackContext callbackContext)
            throws JSONException {

        if (action.equalsIgnoreCase("scan")) {
            final TicketScannerCordovaPlugin that=this;

            this.cordova.getActivity().runOnUiThread(() -> {
                    Intent showScanner = new Intent(that.cordova.getActivity().getApplicationContext(), TicketScannerActivity.class);
                    that.cordova.getActivity().startActivityForResult(showScanner, TICKET_SCANNER_REQUEST);
            });
        }

        return true;
    }
}
