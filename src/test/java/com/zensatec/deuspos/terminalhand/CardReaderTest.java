/*
 * Robolectric tests of three card paths into TerminalActivity: an ACS USB reader, the terminal
 * SDK's A26 reader and Android NFC dispatch. Each test builds MifareCard objects whose code is
 * zero-padded across blocks 8 and 9, presents them and expects the code on a TerminalSupport
 * Client. An enc message from the client writes a new code, which is checked in the card's blocks
 * and by presenting the card again. The After hook resets the SDK's card and printer flags so the
 * next test starts without them.
 */
package com.zensatec.deuspos.terminalhand;

import static com.zensatec.deuspos.terminalhand.TerminalSupport.await;
import static com.zensatec.deuspos.terminalhand.TerminalSupport.startTerminal;
import static com.zensatec.deuspos.terminalhand.TerminalSupport.stop;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import com.acs.smartcard.Reader;
import com.zensatec.deus_rfid_lib.PCSC.MifareClassicInterfaceA26;
import com.zensatec.deuspos.terminalhand.TerminalSupport.Client;

import devices.MifareCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import vpos.apipackage.PosApiHelper;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    /**
     * This is what a client receives when a card is present but no code could be read from it, as
     * with the locked and torn cards below.
     */
    private static final String PRESENT = "{\"cmd\":\"onCardStatusChanged\",\"status\":\"present\"}";

    @After
    public void reset() {
        // Both flags are turned off, so a reader or printer enabled by one test does not carry
        // over to the next.
        PosApiHelper.getInstance().reset(false, false);
    }

    /**
     * Lays out the code as the app expects: bytes padded with zeros to 32, the first 16 in block 8
     * and the rest in block 9. For "4711", block 8 holds the four characters followed by 12 zeros,
     * and block 9 is all zeros. The uid's last byte tells cards apart.
     */
    private static MifareCard card(int uid, String code) {
        MifareCard card = new MifareCard(new byte[]{4, 7, 1, (byte) uid});
        byte[] data = Arrays.copyOf(code.getBytes(), 32);
        card.setBlock(8, Arrays.copyOfRange(data, 0, 16));
        card.setBlock(9, Arrays.copyOfRange(data, 16, 32));
        return card;
    }

    /**
     * Joins the two blocks and drops the zero padding, so a card built by card(1, "4711") gives
     * back "4711".
     */
    private static String code(MifareCard card) {
        byte[] data = new byte[32];
        System.arraycopy(card.block(8), 0, data, 0, 16);
        System.arraycopy(card.block(9), 0, data, 16, 16);
        return new String(data).replace("\0", "");
    }

    /** A MIFARE Classic tag as Android's NFC service hands it on, its commands answered by the card. */
    private static Tag nfcTag(MifareCard card) {
        // These are the NfcA extras that Android's MifareClassic reads when it wraps the tag.
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[]{4, 0});
        // Every INfcTag call passes through this handler, and only transceive reaches the card.
        // All other calls get true, 0 or null according to their return type, so that connect and
        // similar calls succeed.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
            if (method.getName().equals("transceive")) {
                // args[1] is the raw command, and its second byte is the block number for
                // authenticate, read and write alike.
                byte[] command = (byte[]) args[1];
                int block = command[1] & 0xff;
                byte[] answer;
                // 0x60 is the MIFARE authenticate-with-key-A command. After the command byte and
                // block come four uid bytes, so the key sits in bytes 6 to 11.
                if (command[0] == 0x60) {
                    answer = card.authenticate(block, Arrays.copyOfRange(command, 6, 12)) ? new byte[0] : null;
                } else if (command[0] == 0x30) {
                    answer = card.read(block);
                } else {
                    answer = card.write(block, Arrays.copyOfRange(command, 2, command.length)) ? new byte[0] : null;
                }
                // A null answer becomes status 1, which marks the command as failed; an empty
                // array means success for authenticate and write.
                return new TransceiveResult(answer == null ? 1 : 0, answer);
            }
            return method.getReturnType() == boolean.class ? (Object) true : method.getReturnType() == int.class ? (Object) 0 : null;
        });
        // The two tech entries pair with the two extras bundles by position.
        Tag tag = new Tag(card.uid, new int[]{1, 8}, new Bundle[]{nfcA, new Bundle()}, 1, 0, service);
        tag.setConnectedTechnology(8); // Android's connect() does this, Robolectric's does not
        return tag;
    }

    private static ActivityController<TerminalActivity> startWithAcsReader() throws Exception {
        // Shadow.newInstanceOf creates a UsbDevice without running its constructor, so the name
        // and vendor id are set by reflection.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", Reader.ACS_VENDOR_ID);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        ActivityController<TerminalActivity> terminal = startTerminal();
        shadowOf(usb).addOrUpdateUsbDevice(device, true); // the user allows it, and the system answers the request
        // The terminal created this PendingIntent when it asked for USB permission. Sending it
        // with EXTRA_PERMISSION_GRANTED true delivers the grant as the system would.
        PendingIntent request = ReflectionHelpers.getField(terminal.get()._usbReaders, "_permissionIntent");
        request.send(terminal.get(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Reader reader = ReflectionHelpers.getField(terminal.get()._usbReaders, "_acsReader");
        // The helper returns only once the reader reports itself open, so cards placed afterwards
        // are seen.
        await(reader::isOpened);
        return terminal;
    }

    @Test
    public void acsReaderSendsEachCardsCode() throws Exception {
        ActivityController<TerminalActivity> terminal = startWithAcsReader();
        Client client = new Client();
        Reader.placeCard(card(1, "4711"));
        // Each card is removed before the next one is placed, as a user would do at a real reader.
        assertEquals("4711", client.next());
        Reader.placeCard(null);
        Reader.placeCard(card(2, "0815-AB"));
        assertEquals("0815-AB", client.next());
        stop(terminal, client);
        // Stopping the terminal must also unregister its receiver for newly attached USB devices.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
    }

    @Test
    public void acsReaderEncodesCardThatReadsBack() throws Exception {
        ActivityController<TerminalActivity> terminal = startWithAcsReader();
        Client client = new Client();
        MifareCard card = card(1, "4711");
        Reader.placeCard(card);
        // Waiting for the first code ensures the terminal knows the card before the write is
        // requested.
        assertEquals("4711", client.next());

        client.send("{\"c\":\"enc\",\"code\":\"C-0815\"}");
        // The reply is the code itself. Block 8 then holds C-0815 zero-padded to 16 bytes, and
        // presenting the card again reads the new code.
        assertEquals("C-0815", client.next());
        assertArrayEquals(Arrays.copyOf("C-0815".getBytes(), 16), card.block(8));
        Reader.placeCard(null);
        Reader.placeCard(card);
        assertEquals("C-0815", client.next());
        stop(terminal, client);
    }

    @Test
    public void refusedKeyTooLongCodeOrNoCardWriteNothing() throws Exception {
        ActivityController<TerminalActivity> terminal = startWithAcsReader();
        Client client = new Client();
        MifareCard locked = card(3, "9999");
        // This overwrites sector 2's trailer with a key A whose first six bytes differ from the
        // one the app uses. Authentication therefore fails, and the card reads as present with no
        // code.
        locked.setBlock(11, new byte[]{1, 2, 3, 4, 5, 6, -1, 7, -128, 105, -1, -1, -1, -1, -1, -1});
        Reader.placeCard(locked);
        assertEquals(PRESENT, client.next());
        client.send("{\"c\":\"enc\",\"code\":\"C-1\"}");
        // The terminal echoes the requested code even though nothing is written; code(locked)
        // shows the blocks are unchanged.
        assertEquals("C-1", client.next());
        assertEquals("9999", code(locked));

        MifareCard card = card(1, "4711");
        Reader.placeCard(null);
        Reader.placeCard(card);
        assertEquals("4711", client.next());
        // This code is 34 bytes, more than the 32 that two blocks hold, so the write is refused
        // and the card keeps 4711.
        String tooLong = "C-0123456789-0123456789-0123456789";
        client.send("{\"c\":\"enc\",\"code\":\"" + tooLong + "\"}");
        assertEquals(tooLong, client.next());
        assertEquals("4711", code(card));

        Reader.placeCard(null);
        // The page's bridge is one of the consumers, and sending through it takes the same path as
        // the page's JavaScript.
        for (CodeConsumer consumer : terminal.get().consumers) {
            if (consumer instanceof WebsocketOutput) { // the page's bridge hands the message on at once
                ((WebsocketOutput) consumer).send("page", "{\"c\":\"enc\",\"code\":\"C-2\"}");
            }
        }
        // With no card on the reader, the page's enc request had nothing to write to, so the
        // returning card still reads 4711.
        Reader.placeCard(card);
        assertEquals("4711", client.next());
        stop(terminal, client);
    }

    @Test
    public void a26ReaderReadsAndEncodesWithoutNfcAdapter() throws Exception {
        // Only the SDK's card reader is turned on and no NFC feature is declared, so the terminal
        // has to open the A26 device.
        PosApiHelper.getInstance().reset(true, false);
        ActivityController<TerminalActivity> terminal = startTerminal();
        assertTrue(terminal.get()._a26Device != null);
        Client client = new Client();
        MifareCard card = card(5, "4711");
        PosApiHelper.getInstance().placeCard(card);
        assertEquals("4711", client.next());

        client.send("{\"c\":\"enc\",\"code\":\"C-0815\"}");
        assertEquals("C-0815", client.next());
        assertEquals("C-0815", code(card));
        PosApiHelper.getInstance().placeCard(null);
        // The test waits until the terminal has forgotten the card, so that placing it again
        // counts as a fresh presentation.
        await(() -> terminal.get().lastKnownTag == null);
        PosApiHelper.getInstance().placeCard(card);
        assertEquals("C-0815", client.next());

        MifareClassicInterfaceA26 reader = terminal.get()._a26Device;
        // Pausing and resuming must keep the same A26 reader object, and that reader must still
        // notice a new card afterwards.
        terminal.pause().resume();
        assertSame(reader, terminal.get()._a26Device);
        PosApiHelper.getInstance().placeCard(card(6, "0815"));
        assertEquals("0815", client.next());
        // This card's block 9 cannot be read. Block 8 holds exactly 16 bytes, and the terminal
        // must report only the present status instead of half a code.
        MifareCard torn = new MifareCard(new byte[]{4, 7, 1, 9}) {
            @Override
            public synchronized byte[] read(int block) {
                return block == 9 ? null : super.read(block);
            }
        };
        torn.setBlock(8, "CUSTOMER-0123456".getBytes());
        PosApiHelper.getInstance().placeCard(torn);
        assertEquals(PRESENT, client.next());
        stop(terminal, client);
    }

    @Test
    public void androidNfcTagReadsAndEncodesCodesOfTwoBlocks() throws Exception {
        // Declaring the NFC feature gives the terminal an NfcAdapter, and the card arrives as a
        // tech-discovered intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<TerminalActivity> terminal = startTerminal();
        Client client = new Client();
        // CUSTOMER-0123456789 is 19 bytes, so block 8 takes the first 16 and block 9 holds 789
        // followed by zeros.
        MifareCard card = card(1, "CUSTOMER-0123456789");
        Intent dispatch = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, nfcTag(card));
        terminal.newIntent(dispatch);
        assertEquals("CUSTOMER-0123456789", client.next());

        client.send("{\"c\":\"enc\",\"code\":\"CUSTOMER-9876543210\"}");
        assertEquals("CUSTOMER-9876543210", client.next());
        // The same intent and Tag object read the card again, which now shows the new code.
        terminal.newIntent(dispatch);
        assertEquals("CUSTOMER-9876543210", client.next());

        // The second card comes through the adapter's own tag dispatch rather than through an
        // activity intent.
        shadowOf(NfcAdapter.getDefaultAdapter(terminal.get())).dispatchTagDiscovered(nfcTag(card(2, "0815-AB")));
        assertEquals("0815-AB", client.next());
        stop(terminal, client);
    }
}
