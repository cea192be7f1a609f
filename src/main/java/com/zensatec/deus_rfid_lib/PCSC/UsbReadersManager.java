/*
 * Finds attached USB smart-card readers that the ACS Reader library supports, asks the user for
 * USB permission, opens the first one, and passes reader and card events on to registered
 * listeners. The constructor registers one broadcast receiver for the permission result and for
 * attach and detach events, scans the devices and starts opening the first supported one. Grant,
 * attach and detach broadcasts then go back through refreshAvailableDevices and TryOpenTask.
 * Opening and closing run in AsyncTasks whose onPostExecute notifies listeners, and card state
 * changes arrive through ACSUSBCardListener. Close is the only place the receiver is unregistered.
 */
package com.zensatec.deus_rfid_lib.PCSC;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;

import java.util.ArrayList;
import java.util.List;

public class UsbReadersManager {
    /**
     * The PendingIntent and the receiver's filter both use this action, so the grant result is
     * delivered to _receiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.zensatec.deus_rfid_lib.USB_PERMISSION";

    private UsbManager _manager;
    private Reader _acsReader;
    private Context _context;
    /**
     * Built once in the constructor and passed to requestPermission, so the user's answer comes
     * back as an ACTION_USB_PERMISSION broadcast.
     */
    PendingIntent _permissionIntent;
    /**
     * Attached devices that the Reader reports as supported, rebuilt from scratch on each refresh;
     * index 0 is the one opened by default.
     */
    List<UsbDevice> _availableDevices          = new ArrayList<>();
    /**
     * AddListener skips a listener already present by equals, so each listener hears each event
     * once.
     */
    List<Listener> _listeners                  = new ArrayList<>();

    /**
     * One instance, registered under two filters in the constructor, handles the permission,
     * attach and detach broadcasts.
     */
    UsbBroadcastReceiver _receiver =  new UsbBroadcastReceiver();

    /**
     * Connected and FailedToConnect come from OpenTask, Disconnected and FailedToDisconnect come
     * from CloseTask or Close, Available and NotAvailable come from the permission result, and the
     * card events carry the reader slot number.
     */
    public interface Listener {
        void OnUsbReaderAvailable();
        void OnUsbReaderNotAvailable();
        void OnUsbReaderConnected();
        void OnUsbReaderDisconnected();
        void OnUsbReaderFailedToConnect();
        void OnUsbReaderFailedToDisconnect();
        void OnCardPresent(int slotNum);
        void OnCardAbsent(int slotNum);
    }

    public UsbReadersManager(Context ctx) {
        _context = ctx;
        _manager = ((UsbManager)ctx.getSystemService(Context.USB_SERVICE));
        _acsReader = new Reader(_manager);

        // Set before any open, so the card events that follow a successful connection reach the
        // listeners.
        _acsReader.setOnStateChangeListener(new ACSUSBCardListener());

        // From Android 12 a PendingIntent must declare its mutability. The system fills the device
        // and the grant into this one, so it is mutable, and explicit as Android 14 needs then.
        int pendingFlags = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlags = PendingIntent.FLAG_MUTABLE;
        }

