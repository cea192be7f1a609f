/*
 * At startup tries the Sunmi printer and falls back to the Jade printer if Sunmi does not start;
 * whichever starts is handed to a PrinterThread. It also forces night mode and reports start
 * timings to Sentry's AppStartMetrics, and onTerminate stops the PrinterThread.
 */
package com.zensatec.deuspos.terminalhand;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.zensatec.PrinterThread;
import com.zensatec.printing.IPrinter;
import com.zensatec.printing.JadePrinter;
import com.zensatec.printing.SunmiPrinter;

import io.sentry.android.core.performance.AppStartMetrics;

public class App extends Application {

    PrinterThread printerThread;

    @Override
    public void onCreate() {
        // Called before super.onCreate, with onApplicationPostCreate at the end, so the measured
        // span covers the whole of onCreate.
        AppStartMetrics.onApplicationCreate(this);

        super.onCreate();

        // Try the Sunmi printer first, then fall back to the Jade printer
        new Thread(()->{
            IPrinter printer = new SunmiPrinter();
            if (!printer.StartPrinter(this)) {
                printer = null;
            }
            if (printer == null) {
                printer = new JadePrinter();
                if (!printer.StartPrinter(this)) {
                    printer = null;
                }
            }

            // printerThread stays null when neither printer starts, which is why onTerminate
            // checks it.
            if (printer != null) {
                printerThread = new PrinterThread(printer);
                printerThread.Run();
            }

        }).run();

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        AppStartMetrics.onApplicationPostCreate(this);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        if (printerThread != null) {
            printerThread.Stop();
        }
    }
}
