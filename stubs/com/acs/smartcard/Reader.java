/*
 * Stand-in for the ACS USB smart-card reader (ACR122U) of the ACS reader SDK, which is not served.
 * It supports USB devices with ACS's vendor id, has one slot, and answers the PC/SC APDUs that
 * ApduMifare1K builds (load key, authenticate, read, write) from the MifareCard a test places with
 * placeCard; placing and taking away a card is reported to the OnStateChangeListener.
 */
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import devices.MifareCard;

import java.util.Arrays;

public class Reader {
    public static final int ACS_VENDOR_ID = 0x072F;

    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_SWALLOWED = 3;
    public static final int CARD_POWERED = 4;
    public static final int CARD_NEGOTIABLE = 5;
    public static final int CARD_SPECIFIC = 6;

    public static final int CARD_WARM_RESET = 2;
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] FAILED = {0x63, 0x00};
    private static final byte[] NOT_SUPPORTED = {0x6A, (byte) 0x81};

    private static Reader opened;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    private final UsbManager manager;
    private OnStateChangeListener listener;
    private UsbDevice device;
    private MifareCard card;
    private int state = CARD_ABSENT;
    private byte[] loadedKey;

    public Reader(UsbManager manager) {
        this.manager = manager;
    }

    /** Places a card on the open reader (null takes it away), as a test's hand would. */
    public static void placeCard(MifareCard card) {
        Reader reader = opened;
        if (reader == null) {
            throw new IllegalStateException("no ACS reader is open");
        }
        int prev = reader.state;
        synchronized (reader) {
            reader.card = card;
            reader.state = card == null ? CARD_ABSENT : CARD_PRESENT;
        }
        if (reader.listener != null) {
            reader.listener.onStateChange(0, prev, reader.state);
        }
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public boolean isSupported(UsbDevice device) {
        return device.getVendorId() == ACS_VENDOR_ID;
    }

    public void open(UsbDevice device) {
        if (!isSupported(device) || !manager.hasPermission(device)) {
            throw new IllegalArgumentException("cannot open " + device.getDeviceName());
        }
        this.device = device;
        opened = this;
    }

    public synchronized void close() {
        device = null;
        card = null;
        state = CARD_ABSENT;
        if (opened == this) {
            opened = null;
        }
    }

    public boolean isOpened() {
        return device != null;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public synchronized int getState(int slotNum) throws ReaderException {
        checkSlot(slotNum);
        return state;
    }

    /**
     * The action argument is ignored: any call powers the card and returns the same fixed four
     * bytes, whereas the SDK's Reader returns the inserted card's own answer to reset.
     */
    public synchronized byte[] power(int slotNum, int action) throws ReaderException {
        checkCard(slotNum);
        card.reset();
        state = CARD_POWERED;
        return new byte[]{0x3B, (byte) 0x8F, (byte) 0x80, 0x01};
    }

    public synchronized int setProtocol(int slotNum, int preferredProtocols) throws ReaderException {
        checkCard(slotNum);
        // The preferred protocols are ignored and T=1 is always reported, even when the caller
        // allows only T=0; the SDK's Reader negotiates the protocol with the card.
        return PROTOCOL_T1;
    }

    public synchronized int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength,
                                     byte[] recvBuffer, int recvBufferLength) throws ReaderException {
        checkCard(slotNum);
        byte[] apdu = Arrays.copyOf(sendBuffer, sendBufferLength);
        byte[] response = NOT_SUPPORTED;
        if (apdu.length >= 5 && apdu[0] == (byte) 0xFF) {
            int block = apdu[3] & 0xFF;
            switch (apdu[1]) {
                case (byte) 0x82: // load key
                    loadedKey = Arrays.copyOfRange(apdu, 5, 11);
                    response = OK;
                    break;
                case (byte) 0x86: // authenticate with the loaded key
                    response = loadedKey != null && apdu[8] == 0x60 && card.authenticate(apdu[7] & 0xFF, loadedKey) ? OK : FAILED;
                    break;
                case (byte) 0xB0: // read binary
                    byte[] data = card.read(block);
                    response = data == null ? FAILED : concat(data, OK);
                    break;
                case (byte) 0xD6: // update binary
                    response = card.write(block, Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF))) ? OK : FAILED;
                    break;
            }
        }
        if (response.length > recvBufferLength) {
            throw new BufferOverflowException("response does not fit");
        }
        System.arraycopy(response, 0, recvBuffer, 0, response.length);
        return response.length;
    }

    private void checkSlot(int slotNum) throws ReaderException {
        if (device == null || slotNum != 0) {
            throw new ReaderException("reader not open or no such slot: " + slotNum);
        }
    }

    private void checkCard(int slotNum) throws ReaderException {
        checkSlot(slotNum);
        if (card == null) {
            throw new ReaderException("no card in the slot");
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
