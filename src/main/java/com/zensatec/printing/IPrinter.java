package com.zensatec.printing;

import android.content.Context;
import android.os.RemoteException;

/**
 * A built-in receipt printer that PrinterThread hands raw ESC/POS bytes to.
 */
public interface IPrinter {
    /**
     * Returns true when this printer is there and ready to print.
     */
    boolean StartPrinter(Context context);

    void Print(byte[] data) throws RemoteException;
}
