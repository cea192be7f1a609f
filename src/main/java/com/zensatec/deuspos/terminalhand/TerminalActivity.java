/*
 * Hosts the point-of-sale web page in a Cordova WebView and feeds it codes read from Mifare
 * Classic cards, which arrive from USB PC/SC readers, the NFC adapter or an A26 reader. Every
 * reader path ends in TryReadTag, which remembers the card as lastKnownTag and reads one block on
 * a worker thread. The result goes, on the UI thread, to each CodeConsumer: the page output and a
 * local websocket server. Through the websocket the page can ask for the current card to be
 * written or for an ESC/P job to be sent to a network printer. onResume attaches the USB listener,
 * NFC dispatch and a customer-facing second screen, and onPause detaches them.
 */
package com.zensatec.deuspos.terminalhand;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRouter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.zensatec.PrinterThread;
import com.zensatec.deus_rfid_lib.PCSC.MifareClassicInterface;
import com.zensatec.deus_rfid_lib.PCSC.MifareClassicInterfaceA26;
import com.zensatec.deus_rfid_lib.PCSC.MifareClassicInterfaceAndroidNFCTag;
import com.zensatec.deus_rfid_lib.PCSC.UsbReadersManager;
import com.zensatec.events.TicketScannerActivity;
import com.zensatec.events.TicketScannerCordovaPlugin;
import com.zensatec.utils.WriteTagTask;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;

/**
 * WebsocketOutput.IListener brings encode and print requests from the page, and ReaderCallback
 * receives tags while NFC reader mode is on.
 */
public class TerminalActivity extends CordovaActivity implements WebsocketOutput.IListener, NfcAdapter.ReaderCallback {
    private static final String TAG = "TerminalActivity";
    USBListener _usbListener;
    UsbReadersManager _usbReaders;
    /**
     * Created in StartConsumers, so it is null before onCreate; the page output is added at once
     * and the websocket output later, when OpenServerTask finishes on the UI thread.
     */
    ArrayList<CodeConsumer> consumers;
    /**
     * Card that a write request goes to; set whenever a read starts and cleared when any reader
     * reports the card gone, so OnEncodeCard does nothing without a card present.
     */
    MifareClassicInterface lastKnownTag;


    /**
     * Only card presence and removal do work; the reader connect and disconnect events are just
     * logged.
     */
    private class USBListener implements UsbReadersManager.Listener{

        @Override
        public void OnUsbReaderAvailable() {
            Log.d(TAG, "OnUsbReaderAvailable: ");
        }

        @Override
        public void OnUsbReaderNotAvailable() {
            Log.d(TAG, "OnUsbReaderNotAvailable: ");
        }

        @Override

        public void OnUsbReaderConnected() {
            Log.d(TAG, "OnUsbReaderConnected: ");
        }

        @Override
        public void OnUsbReaderDisconnected() {
            Log.d(TAG, "OnUsbReaderDisconnected: ");
        }

        @Override
        public void OnUsbReaderFailedToConnect() {
            Log.d(TAG, "OnUsbReaderFailedToConnect: ");
        }

        @Override
        public void OnUsbReaderFailedToDisconnect() {
            Log.d(TAG, "OnUsbReaderFailedToDisconnect: ");
        }

        /**
         * Invoked when a card has been presented to a reader slot; tries to read it.
         *
         * @param cardReaderSlotNum
         *            The slot number that has received the card.
         */
        @Override
        public void OnCardPresent(int cardReaderSlotNum) {
            Log.d(TAG, "OnCardPresent: ");
            try {
                // Any exception is printed and swallowed, so a card that can't be opened in this
                // slot does not escape the reader callback.
                TryReadTag(_usbReaders.MifareClassicInterface(cardReaderSlotNum));
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        /**
         * Invoked when a card has been removed from its reader slot.
         *
         * @param cardReaderSlotNum
         *            The slot number of the card that has been removed.
         */
        @Override
        public void OnCardAbsent(int cardReaderSlotNum) {
            Log.d(TAG, "OnCardAbsent: ");
            // Clearing it stops a later encode request from targeting a card that is no longer on
            // the reader.
            lastKnownTag = null;
        }
    }
    private static final boolean AUTO_HIDE = true;
    /**
     * Set only when a second display was found; StopCoverpage dismisses it.
     */
    Presentation _customerFacedDisplay = null;
    private static final int UI_ANIMATION_DELAY = 300;
    private final Handler mHideHandler = new Handler();
    private View mContentView;
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    };
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    /**
     * True for two seconds after the first Back press; a second press inside that window leaves
     * the activity.
     */
    boolean  doubleBackToExitPressedOnce = false;
    /**
     * Stage name of the last card operation, used only to prefix the error toast in readTag.
     */
    String op = "";
    /**
     * Stays null while an NFC adapter exists, because onResume only tries the A26 reader when
     * there is none.
     */
    MifareClassicInterfaceA26 _a26Device = null;

