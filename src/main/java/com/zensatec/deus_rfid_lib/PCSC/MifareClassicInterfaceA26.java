/*
 * Drives a MIFARE Classic card through the vpos POS API. PowerOn opens the reader and starts a
 * polling thread. That thread tracks the card serial in a shared volatile field, drives the status
 * LEDs and posts messages to a main-looper handler, which calls the Listener. The card operations
 * use that serial and that handler, so PowerOn must succeed before authenticateSectorWithKeyA,
 * writeBlock or readBlock is called. PowerOff sets the stop flag that ends the poller.
 */
package com.zensatec.deus_rfid_lib.PCSC;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zensatec.utils.Utils;

import io.sentry.android.core.SentryLogcatAdapter;

import vpos.apipackage.Picc;
import vpos.apipackage.PosApiHelper;

public class MifareClassicInterfaceA26 implements MifareClassicInterface {

    private static final String TAG = "MifareClassicInterfaceA";
    static final int LOOKING_CARD_LED = 1;
    static final int HAS_CARD_LED = 2;
    static final int READ_CARD_LED = 3;
    static final int FAILED_CARD_LED = 4;
    static final int NOTIFICATION_LED_DURATION = 1000;

    /**
     * Toggled between 0 and 1 on each poll that finds no card, which makes LOOKING_CARD_LED blink.
     */
    int pollLED = 0;

    /**
     * Serial of the card in the field, or null. The poller writes it; the handler and
     * authenticateSectorWithKeyA read it.
     */
    volatile byte[] serial;
    private PosApiHelper posApiHelper;
    private volatile boolean stop = false;
    Listener _listener;
    private Handler _handler;
    TurnOffLEDRunnable FailLEDOff;
    TurnOffLEDRunnable OkLEDOff;

    public void SetListener(Listener l){
        _listener = l;
    }

    public void RemoveListener(){
        _listener = null;
    }

    @Override
    public void disconnect() {
        PowerOff();
    }

    /**
     * The poller reads stop only at the top of its loop, so it can run one more pass after this
     * returns.
     */
    public void PowerOff(){
        Picc.Lib_PiccClose();
        stop = true;
    }

