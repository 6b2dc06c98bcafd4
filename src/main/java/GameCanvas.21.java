import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    private static boolean paused = false;

    private static byte[][][] tileData;

    /** Cached chunk data, per bank; null while a bank is not loaded. */
    private static byte[][][] bankCache;

    /** Bank number of each block. */
    public static byte[] fileIndex;

    /** Position of each block within its bank. */
    private static int[] counters2;

    /** Sine values for 0 to 90 degrees. */
    private static short[] palette;

    private static int cameraMode2;

    private static int currentIndex;

    private static int[] angleTable;

    public static Sprite2[] entities;

    private static int sine(final int angle) {
        // Folds any angle into 0 to 90 by symmetry. For example, 270 becomes -sine(90) and 450
        // becomes sine(90).
        if (angle >= 360) {
            return sine(angle - 360);
        } else if (angle < 0) {
            return sine(angle + 360);
        } else if (angle > 180) {
            return -sine(angle - 180);
        } else if (angle > 90) {
            return sine(180 - angle);
        } else {
            return GameCanvas.palette[angle];
        }
    }

    private static DataInputStream openResource(final String name) {
        return new DataInputStream(
                ("").getClass().getResourceAsStream("/"+name)
        );
    }

    private static void loadIndex()
    {
        try {
            DataInputStream dis = openResource("info.bar");
            // Any read failure is silently swallowed, leaving this and the later fields as they
            // were.
            bankCache = new byte[dis.readUnsignedByte()][][];
            fileIndex = new byte[dis.readInt()];
            counters2 = new int[fileIndex.length];
            for (int i=0; i < fileIndex.length; i++) {
                int info = dis.readInt();
                // The top bit is dropped, so banks run from 0 to 127. The low 24 bits give the
                // position, so 0x03000005 is bank 3, position 5.
                fileIndex[i] = (byte) ((info >> 24) & 0x7f);
                counters2[i] = info & (0xffffff);
            }
            dis.close();
        }
        catch (Exception e) { }
    }

    /** Opens the data file of a bank, named with a three-digit bank number. */
    private static DataInputStream openDataFile(final int bank) {
        String bankStr = "00" + bank;
        // Keeps only the last three digits, so bank 7 opens data007.bar.
        bankStr = bankStr.substring(bankStr.length() - 3, bankStr.length());
        return openResource("data" + bankStr + ".bar");
    }

    /** Returns a block, from the cache if its bank is loaded, else read from the bank's file. */
    public static final byte[] readBlock(final int id) {
        final byte bank = fileIndex[id];
        final int offset = counters2[id];

        // Stays null if the bank file cannot be read.
        byte[] chunk = null;
        if (bankCache[bank] == null) {
            final DataInputStream dis = openDataFile(bank);
            try {
                dis.readInt(); // Skip number of chunks.
                int count = offset;
                // Each chunk is an int length followed by that many bytes, the same layout
                // loadBank reads. Skipping offset chunks lands on the wanted one.
                while (--count >= 0) { // Skip preceding chunks.
                    dis.skip(dis.readInt());
                }
                chunk = new byte[dis.readInt()];
                dis.readFully(chunk);
                dis.close();
            } catch (Exception e) { }
        }
        else {
            chunk = bankCache[bank][offset];
        }

        return chunk;
    }

    /** Loads all chunks of a bank into the cache. */
    private static void loadBank(final int bank)
    {
        if (bankCache[bank] == null) {
            final DataInputStream dis = openDataFile(bank);
            try {
                bankCache[bank] = new byte[dis.readInt()][];
                for (int i=0; i < bankCache[bank].length; i++) {
                    bankCache[bank][i] = new byte[dis.readInt()];
                    dis.readFully(bankCache[bank][i]);
                }
                dis.close();
            } catch (Exception e) { }
        }
    }

    /**
     * Returns the chunk stored under a packed index.
     * @param idx chunk index: group in the high bits, entry in the low 8 bits
     */
    private static byte[] getChunk(final int idx) {
        // For example, 0x0305 selects tileData[3][5].
        return tileData[idx >> 8][idx & 255];
    }

}