        _permissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName()), pendingFlags);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(_receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(_receiver, filter);
        }

        IntentFilter filterDevices = new IntentFilter();
        filterDevices.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filterDevices.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Same receiver object with a second filter, so attach and detach broadcasts also land
            // in onReceive.
            ctx.registerReceiver(_receiver, filterDevices, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(_receiver, filterDevices);
        }

        // The scan runs after both registrations, so a device plugged in after this point still
        // arrives as an attach broadcast.
        refreshAvailableDevices();

        // Only the first supported device is tried; with none attached, nothing opens until an
        // attach or grant broadcast arrives.
        if (_availableDevices.size() > 0) {
            TryOpenTask(_availableDevices.get(0));
        }
    }

    /**
     * Unregisters the receiver. Listeners hear OnUsbReaderDisconnected only if the reader was
     * open, so a second call does nothing.
     */
    public void Close() {
        if (_context != null) {
            _context.unregisterReceiver(_receiver);
            _context = null;
        }
        if (_acsReader != null && _acsReader.isOpened()) {
            _acsReader.close();

            for (Listener l : _listeners) {
                l.OnUsbReaderDisconnected();
            }
        }
    }

    public void AddListener(Listener listener) {
        if (!_listeners.contains(listener)) {

            _listeners.add(listener);
        }
    }

    public void RemoveListener(Listener listener) {
        _listeners.remove(listener);
    }

    /**
     * Clearing first drops devices that were unplugged since the last scan; each attached device
     * is kept only if isSupported accepts it.
     */
    private void refreshAvailableDevices() {
        _availableDevices.clear();

        for (UsbDevice device : _manager.getDeviceList().values()) {
            if (_acsReader.isSupported(device)) {
                _availableDevices.add(device);
            }
        }
    }

    /**
     * Returns a Mifare Classic interface for the given slot of the USB reader,
     * or null if no card is present in that slot.
     * @param slot
     * @return
     */
    public MifareClassicInterface MifareClassicInterface(int slot) throws ReaderException {

        // Only CARD_PRESENT yields an interface, so a slot in the absent, powered, negotiable,
        // specific or unknown state gives null; a ReaderException from getState goes to the
        // caller.
        if (_acsReader.getState(slot) == Reader.CARD_PRESENT) {

            return new MifareClassicInterfaceACS122U(_acsReader, this, slot);
        } else {

            return null;
        }
    }

    /**
     * Without permission this only sends a request; the grant broadcast later calls this method
     * again, and permission is then present, so the open goes ahead.
     */
    private void TryOpenTask(UsbDevice device) {
        if (!_manager.hasPermission(device)) {
            _manager.requestPermission(device, _permissionIntent);
        }
        else {
            // Opening runs in an AsyncTask, and the result is reported in onPostExecute.
            new OpenTask().execute(device);
        }
    }

    private final class UsbBroadcastReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (_manager == null) {
                return;
            }

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // Available is sent before the rescan and open attempt, so Connected or
                        // FailedToConnect reaches the listeners afterwards.
                        for (Listener l : _listeners) {
                            l.OnUsbReaderAvailable();
                        }

                        refreshAvailableDevices();

                        // The device named in the grant comes first; if the extra is missing, the
                        // first supported device is used instead.
                        if (device != null) {
                            TryOpenTask(device);
                        }
                        else if (_availableDevices.size() > 0) {
                            TryOpenTask(_availableDevices.get(0));
                        }
                    }
                    else {
                        for (Listener l : _listeners) {
                            l.OnUsbReaderNotAvailable();
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Rescan first, so the list no longer holds the device that was just removed.
                refreshAvailableDevices();

                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A close is started only when the removed device is the one the Reader holds;
                // other detached readers only update the list.
                if (device != null && device.equals(_acsReader.getDevice())) {
                    new CloseTask().execute(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                refreshAvailableDevices();

                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A newly attached device is opened only while the Reader is neither open nor
                // holding a device, so a second reader plugged in during a session is only listed.
                if (device != null && !_acsReader.isOpened() && _acsReader.getDevice() == null) {
                    TryOpenTask(device);
                }

            }
        }
    }

    /**
     * Slot number from the most recent state change, written by ACSUSBCardListener.
     */
    int _slotNum;

    private class ACSUSBCardListener implements Reader.OnStateChangeListener {

        private static final String TAG = "ACSUSBCardListener";

        @Override
        public void onStateChange(int slotNum, int prevState, int currState) {

            // A state outside the CARD_UNKNOWN to CARD_SPECIFIC range becomes CARD_UNKNOWN, which
            // matches none of the branches below, so it fires no callback and logs nothing.
            if (currState < Reader.CARD_UNKNOWN || currState > Reader.CARD_SPECIFIC) {
                currState = Reader.CARD_UNKNOWN;
            }

            // Only PRESENT and ABSENT reach listeners; SPECIFIC, POWERED and NEGOTIABLE are only
            // logged.
            if (currState == Reader.CARD_PRESENT) {
                for (Listener l : _listeners) {
                    l.OnCardPresent(slotNum);
                }
            }

            if (currState == Reader.CARD_ABSENT) {
                for (Listener l : _listeners) {
                    l.OnCardAbsent(slotNum);
                }
            }

            if (currState == Reader.CARD_SPECIFIC) {
                Log.d(TAG, "onStateChange: SPECIFIC");
            }

            if (currState == Reader.CARD_POWERED) {
                Log.d(TAG, "onStateChange: POWERED");
            }

            if (currState == Reader.CARD_NEGOTIABLE) {
                Log.d(TAG, "onStateChange: NEGOTIABLE");
            }

            // Recorded after the callbacks for every change, unknown states included.
            _slotNum = slotNum;
        }
    }

    private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {
        @Override
        protected Exception doInBackground(UsbDevice... params) {

            try {
                // Only the first device passed is opened; every caller in this class passes
                // exactly one.
                _acsReader.open(params[0]);
            } catch (Exception ex) {
                // Returning the exception instead of throwing it lets onPostExecute turn it into
                // OnUsbReaderFailedToConnect.
                return ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);

            // A null result means open returned normally.
            if (e == null) {
                for (Listener l : _listeners) {
                    l.OnUsbReaderConnected();
                }
            } else {
                for (Listener l : _listeners) {
                    l.OnUsbReaderFailedToConnect();
                }
            }
        }
    }

    private class CloseTask extends AsyncTask<UsbDevice, Void, Exception> {
        @Override
        protected Exception doInBackground(UsbDevice... params) {

            try {

                _acsReader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                return ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);

            // Any exception from close becomes FailedToDisconnect, and a normal return becomes
            // Disconnected.
            if (e != null) {
                for (Listener l : _listeners) {
                    l.OnUsbReaderFailedToDisconnect();
                }
            } else {
                for (Listener l : _listeners) {
                    l.OnUsbReaderDisconnected();
                }
            }
        }
    }
}
