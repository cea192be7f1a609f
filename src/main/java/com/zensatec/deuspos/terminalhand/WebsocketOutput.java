/*
 * Runs a WebSocket server that also serves pages inside the given WebView through a JavaScript
 * bridge, and keeps both kinds of client in one list guarded by the list's own lock. Network
 * clients are added in onOpen and dropped in onClose. Page clients are added by construct and
 * dropped by close, keyed by the listener name they registered. Write, Gone and Presented
 * broadcast to every listed client, and text arriving from either side goes through onMessage,
 * which forwards "print" and "enc" commands to the IListener.
 */
package com.zensatec.deuspos.terminalhand;

import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class WebsocketOutput extends WebSocketServer implements CodeConsumer {
    private static final String TAG = "WebsocketOutput";

    private WebView webView;

    private ArrayList<IWebsocket> connections = new ArrayList<>();

    private IListener listener;

    /**
     * Page messages take the same path as network ones; onMessage never reads its socket argument,
     * so null is passed and the connection id plays no part.
     */
    @JavascriptInterface
    public void send(String ConnectionId,String FromJSValue) {
        onMessage(null,FromJSValue);
    }
    @JavascriptInterface
    public void close(String ConnectionId) {
        synchronized (connections) {
            // A string id can only match a page client whose listener name equals it, because
            // network clients compare by socket identity.
            for (IWebsocket c:connections) {
                if (c.Is(ConnectionId)) {
                    connections.remove(c);
                    c.close();
                    // Stopping right after the removal matters: advancing the for-each iterator
                    // over the changed list would throw ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    @JavascriptInterface
    public void construct(String JSListener) {
        JSWebsocketConnection conn;
        synchronized (connections) {
            conn=new JSWebsocketConnection(webView,JSListener);
            connections.add(conn);
        }
        // Fired outside the lock; it only posts script to the WebView, so the page gets its onopen
        // event later, on the WebView's thread.
        conn.onOpen();
    }

    public WebsocketOutput(WebView wv,InetSocketAddress address, IListener listener) {
        super(address);
        // Lets the terminal bind the port again while closed connections of its last run linger.
        setReuseAddr(true);
        webView=wv;
        this.listener=listener;
    }


    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (connections) {
            connections.add(new WSWebsocketConnection(conn));
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (connections) {
            for (IWebsocket c:connections) {
                // Only the wrapper holding this very socket matches, by identity.
                if (c.Is(conn)) {
                    connections.remove(c);
                    break;
                }
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
        JSONObject obj=new JSONObject(message);
         // The "c" field selects the command: "print" passes "data" to OnPrintESCP and "enc"
         // passes "code" to OnEncodeCard. A missing field becomes an empty string, and other
         // commands or a null listener are ignored.
         if (obj.optString("c","").equals("print")) {
             if (listener!=null)
                listener.OnPrintESCP(obj.optString("data",""));
         }
         if (obj.optString("c","").equals("enc")) {
             if (listener!=null)
                listener.OnEncodeCard(obj.optString("code",""));
         }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "onMessage: "+message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {

    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        SentryLogcatAdapter.e(TAG, "onError: ", ex);
    }

    @Override
    public void onStart() {
        setConnectionLostTimeout(1000);
    }

    @Override
    public void Write(String code) {
        // Network clients get the code unchanged, while page clients get it wrapped as {"data":
        // code} by their send.
        synchronized (connections) {
            for (IWebsocket conn:connections) {
                conn.send(code);
            }
        }

    }

    @Override
    public void Gone() {
        synchronized (connections) {
            for (IWebsocket conn:connections) {
                // Status goes through send as well, so a page client receives it wrapped inside a
                // "data" field, not as a bare object.
                String status = "{\"cmd\":\"onCardStatusChanged\",\"status\":\"absent\"}";
                conn.send(status);
            }
        }
    }

    @Override
    public void Presented() {
        synchronized (connections) {
            for (IWebsocket conn:connections) {
                String status = "{\"cmd\":\"onCardStatusChanged\",\"status\":\"present\"}";
                conn.send(status);
            }
        }
    }

    @Override
    public void Close() {
        // Closing takes each socket's lock, and a socket closing on its own holds that lock while
        // onClose waits for connections: so close them and stop outside the connections lock.
        ArrayList<IWebsocket> open;
        synchronized (connections) {
            open = new ArrayList<>(connections);
            connections.clear();
        }
        for (IWebsocket conn:open) {
            conn.close();
        }
        try {
            stop();
        } catch (Exception ex) {
            SentryLogcatAdapter.e(TAG, "Close: ", ex);
        }
    }

    /**
     * send may wrap the value for its client and sendRAW never does; Is matches either a listener
     * name or a socket, depending on the kind of client.
     */
    interface IWebsocket {
        public void send(String value);
        public void sendRAW(String value);
        public void close();
        public boolean Is(Object wsConnection);
    }

    public final class JSWebsocketConnection implements IWebsocket {
        String JSListener;
        WebView wv;
        JSWebsocketConnection(WebView wv, String JSListener) {
            this.JSListener=JSListener;
            this.wv=wv;
        }

        @Override
        public void send(String value) {
            // JSONObject.quote escapes the value, so abc becomes {"data":"abc"} and embedded
            // quotes stay inside the string.
            sendRAW("{\"data\":"+JSONObject.quote(value)+"}");
        }

        @Override
        public void sendRAW(String value) {
            fireevent("onmessage",value);
        }

        public void onOpen() {
            fireevent("onopen",null);
        }

        /**
         * Builds a call to window[name + "Callback"](event, payload) and runs it on the WebView's
         * thread. The payload is Base64 of the UTF-8 text, which contains no quotes or newlines,
         * or the literal null. For listener "cb", event onmessage and text "hi" the script is
         * window['cbCallback']('onmessage','aGk=');
         */
        public void fireevent(final String event,final String s) {
            wv.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String encoded="null";
                        if (s!=null) {
                            encoded="'"+Base64.encodeToString(s.getBytes("UTF-8"),Base64.NO_WRAP)+"'";
                        }
                        final String func = "window["+toJSStringLiteral(JSListener+"Callback")+"]('"+ event + "'," + encoded + ");";

                    wv.evaluateJavascript(func, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d(TAG, "onReceiveValue: "+s);
                        }
                    });
                    } catch (Exception ex) {
                        SentryLogcatAdapter.e(TAG, "run: ", ex);
                    }
                }
            });
        }

        private String toJSStringLiteral(String s) {
            StringBuilder sb = new StringBuilder("'");
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_' || ch == '$') {
                    sb.append(ch);
                } else {
                    sb.append(String.format("\\u%04x", (int) ch));
                }
            }
            return sb.append("'").toString();
        }

        @Override
        public void close() {
            // Only tells the page through an onclose event; no other state is held for a page
            // client.
            fireevent("onclose",null);
        }

        @Override
        public boolean Is(Object wsConnection) {
            return JSListener.equals(wsConnection);
        }
    }

    class WSWebsocketConnection implements IWebsocket {
        WebSocket connection;

        WSWebsocketConnection(WebSocket connection) {
            this.connection=connection;
        }

        @Override
        public void send(String value) {
            connection.send(value);
        }

        @Override
        public void sendRAW(String value) {
            connection.send(value);
        }

        @Override
        public void close() {
            connection.close();
        }

        @Override
        public boolean Is(Object wsConnection) {
            return connection==wsConnection;
        }
    }

    /**
     * Receives the commands parsed in onMessage, with empty strings for missing fields.
     */
    interface IListener {
        public void OnPrintESCP(String data);
        public void OnEncodeCard(String code);
    }
}
