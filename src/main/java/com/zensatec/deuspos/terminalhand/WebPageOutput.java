/*
 * Passes each code to the page through its JavaScript function cardScanned, escaped as a string
 * argument; the other consumer events do nothing here.
 */
package com.zensatec.deuspos.terminalhand;

import org.apache.cordova.CordovaWebView;

public class WebPageOutput implements CodeConsumer {
    CordovaWebView webView;
    WebPageOutput(CordovaWebView webView) {
        this.webView = webView;
    }
    @Override
    public void Write(String code) {
        // escape the code so it stays inside the JavaScript string literal
        String escaped = code == null ? null : code.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
        // Escaping backslashes first keeps the later quote escapes from being doubled.
        webView.loadUrl("javascript: cardScanned(\"" + escaped + "\")");
    }

    @Override
    public void Gone() {

    }

    @Override
    public void Presented() {

    }

    @Override
    public void Close() {

    }
}
