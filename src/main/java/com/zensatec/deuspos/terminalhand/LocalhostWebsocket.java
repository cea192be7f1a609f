/*
 * Gives JavaScript in a WebView a callable send(String) method through @JavascriptInterface.
 */
package com.zensatec.deuspos.terminalhand;

import android.webkit.JavascriptInterface;

public class LocalhostWebsocket {

    public LocalhostWebsocket() {
    }

    @JavascriptInterface
    public void send(String payload) {
    }
}
