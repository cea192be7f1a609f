/*
 * Stand-in for the printer service of a Sunmi device (Sunmi's SDK is not served): a bound service
 * in Sunmi's own package whose interface takes raw ESC/POS bytes. No such service exists here, so
 * SunmiPrinter finds no printer; a test registers one built on Stub to make it present.
 */
package com.sunmi.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface SunmiPrinterService extends IInterface {
    String PACKAGE = "woyou.aidlservice.jiuiv5";
    String ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

    void sendRAWData(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements SunmiPrinterService {
        public Stub() {
            attachInterface(this, ACTION);
        }

        /** Only a service in this process is understood; a remote one is not stood in for. */
        public static SunmiPrinterService asInterface(IBinder binder) {
            return binder == null ? null : (SunmiPrinterService) binder.queryLocalInterface(ACTION);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
