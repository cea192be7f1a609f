/*
 * Implements the MIFARE Classic operations on one slot of an ACS USB Reader by sending the
 * ApduMifare1K commands through transmit. authenticateSectorWithKeyA powers the card if needed,
 * loads key A into the reader and authenticates the sector; the later read and write commands rely
 * on that. Every command is judged by the last two response bytes, and anything other than 0x90
 * 0x00 throws with those bytes in hex.
 */
package com.zensatec.deus_rfid_lib.PCSC;

import com.acs.smartcard.BufferOverflowException;
import com.acs.smartcard.Reader;
import com.zensatec.utils.Utils;

import java.util.Arrays;

public class MifareClassicInterfaceACS122U implements MifareClassicInterface {

    private Reader _reader;
    public static final String ACTION_USB_PERMISSION = "com.zensatec.deus_rfid_lib.USB_PERMISSION";
    UsbReadersManager _manager;
    int _slotNum;

    /**
     * Does nothing; the reader and the card power are left as they are.
     */
    @Override
    public void disconnect() {

    }

    public MifareClassicInterfaceACS122U(Reader reader, UsbReadersManager manager, int slotNum){
        _manager = manager;
        _reader = reader;
        _slotNum = slotNum;
    }

    @Override
    public void authenticateSectorWithKeyA(int sector, byte[] keya) throws Exception {
        // Power on on a slot unless the card is powered already
        if (_reader.getState(_slotNum) != Reader.CARD_POWERED)
        {
            // Power on
            byte[] atr = _reader.power(_slotNum, Reader.CARD_WARM_RESET);
            if (atr == null){
                throw new RuntimeException("Failed to power-on chip");
            }
        }

        byte[] data1 = ApduMifare1K.LoadAuthKeyA(keya);
        byte[] response = new byte[300];
        // Allows either T=0 or T=1 before the first transmit.
        _reader.setProtocol(_slotNum, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);
        int rLength = 0;
        rLength = _reader.transmit(_slotNum,
                data1, data1.length,
                response, response.length);

        // The status word is the last two of the rLength bytes; a reply shorter than two bytes
        // makes copyOfRange throw.
        byte[] responseCode = Arrays.copyOfRange(response, rLength - 2, rLength);
        if(!((byte) 0x90 == responseCode[0] && (byte) 0x00 == responseCode[1])){
            throw new RuntimeException("Failed to read card. Response:" + Utils.bytesToHex(responseCode));
        }

        // Authenticates the first block of the sector, sector*4, with key number 0, the slot that
        // LoadAuthKeyA filled.
        byte[] data = ApduMifare1K.AuthBlock((byte) (sector*4));
        rLength = _reader.transmit(_slotNum,
                data, data.length,
                response, response.length);

        responseCode = Arrays.copyOfRange(response, rLength - 2, rLength);
        if(!((byte) 0x90 == responseCode[0] && (byte) 0x00 == responseCode[1])){
            throw new RuntimeException("Failed to read card. Response:" + Utils.bytesToHex(responseCode));
        }

    }

    @Override
    public void writeBlock(int privBlockId, byte[] data) throws Exception {
        // WriteBlock throws before anything is sent unless data is exactly 16 bytes; the sector
        // must already be authenticated.
        byte[] payload = ApduMifare1K.WriteBlock((byte) privBlockId, data);
        byte[] response = new byte[300];
        int rLength = _reader.transmit(_slotNum,
                payload, payload.length,
                response, response.length);

        byte[] responseCode = Arrays.copyOfRange(response, rLength - 2, rLength);
        if(!((byte) 0x90 == responseCode[0] && (byte) 0x00 == responseCode[1])){
            throw new RuntimeException("Failed to read card. Response:" + Utils.bytesToHex(responseCode));
        }
    }

    @Override
    public byte[] readBlock(int privBlockId) throws Exception {
        byte[] finalResponse = new byte[32];
        int numBlocksToRead = 2;

        int rLength = 0;
        // Reads privBlockId and the block after it, appending each reply minus its status word to
        // finalResponse.
        for(int i =0; i < numBlocksToRead; i++){
            byte[] payload = ApduMifare1K.ReadBlock((byte) (privBlockId + i));
            byte[] response = new byte[300];
            int responseLength = _reader.transmit(_slotNum,
                    payload, payload.length,
                    response, response.length);

            byte[] responseCode = Arrays.copyOfRange(response, responseLength - 2, responseLength);
            byte[] response1 = Arrays.copyOf(response, responseLength - 2);

            if(!((byte) 0x90 == responseCode[0] && (byte) 0x00 == responseCode[1])){
                throw new RuntimeException("Failed to read card. Response:" + Utils.bytesToHex(responseCode));
            }

            for(int j = 0; j < response1.length; j++){
                // More than 32 data bytes in total throws instead of writing past the end of the
                // array.
                if(rLength >= finalResponse.length)
                    throw new BufferOverflowException("final response overflow");

                finalResponse[rLength] = response1[j];
                rLength++;
            }

        }

        // Two 16-byte replies give exactly 32 bytes, and the array is returned as is; shorter
        // replies are trimmed to rLength, e.g. 24.
        if(rLength != finalResponse.length)
            finalResponse = Arrays.copyOf(finalResponse, rLength);

        return finalResponse;
    }
}
