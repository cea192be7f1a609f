/*
 * Tests TerminalActivity's page. It covers the URL built from stored settings and a code reaching
 * both websocket clients and the page. It also covers the JSWebsocketConnection bridge's open,
 * message and close callbacks, the cover on a presentation display while resumed, and leaving only
 * on a second back press after the hint toast.
 */
package com.zensatec.deuspos.terminalhand;

import static com.zensatec.deuspos.terminalhand.TerminalSupport.await;
import static com.zensatec.deuspos.terminalhand.TerminalSupport.startTerminal;
import static com.zensatec.deuspos.terminalhand.TerminalSupport.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.zensatec.deuspos.terminalhand.TerminalSupport.Client;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TerminalPageTest {

    private static ShadowWebView web(TerminalActivity activity) {
        // The CordovaWebView sits in the private appView field, and its view is the WebView whose
        // shadow records loaded URLs and evaluated JavaScript.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        return shadowOf((WebView) appView.getView());
    }

    @Test
    public void pageUrlComesFromStoredSettings() throws Exception {
        ActivityController<TerminalActivity> terminal = startTerminal();
        // The defaults give localhost:81 and q=1. The value after api= varies, so only the prefix
        // is compared.
        assertTrue(web(terminal.get()).getLastLoadedUrl().startsWith("http://localhost:81?q=1&theme=&api="));
        stop(terminal, null);

        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(SettingsFragment.SERVER_IP, "127.0.0.1").putString(SettingsFragment.SERVER_PORT, "8081")
                .putString(SettingsFragment.TERMINAL_ID, "7").commit();
        // The terminal is started afresh so that the changed settings are read.
        terminal = startTerminal();
        assertTrue(web(terminal.get()).getLastLoadedUrl().startsWith("http://127.0.0.1:8081?q=7&theme=&api="));
        stop(terminal, null);
    }

    @Test
    public void codeReachesWebSocketClientsAndPage() throws Exception {
        ActivityController<TerminalActivity> terminal = startTerminal();
        Client client = new Client();
        await(() -> !client.isClosed());
        for (CodeConsumer consumer : terminal.get().consumers) {
            // Writing to every consumer sends the code both to websocket clients and to the page;
            // the quote and the backslash exercise escaping.
            consumer.Write("C-\"7\\1");
        }
        assertEquals("C-\"7\\1", client.next());
        // Each quote and backslash in the URL gets a backslash before it, so the code stays a
        // single JavaScript string literal.
        assertEquals("javascript: cardScanned(\"C-\\\"7\\\\1\")", web(terminal.get()).getLastLoadedUrl());
        stop(terminal, null); // closes the server while the client is still connected
        await(client::isClosed);
    }

    @Test
    public void javascriptBridgeOpensSendsAndCloses() throws Exception {
        ActivityController<TerminalActivity> terminal = startTerminal();
        ShadowWebView web = web(terminal.get());
        WebsocketOutput bridge = (WebsocketOutput) web.getJavascriptInterface("JSWebsocketConnection");

        // construct opens a connection named pos. The onopen callback is posted to the main
        // looper, so it only runs after idle.
        bridge.construct("pos");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window['posCallback']('onopen',null);", web.getLastEvaluatedJavascript());

        bridge.Write("4711");
        shadowOf(Looper.getMainLooper()).idle();
        // Only the start is compared because the message text follows it.
        assertTrue(web.getLastEvaluatedJavascript().startsWith("window['posCallback']('onmessage','"));

        // Invalid JSON must not break the bridge: close still runs and reports onclose.
        bridge.send("pos", "{not json");
        bridge.close("pos");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window['posCallback']('onclose',null);", web.getLastEvaluatedJavascript());
        // After close, a write no longer reaches the page, so the last evaluated JavaScript is
        // still the onclose call.
        bridge.Write("4712");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window['posCallback']('onclose',null);", web.getLastEvaluatedJavascript());
        stop(terminal, null);
    }

    @Test
    public void coverPageShowsOnPresentationDisplayWhileResumed() throws Exception {
        ActivityController<TerminalActivity> terminal = startTerminal();
        // Without a presentation display no cover is created.
        assertNull(terminal.get()._customerFacedDisplay);
        terminal.pause();

        ShadowDisplayManager.addDisplay("w640dp-h480dp", 2); // Display.TYPE_EXTERNAL, a presentation display
        // The cover is looked for on resume, so the display added while paused is found now.
        terminal.resume();
        Dialog cover = terminal.get()._customerFacedDisplay;
        assertTrue(cover instanceof CustomerfacedDisplay && cover.isShowing());
        // Pausing hides the cover while the same dialog object is kept.
        terminal.pause();
        assertFalse(cover.isShowing());
        terminal.stop().destroy();
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        ActivityController<TerminalActivity> terminal = startTerminal();
        // The first back press only shows the hint toast.
        terminal.get().onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(terminal.get().isFinishing());
        // 2.1 seconds pass, more than the two-second window, so the next back press counts as a
        // first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        terminal.get().onBackPressed();
        assertFalse(terminal.get().isFinishing());
        // A second press within the window finishes the activity.
        terminal.get().onBackPressed();
        assertTrue(terminal.get().isFinishing());
        stop(terminal, null);
    }
}
