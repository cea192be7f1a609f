/*
 * Edits four connection settings in the fragment_settings layout: server IP, server port, terminal
 * identifier and printer IP. onCreateView inflates the view and wires the submit button, then
 * onViewStateRestored fills the fields and attaches editor listeners. The submit button and the
 * submit menu item both call saveSettings and then dismiss, while the home item dismisses without
 * saving.
 */
package com.zensatec.deuspos.terminalhand;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.zensatec.deusposmobilev5.R;

/**
 * Settings dialog whose values live in SharedPreferences named after the package.
 * onViewStateRestored reads them and saveSettings writes them.
 */
public class SettingsFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Preference keys; onViewStateRestored reads and saveSettings writes under these same keys,
     * and every value, the port included, is stored as a string.
     */
    public static final String SERVER_IP      = "SERVER_IP";
    public static final String SERVER_PORT    = "SERVER_PORT";
    public static final String TERMINAL_ID    = "TERMINAL_ID";
    public static final String PRINTER_IP     = "PRINTER_IP";


    public static final String THEME          = "THEME";

    public static final String TAG = "SettingsFragment";

    /**
     * Each of the four editor listeners returns false, which marks the IME action as not consumed,
     * so the field's default action handling still runs.
     */
    TextView.OnEditorActionListener onIpEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            return false;
        }
    };

    TextView.OnEditorActionListener onPortEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            return false;
        }
    };

    TextView.OnEditorActionListener onTerminalIdListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            return false;
        }
    };

    TextView.OnEditorActionListener onPrinterIpListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment take part in the options menu, so home and action_submit selections
        // reach onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onCreateView, so getView is set. Stored values fill a new view only: a view
        // restored after the app was left or the screen turned keeps the unsaved edits.
        View v = getView();

        TextInputEditText inputIp         = v.findViewById(R.id.server_ip);
        TextInputEditText inputPort       = v.findViewById(R.id.server_port);
        TextInputEditText inputTerminalId = v.findViewById(R.id.terminal_identifier);
        TextInputEditText inputPrinterIp  = v.findViewById(R.id.printer_ip);

        // Same file name and MODE_PRIVATE as saveSettings, so reads and writes hit one preferences
        // store.
        SharedPreferences sp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);

        if (savedInstanceState == null) {
            // A default is used only when the key is absent; a saved empty string comes back
            // empty.
            inputIp.setText(sp.getString(SERVER_IP, "localhost"));
            inputPort.setText(sp.getString(SERVER_PORT, "81"));
            inputTerminalId.setText(sp.getString(TERMINAL_ID, "1"));
            inputPrinterIp.setText(sp.getString(PRINTER_IP, "localhost"));
        }

        // Listeners are attached on every restore, whether the view is new or rebuilt.
        inputIp.setOnEditorActionListener(onIpEditorListener);
        inputPort.setOnEditorActionListener(onPortEditorListener);
        inputTerminalId.setOnEditorActionListener(onTerminalIdListener);
        inputPrinterIp.setOnEditorActionListener(onPrinterIpListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.settings_fragment_name));

        // The same id is matched in onClick and in onOptionsItemSelected, so the button and the
        // menu item both lead to save-then-dismiss.
        View applyButton = view.findViewById(R.id.action_submit);
        applyButton.setOnClickListener(this);

        return view;
    }

    /**
     * SettingsActivity adds this dialog with a back-stack entry, so dismissing pops that entry;
     * the next Back then goes on from the settings menu.
     */
    @Override
    public void dismiss() {
        getParentFragmentManager().popBackStack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true as consumed, including ids not listed, which do nothing.
        switch (item.getItemId()) {
            case android.R.id.home:
                dismiss();
                break;
            case R.id.action_submit:
                // Saving comes first, so the values are stored before the dialog is removed.
                saveSettings();
                dismiss();
                break;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In this file only applyButton gets this click listener, so the submit branch is the
            // case it reaches.
            case android.R.id.home:
                dismiss();
                break;

            case R.id.action_submit:
                saveSettings();
                dismiss();
            default:
                break;
        }
    }

    /**
     * Reads the current text of the four fields from the live view, so it needs onCreateView to
     * have run; both callers are submit handlers.
     */
    private void saveSettings() {
        View v = getView();

        TextInputEditText inputIp         = v.findViewById(R.id.server_ip);
        TextInputEditText inputPort       = v.findViewById(R.id.server_port);
        TextInputEditText inputTerminalId = v.findViewById(R.id.terminal_identifier);
        TextInputEditText inputPrinterIp  = v.findViewById(R.id.printer_ip);

        SharedPreferences pref = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);

        // commit writes synchronously before returning, unlike apply, so the values are stored by
        // the time dismiss runs.
        pref.edit()
                .putString(SERVER_IP, inputIp.getText().toString())
                .putString(SERVER_PORT, inputPort.getText().toString())
                .putString(TERMINAL_ID, inputTerminalId.getText().toString())
                .putString(PRINTER_IP, inputPrinterIp.getText().toString())
                .commit();
    }
}
