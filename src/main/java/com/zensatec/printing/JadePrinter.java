/*
 * Drives the vpos terminal's printer through PosApiHelper. StartPrinter stores the SDK instance
 * and initialises printing. Print uses that stored instance, so it must only follow a StartPrinter
 * that returned true.
 */
package com.zensatec.printing;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import vpos.apipackage.PosApiHelper;

/**
 * The built-in printer of the vpos (Jade) terminal, driven through the terminal SDK.
 */
public class JadePrinter implements IPrinter {
    private static final String TAG = "JadePrinter";
    private PosApiHelper posApiHelper;

    @Override
    public boolean StartPrinter(Context context) {
        try {
            posApiHelper = PosApiHelper.getInstance();
            return posApiHelper.PrintInit() == 0;
        } catch (NoClassDefFoundError | UnsatisfiedLinkError ex) {
            Log.d(TAG, "No terminal SDK on this device");
            return false;
        }
    }

    @Override
    public void Print(byte[] data) throws RemoteException {
        int ret = posApiHelper.PrintWrite(data);
        if (ret != 0) {
            throw new RemoteException("Print failed: " + ret);
        }
    }
}