    public boolean PowerOn(Context context){
        posApiHelper = PosApiHelper.getInstance();

        int ret = posApiHelper.PiccOpen();
        // Cleared before the result is checked. A failed open returns false without starting a
        // poller or creating the handler and the LED runnables.
        stop = false;

        if(ret != 0){
            SentryLogcatAdapter.e(TAG, "PowerOn: Failed to poweron NFC reader");
            return false;
        }

        FailLEDOff = new TurnOffLEDRunnable(FAILED_CARD_LED);
        OkLEDOff = new TurnOffLEDRunnable(READ_CARD_LED);

        int pollingInterval = 150;

        // The message code is not read. The callback is chosen by serial at handling time:
        // CardDiscovered when it is non-null, CardLost when it is null.
        _handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message inputMessage) {
                // Notify about card discovered
                if(serial != null){
                    if(_listener != null)
                        _listener.CardDiscovered();

                // Notify about card lost
                }else{
                    if(_listener != null)
                        _listener.CardLost();
                }
            }
        };

        Thread th = new Thread() {
            public void run() {
                try {
                    while(true){
                        if(stop)
                            break;

                        byte[] cardType = new byte[3];
                        byte[] serialNo = new byte[50];

                        if(serial == null){
                            posApiHelper.SysSetLedMode(LOOKING_CARD_LED, pollLED);
                            pollLED  = 1 - pollLED;
                        }else{
                            posApiHelper.SysSetLedMode(LOOKING_CARD_LED, 0);
                        }

                        // A return of 0 means a card answered, and serialNo then holds its serial.
                        int ret = posApiHelper.PiccCheck((byte)0x41, cardType, serialNo);
                        if(ret == 0) {

                            posApiHelper.SysSetLedMode(HAS_CARD_LED, 1);

                            if(serial != null){

                                // Only the first four serial bytes are compared. On the first
                                // difference the new serial is stored and one discovery message is
                                // sent; an unchanged card sends nothing.
                                for(int i = 0; i < 4; i++){
                                    if(serial[i] != serialNo[i]){
                                        serial = serialNo;
                                        posApiHelper.SysBeep();
                                        // Notify UI
                                        Message m = _handler.obtainMessage(1);
                                        _handler.sendMessage(m);
                                        break;
                                    }
                                }

                            }else{
                                serial = serialNo;
                                posApiHelper.SysBeep();
                                // Notify UI
                                Message m = _handler.obtainMessage(1);
                                _handler.sendMessage(m);
                            }

                            Log.d(TAG, String.format("run: Type:%s, Serial:%s", Utils.bytesToHex(cardType), Utils.bytesToHex(serialNo)));
                            // With a card present, each pass waits 100 ms plus the 150 ms
                            // interval, 250 ms in all.
                            sleep(100);
                        }else{

                            // Only a change from card to no card sends a lost message, so repeated
                            // empty polls send nothing.
                            if(serial != null) {
                                serial = null;
                                // Notify UI
                                Message m = _handler.obtainMessage(0);
                                _handler.sendMessage(m);
                            }

                            posApiHelper.SysSetLedMode(HAS_CARD_LED, 0);
                            SentryLogcatAdapter.e(TAG, "run: Failed to check PICC");
                        }

                        sleep(pollingInterval);
                    }

                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        };
        th.start();

        return true;
    }

    @Override
    public void authenticateSectorWithKeyA(int sector,byte[] keya) throws Exception {

        // The key is passed on with one extra zero byte, e.g. six key bytes become seven.
        byte[] key = new byte[keya.length + 1];
        for(int i =0; i < keya.length; i++)
            key[i] = keya[i];
        key[keya.length] = 0;

        // Sector n is addressed by its first block, n*4, so sector 3 uses block 12; the current
        // serial from the poller is passed along with it.
        int res = posApiHelper.PiccM1Authority((byte)0x0A, (byte) (sector*4), key, serial);
        if(res != 0){
            posApiHelper.SysSetLedMode(FAILED_CARD_LED, 1);
            // FailLEDOff turns the failure LED off on the main looper after
            // NOTIFICATION_LED_DURATION, 1000 ms.
            _handler.postDelayed(FailLEDOff, NOTIFICATION_LED_DURATION);
            throw new Exception("Not authorized");
        }

    }

    @Override
    public void writeBlock(int privBlockId, byte[] data) throws Exception {
        int res;

        // Locking on this keeps a write from running while readBlock closes and reopens the
        // reader.
        synchronized (this) {
            res = posApiHelper.PiccM1WriteBlock(privBlockId, data);
        }

        if (res != 0) {
            posApiHelper.SysSetLedMode(FAILED_CARD_LED, 1);
            _handler.postDelayed(FailLEDOff, NOTIFICATION_LED_DURATION);
            throw new Exception("Failed to write block " + privBlockId);
        }
    }

    @Override
    public byte[] readBlock(int privBlockId) throws Exception {
        byte[] data1 = new byte[16];
        byte[] data2 = new byte[16];

        synchronized (this) {
            int res = posApiHelper.PiccM1ReadBlock((byte) privBlockId, data1);
            // Both blocks are read, the reader is closed and reopened, and only then are the two
            // results checked, all under the same lock.
            int res2 = posApiHelper.PiccM1ReadBlock((byte) privBlockId + 1, data2);
            posApiHelper.PiccClose();
            posApiHelper.PiccOpen();

            if (res == 0 && res2 == 0) {
                posApiHelper.SysSetLedMode(READ_CARD_LED, 1);
                _handler.postDelayed(OkLEDOff, NOTIFICATION_LED_DURATION);
                posApiHelper.SysBeep();

            } else {
                posApiHelper.SysSetLedMode(FAILED_CARD_LED, 1);
                _handler.postDelayed(FailLEDOff, NOTIFICATION_LED_DURATION);
                throw new Exception("Failed to read block " + privBlockId);
            }
        }

        byte[] result = new byte[32];
        // Indexes 0 to 15 take data1[i] and indexes 16 to 31 take data2[i-16], so reading block 4
        // fills the two halves with blocks 4 and 5.
        for(int i = 0; i < 32; i++){
            if(i / 16 == 0)
                result[i] = data1[i % 16];
            else
                result[i] = data2[i % 16];
        }

        return result;
    }

    /**
     * Posted with postDelayed to switch the given LED off on the main looper.
     */
    private class TurnOffLEDRunnable implements Runnable{
        private int ledId = 0;

        public TurnOffLEDRunnable(int LEDId){
            ledId = LEDId;
        }

        @Override
        public void run() {
            posApiHelper.SysSetLedMode(ledId, 0);
        }
    }

    public interface Listener{
        void CardDiscovered();
        void CardLost();
    }
}
