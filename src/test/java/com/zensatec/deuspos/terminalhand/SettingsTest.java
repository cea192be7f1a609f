/*
 * Tests SettingsActivity: its menu of two buttons, the settings dialog that the first button
 * opens, and the terminal that the second one starts. The dialog shows default values, saves its
 * four fields to the app's SharedPreferences on submit and shows them again on reopening. Back and
 * home close the dialog without saving. Helpers reach the buttons through the content view and the
 * fields by their ids.
 */
package com.zensatec.deuspos.terminalhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zensatec.deusposmobilev5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The dialog stores its values in the app's own preferences file, named after the package.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Clicks the first menu button and runs the main looper, so the dialog is shown before its
     * fields are looked up.
     */
    private SettingsActivity openDialog(ActivityController<SettingsActivity> controller) {
        SettingsActivity activity = controller.get();
        menuButtons(activity).getChildAt(0).performClick();
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    private static ViewGroup menuButtons(SettingsActivity activity) {
        // The menu's buttons are the children of the content view's first child: index 0 opens the
        // dialog and index 1 the terminal.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the field's text directly, as typing would, without submitting it.
     */
    private static void type(SettingsActivity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    @Test
    public void settingsMenuOpensDialogAndTerminal() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewGroup buttons = menuButtons(activity);
        assertEquals(2, buttons.getChildCount());

        // The terminal button only queues a start intent, which the shadow hands back for
        // checking.
        buttons.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TerminalActivity.class.getName(), started.getComponent().getClassName());

        buttons.getChildAt(0).performClick();
        // The dialog's fields exist only after the click has run through the looper.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("localhost", text(activity, R.id.server_ip));
    }

    @Test
    public void dialogShowsDefaultsStoresOnSubmitAndShowsStoredValues() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = openDialog(controller);
        // With nothing stored, the defaults are server localhost on port 81, terminal 1 and
        // printer localhost.
        assertEquals("localhost", text(activity, R.id.server_ip));
        assertEquals("81", text(activity, R.id.server_port));
        assertEquals("1", text(activity, R.id.terminal_identifier));
        assertEquals("localhost", text(activity, R.id.printer_ip));

        type(activity, R.id.server_ip, "127.0.0.1");
        type(activity, R.id.server_port, "8081");
        type(activity, R.id.terminal_identifier, "7");
        // The printer address may carry a port after a colon.
        type(activity, R.id.printer_ip, "127.0.0.1:9101");
        activity.findViewById(R.id.action_submit).performClick();
        shadowOf(activity.getMainLooper()).idle();

        // After submit the dialog is gone, so its field is no longer found.
        assertNull(activity.findViewById(R.id.server_ip));
        SharedPreferences sp = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        assertEquals("127.0.0.1", sp.getString(SettingsFragment.SERVER_IP, null));
        assertEquals("8081", sp.getString(SettingsFragment.SERVER_PORT, null));
        assertEquals("7", sp.getString(SettingsFragment.TERMINAL_ID, null));
        assertEquals("127.0.0.1:9101", sp.getString(SettingsFragment.PRINTER_IP, null));

        // Reopening on the same activity must show the stored values, not the defaults.
        openDialog(controller);
        assertEquals("127.0.0.1", text(activity, R.id.server_ip));
        assertEquals("127.0.0.1:9101", text(activity, R.id.printer_ip));
    }

    @Test
    public void backAndHomeCloseDialogWithoutStoring() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = openDialog(controller);
        type(activity, R.id.server_ip, "10.1.1.1");
        // The dispatcher takes the path of a hardware back press.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(activity.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.server_ip));

        openDialog(controller);
        type(activity, R.id.server_ip, "10.1.1.1");
        MenuItem home = new RoboMenuItem(android.R.id.home);
        // The action bar's up button arrives as an options item with android.R.id.home.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home);
        shadowOf(activity.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.server_ip));

        SharedPreferences sp = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // Neither way of closing stored anything, so the key is still absent.
        assertNull(sp.getString(SettingsFragment.SERVER_IP, null));
    }
}
