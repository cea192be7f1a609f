/*
 * Implements the MIFARE Classic operations on an Android NFC Tag through
 * android.nfc.tech.MifareClassic. authenticateSectorWithKeyA opens the connection when needed, and
 * readBlock and writeBlock work on the connection it leaves open.
 */
package com.zensatec.deus_rfid_lib.PCSC;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import java.io.IOException;

public class MifareClassicInterfaceAndroidNFCTag implements MifareClassicInterface {

    private final MifareClassic mTag;

    public MifareClassicInterfaceAndroidNFCTag(Tag tag){
        // MifareClassic.get returns null for a tag without MIFARE Classic support, so the tag
        // passed in must support it.
        mTag = MifareClassic.get(tag);
    }

    @Override
    public void authenticateSectorWithKeyA(int sector, byte[] keya) throws IOException {
        if(!mTag.isConnected())
            mTag.connect();

        boolean ok = mTag.authenticateSectorWithKeyA(sector, keya);

        // A rejected key comes back as false rather than as an exception, so it is turned into an
        // IOException here.
        if(!ok)
            throw new IOException("Failed to authorize");
    }

    @Override
    public void writeBlock(int privBlockId, byte[] data) throws IOException {
        mTag.writeBlock(privBlockId, data);
    }

    // Reads two consecutive blocks and returns them as one 32-byte array
    @Override
    public byte[] readBlock(int privBlockId) throws IOException {
        byte[] b1 = mTag.readBlock(privBlockId);
        byte[] b2 = mTag.readBlock(privBlockId + 1);

        byte[] b3 = new byte[32];
        for(int i = 0; i < 32; i++){
            if(i / 16 == 0)
                b3[i] = b1[i % 16];
            else
                b3[i] = b2[i % 16];
        }
        return b3;
    }

    @Override
    public void disconnect() {
        try {
            mTag.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

}
