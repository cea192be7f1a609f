/*
 * Stand-in for a Mifare Classic 1K card, placed by a test on the reader stand-ins (the ACS USB
 * reader, the vpos terminal's reader): 16 sectors of four 16-byte blocks, key A in the first six
 * bytes of each sector's last block (the trailer). Reads and writes need the block's sector to be
 * authenticated with key A.
 */
package devices;

import java.util.Arrays;

public class MifareCard {
    private static final byte[] TRANSPORT_TRAILER = {-1, -1, -1, -1, -1, -1, -1, 7, -128, 105, -1, -1, -1, -1, -1, -1};

    public final byte[] uid;
    private final byte[][] blocks = new byte[64][];
    private int authenticatedSector = -1;

    public MifareCard(byte[] uid) {
        this.uid = uid;
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = i % 4 == 3 ? TRANSPORT_TRAILER.clone() : new byte[16];
        }
    }

    public synchronized boolean authenticate(int block, byte[] keyA) {
        int sector = block / 4;
        boolean ok = keyA.length >= 6 && Arrays.equals(Arrays.copyOf(keyA, 6), Arrays.copyOf(blocks[sector * 4 + 3], 6));
        authenticatedSector = ok ? sector : -1;
        return ok;
    }

    /** The field was switched off: authentication is lost. */
    public synchronized void reset() {
        authenticatedSector = -1;
    }

    /** Returns the block, or null if its sector is not authenticated. */
    public synchronized byte[] read(int block) {
        return block / 4 == authenticatedSector ? blocks[block].clone() : null;
    }

    public synchronized boolean write(int block, byte[] data) {
        if (block / 4 != authenticatedSector || data.length != 16) {
            return false;
        }
        blocks[block] = data.clone();
        return true;
    }

    /** Direct access for tests, as a card programmed elsewhere. */
    public synchronized byte[] block(int block) {
        return blocks[block].clone();
    }

    public synchronized void setBlock(int block, byte[] data) {
        blocks[block] = Arrays.copyOf(data, 16);
    }
}
