/*
 * Shows the activity_settings layout and offers two handlers that take a View. OnSettings places
 * SettingsFragment over the screen content with a back-stack entry, and OnPaymentTerminal starts
 * TerminalActivity.
 */
package com.zensatec.deuspos.terminalhand;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zensatec.deusposmobilev5.R;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";

    public SettingsActivity() {


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
    }

    public void OnSettings(View v) {
        SettingsFragment dialog = new SettingsFragment();

        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Added into a container instead of through show, the DialogFragment appears as an
        // embedded view over the screen; the back-stack entry lets Back or its dismiss remove it.
        tr.add(android.R.id.content, dialog).addToBackStack(null).commit();
    }

    public void OnPaymentTerminal(View v) {
        Intent in = new Intent(this, TerminalActivity.class);

        startActivity(in);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