    /**
     * Shows CustomerfacedDisplay on the display of the selected live-video route; with no such
     * route or display nothing is shown and the field keeps its old value.
     */
    void StartCoverpage() {
        MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        if (route != null) {
            Display presentationDisplay = route.getPresentationDisplay();
            if (presentationDisplay != null) {
                // Initialise a new Presentation for the Display
                Presentation presentation = new CustomerfacedDisplay(this, presentationDisplay);

                presentation.show();
                _customerFacedDisplay=presentation;

            }
        }
    }

    void StopCoverpage(){
        if(_customerFacedDisplay!=null)_customerFacedDisplay.dismiss();
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        // The posted Runnable resets the flag after 2000 ms, so two presses further apart only
        // show the toast again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    @Override
    public void OnEncodeCard(String code){
        // Without a known card the request is dropped silently.
        if(lastKnownTag!=null){
            // The thread pool executor lets the write run at once instead of queueing behind tasks
            // on the serial default executor.
            new WriteCustomerTagTask(lastKnownTag, code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void OnPrintESCP(String base64){
        String printerIp = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString(SettingsFragment.PRINTER_IP, "localhost");
        // Printing goes ahead only if the local PrinterThread is listening or a remote printer
        // address is set; with the default "localhost" and no listener the job is dropped.
        if (PrinterThread.IsListening || !printerIp.equals("localhost")) {
            try {
                byte[] printCommands = Base64.decode(base64, Base64.DEFAULT);

                // PRINTER_IP may be given as "host:port"
                String printerHost = printerIp;
                Integer printerPort = PrinterThread.PRINTER_PORT;
                // A value such as "prn:9100" splits into host "prn" and port 9100; without a colon
                // the host is the whole value and PrinterThread.PRINTER_PORT is used.
                if (printerIp.contains(":")) {
                    printerHost = printerIp.split(":")[0];
                    printerPort = Integer.parseInt(printerIp.split(":")[1]);
                }

                SendDataToSocket(printCommands, printerHost, printerPort);
            }
            catch (Exception ex)
            {
                // Bad Base64 or a bad port number ends up here and is only logged.
                SentryLogcatAdapter.e(TAG, "OnPrintESCP: ", ex);
            }
        }
    }

    /**
     * Opens a new connection for each job, writes every byte and flushes; lookup and connection
     * errors are logged, not passed to the caller.
     */
    private void SendDataToSocket(byte[] data, String address, Integer port) {
        try {
            InetAddress serverAddr = InetAddress.getByName(address);
            // Закрываем сокет, также при ошибке
            try (Socket socket = new Socket(serverAddr, port)) {
                // Получаем выходной поток сокета
                DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
                // Записываем данные в выходной поток
                outputStream.write(data);
                outputStream.flush();
            }
        } catch (Exception ex) {
            SentryLogcatAdapter.e(TAG, "SendDataToSocket:", ex);
        }
    }

    /**
     * Writes a code given by the page to the card; obtainCode hands the stored code to
     * WriteTagTask.
     */
    final class WriteCustomerTagTask extends WriteTagTask {
        String code;

        public WriteCustomerTagTask(MifareClassicInterface tag, String code) {
            super(tag);
            this.code = code;
        }

        @Override
        protected String obtainCode() {
            return code;
        }

        @Override
        protected void onPostExecute(String result) {
            // After the base class handles the result, the written code is pushed to every
            // consumer as if it had just been read.
            super.onPostExecute(result);
            for (CodeConsumer cc : consumers) {
                cc.Write(code);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _usbListener = new USBListener();
        mContentView = findViewById(android.R.id.content);
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        String serverIp = preferences.getString(SettingsFragment.SERVER_IP, "localhost");
        String serverPort = preferences.getString(SettingsFragment.SERVER_PORT, "81");
        String terminalId = preferences.getString(SettingsFragment.TERMINAL_ID, "1");
        String theme = preferences.getString(SettingsFragment.THEME, "");
        // Sent as the api query parameter of the page URL.
        String api = "authorizationkey";


        String url = "http://" + serverIp + ":" + serverPort + "?q="+terminalId+"&theme="+theme+"&api="+api;

        // The readers manager exists from here until onDestroy closes it, but its listener is only
        // attached between onResume and onPause.
        _usbReaders = new UsbReadersManager(this);
        View decorView = getWindow().getDecorView();
// Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        loadUrl(url);
        // Runs after loadUrl because CordovaActivity.loadUrl creates appView when it is still
        // null, and StartConsumers needs appView.
        StartConsumers();
    }

    private void StartConsumers() {
        consumers = new ArrayList<CodeConsumer>();
        consumers.add(new WebPageOutput(appView));
        try {
            // The cast needs the system WebView engine; any failure is logged and the page output
            // stays the only consumer.
            SystemWebView webView = (SystemWebView) super.appView.getView();
            new OpenServerTask(webView).execute();
        } catch (Exception ex) {
            SentryLogcatAdapter.e(TAG, "onCreate: ", ex);
        }
    }

    /**
     * Starts the websocket server off the UI thread and hands it to the activity once it is
     * running.
     */
    final class OpenServerTask extends AsyncTask<InetSocketAddress, Void, WebsocketOutput> {
        WebView webView;

        public OpenServerTask(WebView view) {
            webView = view;
        }

        @Override
        protected WebsocketOutput doInBackground(InetSocketAddress... params) {
            // The server listens on localhost port 5005 and reports page requests back to this
            // activity as its IListener.
            WebsocketOutput websocketOutput = new WebsocketOutput(webView, new InetSocketAddress("localhost", 5005), TerminalActivity.this);
            websocketOutput.start();
            return websocketOutput;
        }

        @Override
        protected void onPostExecute(WebsocketOutput websocketOutput) {
            // Runs on the UI thread, like the loops over consumers, and also exposes the server to
            // page scripts as JSWebsocketConnection.
            consumers.add(websocketOutput);
            webView.addJavascriptInterface(websocketOutput, "JSWebsocketConnection");
        }
    }

    @Override
    public void onDestroy() {
        // Every consumer is closed before the A26 reader is powered off and the USB readers are
        // closed.
        super.onDestroy();
        for (CodeConsumer cc : consumers) {
            cc.Close();
        }
        consumers.clear();
        lastKnownTag = null;
        if (_a26Device!=null) {
            _a26Device.PowerOff();
            _a26Device.RemoveListener();
            _a26Device = null;
        }
        if (_usbReaders!=null) {
            _usbReaders.RemoveListener(_usbListener);
            _usbReaders.Close();
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: ");
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                Log.d(TAG, "Tech List: " + Arrays.toString(tag.getTechList()));
                // Only tags that list MifareClassic are read; any other tag is just logged.
                if(Arrays.asList(tag.getTechList()).contains( "android.nfc.tech.MifareClassic"))
                    TryReadTag(new MifareClassicInterfaceAndroidNFCTag(tag));
            }
    }

    /**
     * lastKnownTag is set before the read starts, so a write can still target the card when the
     * read fails.
     */
    private void TryReadTag(MifareClassicInterface tag) {
        lastKnownTag = tag;
        new ReadTagTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag);
    }

    final class ReadTagTask extends AsyncTask<MifareClassicInterface, Void, String> {

        @Override
        protected String doInBackground(MifareClassicInterface... params) {
            // Called with no tag, the task yields an empty code, which consumers receive as
            // Presented.
            if(params.length==0) return "";
            String code = readTag(params[0]);
            Log.d(TAG, "readTag: " + code);
            return code;
        }

        @Override
        protected void onPostExecute(String code) {
            // A non-empty code goes to each consumer's Write; an empty one, from an unreadable
            // card or no consumers, only signals Presented.
            if (code.length() > 0) {
                for (CodeConsumer cc : consumers) {
                    cc.Write(code);
                }
            } else {
                for (CodeConsumer cc : consumers) {
                    cc.Presented();
                }
            }
        }
    }

    /**
     * Returns the text stored in one block of sector 2, or "" on any failure; it runs on a worker
     * thread, so the error toasts go through runOnUiThread.
     */
    private String readTag(MifareClassicInterface mfc) {
        // With no consumers nothing would receive the code, so the card is not touched.
        if (consumers == null || consumers.size() <= 0) return "";
        final int block = 0;
        final int sector = 2;
        final int blockspersector = 4;
        try {
            op = "auth call";
            // Authenticates sector 2 with Key A using the fixed byte array; if this throws, the
            // toast reads "auth call:" and the message.
            mfc.authenticateSectorWithKeyA(sector, new byte[]{(byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 7, (byte) 128, (byte) 105, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255});
            op = "read call";
            // Absolute block number: 0 + 2 * 4 = 8, the first block of sector 2.
            byte[] bytes = mfc.readBlock(block + sector * blockspersector);
            // Blocks of any other length, or null, fall through to the empty result.
            if (bytes != null && (bytes.length == 16||bytes.length == 32)) {
                // the code ends at the first zero byte
                String codeToPush = new String(bytes);
                for (int i = 0; i < bytes.length;i++)
                    if(bytes[i]==0) {
                        // A block holding "AB12" followed by zero bytes gives "AB12"; a block
                        // without a zero keeps every byte.
                        codeToPush = codeToPush.substring(0,i);
                        break;
                    }
                Log.d(TAG, "readTag: " + codeToPush);
                return codeToPush;
            }
        } catch (TagLostException ex) {
            // A card taken away in mid-read shows the stage and the message but skips the stack
            // trace.
            runOnUiThread(() -> {
                        Toast.makeText(this, op + ":" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
            );
        }catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                        Toast.makeText(this, op + ":" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
            );
        }
        return "";
    }


    /**
     * Handles the ticket scanner result; other request codes, and results that are not RESULT_OK,
     * get no extra handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); // answers the plugin that started it
        if(resultCode == RESULT_OK){
            //QrCode Scanner
            if(requestCode == TicketScannerCordovaPlugin.TICKET_SCANNER_REQUEST)
            {
                String qrCode = data.getStringExtra(TicketScannerActivity.KEY_SCANNED_CONTENT);
                // Base64 keeps quotes and other characters in the scanned text from breaking the
                // JavaScript string passed to ticketQRCodeScanned.
                String encoded = Base64.encodeToString(qrCode.getBytes(), Base64.DEFAULT);
                appView.loadUrl("javascript: ticketQRCodeScanned(\"" + encoded + "\")");
                return;
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        StartCoverpage();

        if (_usbReaders!=null)
            _usbReaders.AddListener(_usbListener);
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null) {
            Intent intent = new Intent(getApplicationContext(), this.getClass());
            // SINGLE_TOP sends the dispatched tag intent to onNewIntent of this instance instead
            // of starting another activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent;
            int pintentFlags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 a PendingIntent must state its mutability; it is mutable here so
                // the system can attach the tag extras.
                pintentFlags = PendingIntent.FLAG_MUTABLE;
            }
            pendingIntent = PendingIntent.getActivity(this, 0, intent, pintentFlags );
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
            Bundle options = new Bundle();
            // The adapter checks every 250 ms whether the tag is still in range.
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
            // Reader mode sends NFC-A, B, F and V tags to onTagDiscovered.
            mNfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, options);
        }else if (_a26Device == null) {
            // no NFC adapter: fall back to the A26 reader, powered on once until destroyed
            try{
                MifareClassicInterfaceA26 a26Reader = new MifareClassicInterfaceA26();
                // The listener is attached only after power-on succeeds; CardDiscovered reads the
                // card and CardLost clears lastKnownTag.
                if(a26Reader.PowerOn(this)){
                    _a26Device = a26Reader;
                    a26Reader.SetListener(new MifareClassicInterfaceA26.Listener() {
                        @Override
                        public void CardDiscovered() {
                            TryReadTag(_a26Device);
                        }

                        @Override
                        public void CardLost() {
                            lastKnownTag=null;
                        }
                    });
                }
            }catch (NoClassDefFoundError ex){
                Log.d(TAG, "Class not found");
            }catch (UnsatisfiedLinkError ex){
                Log.d(TAG, "A64 dynamic library not found");
            }


        }
    }

    private void showWirelessSettings() {
        Toast.makeText(this, "You need to enable NFC", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(intent);
    }


    @Override
    public void onTagDiscovered(Tag tag) {
        String out = "";
        String lineSeparator = "--------------------";
        out += "NFC tag detected" + "\n";
        byte[] tagUid = tag.getId();
        // HexFormat is only available from Android 14, so on older versions the UID line is left
        // out.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            out += "Tag UID length: " + tagUid.length + " UID: " + HexFormat.of().formatHex(tagUid) + "\n";
        }
        String[] techlist = tag.getTechList();
        out += lineSeparator + "\n";
        out += "The TechList contains " + techlist.length + " entry/ies:" + "\n";
        for (int i = 0; i < techlist.length; i++) {
            out += "Entry " + i + ": " + techlist[i] + "\n";
        }
        out += lineSeparator + "\n";
        out += tag.toString() + "\n";
        out += lineSeparator + "\n";
// check for NfcA support
        NfcA nfcA = NfcA.get(tag);
        if (nfcA == null) {
            out += "This tag is NOT supporting the NfcA class" + "\n";
            out += lineSeparator + "\n";
        } else {
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mNfcAdapter != null) {
                // Ignores this tag while it stays in range and calls Gone on each consumer on the
                // main thread once it has been absent for 100 ms, so a card held still is read
                // once.
                mNfcAdapter.ignore(tag, 100, () -> {
                    for (CodeConsumer cc : consumers) {
                        cc.Gone();
                    }
                }, new Handler(Looper.getMainLooper()));
                TryReadTag(new MifareClassicInterfaceAndroidNFCTag(tag));
            }
            nfcA.getAtqa();
            byte sak = (byte) nfcA.getSak();
            int maxTransceiveLength = nfcA.getMaxTransceiveLength();
            out += "-= NfcA Technology =-" + "\n";
            out += "maxTransceiveLength: " + maxTransceiveLength + "\n";
            out += lineSeparator + "\n";
// try to connect the tag
            try {
                // Each technology is connected and closed in turn, since a tag allows one open
                // connection at a time.
                nfcA.connect();
                out += "Connected to the tag using NfcA technology" + "\n";
                out += lineSeparator + "\n";
                nfcA.close();
            } catch (IOException e) {
                out += "NfcA connect to tag IOException: " + e.getMessage() + "\n";
                out += lineSeparator + "\n";
            }
        }
        /**
         * instantiate a NfcV object and get the information
         */
        NfcV nfcV = NfcV.get(tag);
        if (nfcV == null) {
            out += "This tag is NOT supporting the NfcV class" + "\n";
            out += lineSeparator + "\n";
        } else {
            nfcV.getDsfId();
            int maxTransceiveLength = nfcV.getMaxTransceiveLength();
            out += "-= NfcV Technology =-" + "\n";
            out += "maxTransceiveLength: " + maxTransceiveLength + "\n";
            out += lineSeparator + "\n";
// try to connect the tag
            try {
                nfcV.connect();
                out += "Connected to the tag using NfcV technology" + "\n";
                out += lineSeparator + "\n";
                nfcV.close();
            } catch (IOException e) {
                out += "NfcV connect to tag IOException: " + e.getMessage() + "\n";
                out += lineSeparator + "\n";
            }
        }
        /**
         * instantiate a Ndef object and get the information
         */
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            out += "This tag is NOT supporting the NDEF class" + "\n";
            out += lineSeparator + "\n";
        } else {
// try to connect the tag
            try {
                ndef.connect();
                out += "Connected to the tag using NDEF technology" + "\n";
                out += lineSeparator + "\n";
// get the embedded NDEF message
                NdefMessage ndefMessage = ndef.getNdefMessage();
// get NDEF message as String
                String ndefMessageString = String.valueOf(ndefMessage);
// get NDEF message as byte array (a tag may hold none)
                byte[] ndefMessageBytes = ndefMessage == null ? null : ndefMessage.toByteArray();
                out += "NDEF message: " + ndefMessageString + "\n";
// get NDEF message as String from byte array
                if (ndefMessageBytes != null) {
                    out += "NDEF message: " + new String(ndefMessageBytes, StandardCharsets.UTF_8) + "\n";
                }
                out += lineSeparator + "\n";
                ndef.close();
            } catch (IOException e) {
                out += "NDEF connect to tag IOException: " + e.getMessage() + "\n";
                out += lineSeparator + "\n";
            } catch (FormatException e) {
                // A malformed NDEF message is logged here instead of ending the method.
                out += "NDEF connect to tag RunTimeException: " + e.getMessage() + "\n";
                out += lineSeparator + "\n";
            }
        }
        Log.d(TAG, out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StopCoverpage();
        if (_usbReaders!=null)
            _usbReaders.RemoveListener(_usbListener);
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null) {
            // Both dispatch modes are switched off because onResume turns both on.
            mNfcAdapter.disableForegroundDispatch(this);
            mNfcAdapter.disableReaderMode(this);
        }
    }
}
