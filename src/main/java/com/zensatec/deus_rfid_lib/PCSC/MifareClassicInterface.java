/*
 * Common MIFARE Classic operations: sector authentication with key A, block write, block read and
 * disconnect, each implemented per reader type.
 */
package com.zensatec.deus_rfid_lib.PCSC;

public interface MifareClassicInterface {

    void authenticateSectorWithKeyA(int sector, byte[] keya) throws Exception;

    void writeBlock(int blockId, byte[] data) throws Exception;

    byte[] readBlock(int blockId) throws Exception;

    void disconnect();
}
