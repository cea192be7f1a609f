package com.zensatec.printing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sunmi.printer.SunmiPrinterService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The built-in printer of a Sunmi device, reached through Sunmi's bound printer service.
 */
public class SunmiPrinter implements IPrinter {
    private final CountDownLatch connected = new CountDownLatch(1);
    private SunmiPrinterService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = SunmiPrinterService.Stub.asInterface(binder);
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    public boolean StartPrinter(Context context) {
        Intent intent = new Intent(SunmiPrinterService.ACTION).setPackage(SunmiPrinterService.PACKAGE);

        // bindService may answer true although no service takes the intent, so ask for the service first.
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            return false;
        }
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs on the print server's thread and waits there for the service connection.
     */
    @Override
    public void Print(byte[] data) throws RemoteException {
        try {
            connected.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (service == null) {
            throw new RemoteException("Sunmi printer service not connected");
        }
        service.sendRAWData(data);
    }
}
