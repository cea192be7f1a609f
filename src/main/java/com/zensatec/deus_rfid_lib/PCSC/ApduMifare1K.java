/*
 * Builds the byte commands sent to a PC/SC MIFARE Classic 1K reader and checks a status word. Each
 * command is a five-byte header with class 0xFF, followed by its data. LoadAuthKeyA or
 * LoadAuthKeyB stores a key in the reader, AuthBlock authenticates a block with it, and ReadBlock
 * or WriteBlock then reads or writes one 16-byte block.
 */
package com.zensatec.deus_rfid_lib.PCSC;

public class ApduMifare1K {
    /**
     * Copies only the first six bytes of keya after the header, whose Lc is 6; a key shorter than
     * six bytes throws ArrayIndexOutOfBoundsException. P2 0x00 is the key number that AuthBlock
     * names.
     */
    public static byte[] LoadAuthKeyA(byte[] keya){
        byte[] r = new byte[11];
        r[0] = (byte) 0xFF;
        r[1] = (byte) 0x82;
        r[2] = (byte) 0x00;
        r[3] = (byte) 0x00;
        r[4] = (byte) 0x06;

        r[5] = keya[0];
        r[6] = keya[1];
        r[7] = keya[2];
        r[8] = keya[3];
        r[9] = keya[4];
        r[10] = keya[5];

        return r;
    }

    /**
     * Same layout as LoadAuthKeyA except that P2 is 0x01, so the key goes to key number 1, which
     * AuthBlock does not name.
     */
    public static byte[] LoadAuthKeyB(byte[] keyb){
        byte[] r = new byte[11];
        r[0] = (byte) 0xFF;
        r[1] = (byte) 0x82;
        r[2] = (byte) 0x00;
        r[3] = (byte) 0x01;
        r[4] = (byte) 0x06;

        r[5] = keyb[0];
        r[6] = keyb[1];
        r[7] = keyb[2];
        r[8] = keyb[3];
        r[9] = keyb[4];
        r[10] = keyb[5];

        return r;
    }

    public static byte[] ReadBlock(byte blockID){
        byte[] r = new byte[5];

        r[0] = (byte) 0xFF; // Class
        r[1] = (byte) 0xB0; // INS
        r[2] = (byte) 0x00; // P1
        r[3] = blockID; // P2: Block number
        r[4] = (byte) 0x10; // Le (16 bytes for Mifare classic)

        return r;
    }

    public static byte[] WriteBlock(byte blockID, byte[] data) throws Exception {
        byte[] r = new byte[21];

        // Exactly 16 bytes are required to match Lc 0x10; longer or shorter data throws before any
        // byte is copied.
        if(data.length != 16){
            throw new Exception("Data size should be 16 bytes");
        }

        r[0] = (byte) 0xFF; // Class
        r[1] = (byte) 0xD6; // INS
        r[2] = (byte) 0x00; // P1
        r[3] = blockID; // P2: Block number
        r[4] = (byte) 0x10; // Lc (16 bytes of data)

        r[5] = data[0];
        r[6] = data[1];
        r[7] = data[2];
        r[8] = data[3];
        r[9] = data[4];
        r[10] = data[5];
        r[11] = data[6];
        r[12] = data[7];
        r[13] = data[8];
        r[14] = data[9];
        r[15] = data[10];
        r[16] = data[11];
        r[17] = data[12];
        r[18] = data[13];
        r[19] = data[14];
        r[20] = data[15];

        return r;
    }

    public static byte[] AuthBlock(byte blockID){
        byte[] r = new byte[10];

        r[0] = (byte) 0xFF;
        r[1] = (byte) 0x86;
        r[2] = (byte) 0x00;
        r[3] = (byte) 0x00;
        // Lc 5 covers the five data bytes at indexes 5 to 9.
        r[4] = (byte) 0x05;
        r[5] = (byte) 0x01; // Version
        r[6] = (byte) 0x00; // Version cont.
        r[7] = blockID;
        r[8] = (byte) 0x60; // Key A
        r[9] = (byte) 0x00; // Key number

        return r;
    }

    /**
     * Reads indexes 0 and 1, not the end of the array, so the two status bytes must be passed
     * alone. For example, {0x90, 0x00} gives true, and an array shorter than two bytes throws.
     */
    public static boolean IsOK(byte[] respBytes){
        boolean b1 = ((byte) 0x90 == respBytes[0]);
        boolean b2 = ((byte) 0x00 == respBytes[1]);
        return b1 && b2;
    }



}
