/*
 * Stand-in for the vpos (Jade, A26) terminal SDK, which is not served: the built-in contactless
 * reader and the built-in printer. With no reader present (the default, as on this machine)
 * PiccOpen fails; with no printer present PrintInit fails. A test makes them present, places a
 * MifareCard on the reader and reads back what was printed. LEDs and the beeper do nothing.
 */
package vpos.apipackage;

import devices.MifareCard;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class PosApiHelper {
    private static final PosApiHelper INSTANCE = new PosApiHelper();
    private static final byte KEY_A = 0x0A;

    private boolean readerPresent;
    private boolean printerPresent;
    private boolean opened;
    private MifareCard card;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public static PosApiHelper getInstance() {
        return INSTANCE;
    }

    /** Test control: puts the terminal back to its default, with no reader, printer or card. */
    public synchronized void reset(boolean readerPresent, boolean printerPresent) {
        this.readerPresent = readerPresent;
        this.printerPresent = printerPresent;
        opened = false;
        card = null;
        printed.reset();
    }

    /** Test control: places a card in the field (null takes it away). */
    public synchronized void placeCard(MifareCard card) {
        this.card = card;
    }

    /** Test control: all bytes printed so far. */
    public synchronized byte[] printed() {
        return printed.toByteArray();
    }

    public synchronized int PiccOpen() {
        opened = readerPresent;
        return opened ? 0 : -1;
    }

    public synchronized int PiccClose() {
        opened = false;
        if (card != null) {
            card.reset();
        }
        return 0;
    }

    public synchronized int PiccCheck(byte mode, byte[] cardType, byte[] serialNo) {
        if (!readerPresent || card == null) {
            return -1;
        }
        cardType[0] = 'M';
        System.arraycopy(card.uid, 0, serialNo, 0, card.uid.length);
        return 0;
    }

    public synchronized int PiccM1Authority(byte keyType, byte blockNo, byte[] key, byte[] serialNo) {
        boolean sameCard = card != null && serialNo != null
                && Arrays.equals(card.uid, Arrays.copyOf(serialNo, card.uid.length));
        return opened && sameCard && keyType == KEY_A && card.authenticate(blockNo & 0xFF, key) ? 0 : -1;
    }

    public synchronized int PiccM1ReadBlock(int blockNo, byte[] blockData) {
        byte[] data = opened && card != null ? card.read(blockNo) : null;
        if (data == null) {
            return -1;
        }
        System.arraycopy(data, 0, blockData, 0, 16);
        return 0;
    }

    public synchronized int PiccM1WriteBlock(int blockNo, byte[] blockData) {
        return opened && card != null && card.write(blockNo, Arrays.copyOf(blockData, 16)) ? 0 : -1;
    }

    public int SysSetLedMode(int led, int mode) {
        return 0;
    }

    public int SysBeep() {
        return 0;
    }

    public synchronized int PrintInit() {
        return printerPresent ? 0 : -1;
    }

    public synchronized int PrintWrite(byte[] data) {
        if (!printerPresent) {
            return -1;
        }
        printed.write(data, 0, data.length);
        return 0;
    }
}
