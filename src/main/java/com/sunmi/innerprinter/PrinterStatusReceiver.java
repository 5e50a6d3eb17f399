package com.sunmi.innerprinter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Receives the printer's status broadcasts (out of paper, cover open, overheating, ...) and logs them. */
public class PrinterStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(Printer.TAG, "Printer status: " + intent.getAction());
    }
}
