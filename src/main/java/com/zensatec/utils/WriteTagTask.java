package com.zensatec.utils;

import android.os.AsyncTask;

import com.zensatec.deus_rfid_lib.PCSC.MifareClassicInterface;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Arrays;

/**
 * Writes the code of obtainCode into blocks 8 and 9 (sector 2), zero-padded: the layout
 * TerminalActivity.readTag reads back. The result is the code written, or null on failure.
 */
public abstract class WriteTagTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "WriteTagTask";
    private static final int SECTOR = 2;
    private static final int BLOCK = SECTOR * 4;
    // The sector trailer whose first six bytes are key A, as readTag passes it.
    private static final byte[] KEY_A = {(byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 7, (byte) 128, (byte) 105, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255};

    private final MifareClassicInterface tag;

    public WriteTagTask(MifareClassicInterface tag) {
        this.tag = tag;
    }

    protected abstract String obtainCode();

    @Override
    protected String doInBackground(Void... params) {
        String code = obtainCode();
        byte[] bytes = code.getBytes();
        if (bytes.length > 32) {
            SentryLogcatAdapter.e(TAG, "Code longer than two blocks: " + code);
            return null;
        }
        byte[] data = Arrays.copyOf(bytes, 32);
        try {
            tag.authenticateSectorWithKeyA(SECTOR, KEY_A);
            // The second block first: a card lost after it still holds its old first block.
            tag.writeBlock(BLOCK + 1, Arrays.copyOfRange(data, 16, 32));
            tag.writeBlock(BLOCK, Arrays.copyOfRange(data, 0, 16));
            return code;
        } catch (Exception ex) {
            SentryLogcatAdapter.e(TAG, "Write failed: ", ex);
            return null;
        }
    }
}
