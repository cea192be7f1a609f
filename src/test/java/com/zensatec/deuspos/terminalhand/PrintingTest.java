/*
 * Tests the print server PrinterThread on port 9100 with a Sunmi printer service and with the Jade
 * printer. It checks that a 40,000-byte job arrives unchanged and that a failed printer ends the
 * server and frees the port. It also checks that a page's print message goes to the stored
 * PRINTER_IP, and that nothing listens when there is no printer. The After hook terminates the
 * app, waits for the server to stop and resets the SDK flags, so that the port is free for the
 * next test.
 */
package com.zensatec.deuspos.terminalhand;

import static com.zensatec.deuspos.terminalhand.TerminalSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sunmi.printer.SunmiPrinterService;
import com.zensatec.PrinterThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Random;

import vpos.apipackage.PosApiHelper;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    /**
     * The tests call this application's onCreate and onTerminate by hand to start and stop its
     * print server.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @After
    public void stopPrintServer() throws Exception {
        app.onTerminate();
        await(() -> !PrinterThread.IsListening);
        PosApiHelper.getInstance().reset(false, false);
    }

    private static byte[] sendToPort9100() throws Exception {
        await(() -> PrinterThread.IsListening);
        // The job is large, and the fixed seed makes it the same on every run.
        byte[] job = new byte[40_000];
        new Random(9100).nextBytes(job);
        try (Socket socket = new Socket("localhost", PrinterThread.PRINTER_PORT); OutputStream out = socket.getOutputStream()) {
            out.write(job);
        }
        return job;
    }

    @Test
    public void sunmiPrinterPrintsWhatPort9100Receives() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Intent intent = new Intent(SunmiPrinterService.ACTION).setPackage(SunmiPrinterService.PACKAGE);
        ComponentName service = new ComponentName(SunmiPrinterService.PACKAGE, "PrinterService");
        // The service is registered with an intent filter so that resolveService finds it. It is
        // bound to this Stub, which collects every byte passed to sendRAWData.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(SunmiPrinterService.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, service, new SunmiPrinterService.Stub() {
            @Override
            public synchronized void sendRAWData(byte[] data) {
                printed.write(data, 0, data.length);
            }
        });

        app.onCreate();
        byte[] job = sendToPort9100();
        // Printing happens on the server's thread, so the test waits for all the bytes before
        // comparing.
        await(() -> printed.size() >= job.length);
        assertArrayEquals(job, printed.toByteArray());
    }

    @Test
    public void jadePrinterPrintsWhatPort9100Receives() throws Exception {
        // The SDK's printer is turned on and no Sunmi service is registered here.
        PosApiHelper.getInstance().reset(false, true);
        app.onCreate();
        byte[] job = sendToPort9100();
        await(() -> PosApiHelper.getInstance().printed().length >= job.length);
        assertArrayEquals(job, PosApiHelper.getInstance().printed());

        PosApiHelper.getInstance().reset(false, false); // the printer fails: the server ends and frees its port
        // A single byte is enough to make the server call the printer, which now fails.
        try (Socket socket = new Socket("localhost", PrinterThread.PRINTER_PORT)) {
            socket.getOutputStream().write(1);
        }
        await(() -> !PrinterThread.IsListening);
        // Binding the port again succeeds only if the server has really released it.
        new ServerSocket(PrinterThread.PRINTER_PORT).close();
    }

    @Test
    public void pagePrintGoesToPrinterIpWhenAllowed() throws Exception {
        // The receipt is an ESC/POS initialise command followed by text, sent Base64-encoded
        // inside the print message.
        byte[] receipt = "\u001b@Receipt 42\n".getBytes();
        String print = "{\"c\":\"print\",\"data\":\"" + java.util.Base64.getEncoder().encodeToString(receipt) + "\"}";
        // printer listens on any free port as the network printer. Holding 9100 lets the test
        // catch anything sent to the local print server.
        try (ServerSocket printer = new ServerSocket(0); ServerSocket port9100 = new ServerSocket(PrinterThread.PRINTER_PORT)) {
            printer.setSoTimeout(10_000);
            // The short timeout turns "nothing arrived" into a SocketTimeoutException that the
            // test can assert.
            port9100.setSoTimeout(1_000);
            ActivityController<TerminalActivity> terminal = TerminalSupport.startTerminal();
            TerminalSupport.Client client = new TerminalSupport.Client();

            client.send(print); // PRINTER_IP is localhost and no print server listens: nothing is sent
            assertThrows(SocketTimeoutException.class, port9100::accept);

            app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                    .putString(SettingsFragment.PRINTER_IP, "127.0.0.1:" + printer.getLocalPort()).commit();
            // An invalid payload is sent first. The valid one after it must still arrive, so one
            // bad message does not stop later ones.
            client.send("{\"c\":\"print\",\"data\":\"@@ not base64 @@\"}");
            client.send(print);
            // readAllBytes returns only when the terminal closes the connection, so the receipt
            // has to be sent whole and the socket closed.
            try (Socket connection = printer.accept()) {
                assertArrayEquals(receipt, connection.getInputStream().readAllBytes());
            }
            TerminalSupport.stop(terminal, client);
        }
    }

    @Test(expected = ConnectException.class)
    public void withoutPrinterNoServerListens() throws Exception {
        assertFalse(PrinterThread.IsListening);
        new Socket("localhost", PrinterThread.PRINTER_PORT).close();
    }
}
