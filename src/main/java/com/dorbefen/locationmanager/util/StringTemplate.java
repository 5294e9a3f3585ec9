package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

public class StringTemplate {
    // S-box, T-tables, round keys, initial block and (index 7) the caller frame index used by decrypt().
    private static Object[] tables;
    private String template;

    public StringTemplate(String template) {
        this.template = template;
    }

    public String render(HashMap<String, String> values)
            throws IOException {
        Reader reader = new StringReader(template);

        StringWriter writer = new StringWriter();

        int ch;
        while ((ch = reader.read()) != -1) {
            if (ch == '<') {
                int c2 = reader.read();
                if (c2 == -1) {
                    writer.write(ch);
                    break;
                }
                if (c2 != '%') {
                    writer.write(ch);
                    writer.write(c2);
                    continue;
                }

                int c3 = reader.read();
                if (c3 == -1) {
                    writer.write(ch);
                    writer.write(c2);
                    break;
                }
                if (c3 == '=') {
                    String tag = readTag(reader);
                    if (!values.containsKey(tag)) {
                        throw new IllegalArgumentException(LocationDatabaseHelper.decode(decrypt("")) + tag);
                    }
                    writer.append(values.get(tag));
                } else {
                    writer.write(ch);
                    writer.write(c2);
                    writer.write(c3);
                }
            } else {
                writer.write(ch);
            }
        }

        return writer.toString();
    }

    private static String messageFor(String message) {
        return LocationDatabaseHelper.decode(decrypt(""));
    }

    private static String readTag(Reader reader) throws IOException {
        StringBuilder buffer = new StringBuilder();
        for (; ; ) {
            int ch = reader.read();
            if (ch == -1) {
                throw new IllegalStateException(LocationDatabaseHelper.decode(decrypt("")));
            }
            if (ch == '%') {
                int c2 = reader.read();
                if (c2 == -1) {
                    throw new IllegalStateException(LocationDatabaseHelper.decode(decrypt("")));
                }
                if (c2 == '>') {
                    break;
                }
                buffer.append((char) ch);
                ch = c2;
            }
            buffer.append((char) ch);
        }
        return buffer.toString().replace(LocationDatabaseHelper.decode(decrypt("")), "");
    }

    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    // Applies the S-box to each byte of the word.
    private static final int subWord(byte[] state, int value) {
        return state[value & 0xff] & 0xff
                | (state[value >> 8 & 0xff] & 0xff) << 8
                | (state[value >> 16 & 0xff] & 0xff) << 16
                | state[value >> 24 & 0xff] << 24;
    }

    private static final void initTables() {
        int[] alog = new int[256];

        byte[] SBox = new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];

        int[] rcon = new int[30];

        // generate the antilog table (powers of 3 in GF(2^8))
        int j = 1;
        for (int i = 0; i < 256; i++) {
            alog[i] = j;
            j ^= j << 1 ^ (j >>> 7) * 283;
        }

        // Calculate the S-Box
        SBox[0] = 99;
        for (int i = 0; i < 255; i++) {
            int inverse = alog[255 - i];
            int x = inverse | inverse << 8;
            SBox[alog[i]] = (byte) (x ^ (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7) ^ 0x63);
        }

        // Combined SubBytes / MixColumns tables
        for (int i = 0; i < 256; i++) {
            int s = SBox[i] & 0xff;
            int s2 = s << 1 ^ (s >>> 7) * 283;
            int t = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
            T0[i] = t;
            T1[i] = t << 8 | t >>> -8;
            T2[i] = t << 16 | t >>> -16;
            T3[i] = t << 24 | t >>> -24;
        }

        int r = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = r;
            r = r << 1 ^ (r >>> 7) * 283;
        }

        // placeholder key
        byte[] keyBytes = new byte[16];

        int keyWords = 4;
        int numRounds = keyWords + 6;
        int[] roundKeys = new int[(numRounds + 1) * 4];

        for (int i = 0, word = 0; i < 16; i += 4, word++) {
            roundKeys[word] = keyBytes[i] & 0xff | (keyBytes[i + 1] & 0xff) << 8
                    | (keyBytes[i + 2] & 0xff) << 16 | keyBytes[i + 3] << 24;
        }

        // Key expansion
        int total = numRounds + 1 << 2;
        for (int i = keyWords; i < total; i++) {
            int temp = roundKeys[i - 1];
            if (i % keyWords == 0) {
                temp = subWord(SBox, rotateRight(temp, 8)) ^ rcon[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = subWord(SBox, temp);
            }
            roundKeys[i] = roundKeys[i - keyWords] ^ temp;
        }

        int[] initialBlock = new int[]{1367225496, 1927866683, 292892245, 580551931};

        tables = new Object[]{SBox, T0, T1, T2, T3, roundKeys, initialBlock, null};

        locateCaller();
    }

    private static final void locateCaller() {
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            int stackLen = stackTraceElements.length;
            for (int i = 1; i < stackLen; i++) {
                String frame = stackTraceElements[i].getClassName() + stackTraceElements[i].getMethodName();
                if (frame.hashCode() == -315684971) {
                    tables[7] = i;
                    return;
                }
            }
            tables[7] = 3;
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    // Decodes a string with an AES key stream seeded from the name of the calling stack frame.
    final static String decrypt(String input) {
        if (tables == null) {
            initTables();
        }

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        int callerIndex = (Integer) tables[7];
        int hash = (stackTraceElements[callerIndex].getClassName()
                + stackTraceElements[callerIndex].getMethodName()).hashCode();

        int[] initialBlock = (int[]) tables[6];

        int key = hash ^ initialBlock[0];
        int key2 = hash ^ initialBlock[1];
        int key3 = hash ^ initialBlock[2];
        int key4 = hash ^ initialBlock[3];

        int[] roundKeys = (int[]) tables[5];

        int T0[] = (int[]) tables[1];

        int T1[] = (int[]) tables[2];

        int T2[] = (int[]) tables[3];

        int T3[] = (int[]) tables[4];

        byte[] SBox = (byte[]) tables[0];

        char[] chars = input.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            if (i % 8 == 0) {
                // Encrypt the current block to get the key stream for the next 8 characters.
                int t0 = key ^ roundKeys[0];
                int t1 = key2 ^ roundKeys[1];
                int t2 = key3 ^ roundKeys[2];
                int t3 = key4 ^ roundKeys[3];

                int k;
                for (k = 4; k < 36; k += 8) {
                    int u0 = T0[t0 & 0xff] ^ T1[t1 >> 8 & 0xff] ^ T2[t2 >> 16 & 0xff] ^ T3[t3 >>> 24] ^ roundKeys[k];
                    int u1 = T0[t1 & 0xff] ^ T1[t2 >> 8 & 0xff] ^ T2[t3 >> 16 & 0xff] ^ T3[t0 >>> 24] ^ roundKeys[k + 1];
                    int u2 = T0[t2 & 0xff] ^ T1[t3 >> 8 & 0xff] ^ T2[t0 >> 16 & 0xff] ^ T3[t1 >>> 24] ^ roundKeys[k + 2];
                    int u3 = T0[t3 & 0xff] ^ T1[t0 >> 8 & 0xff] ^ T2[t1 >> 16 & 0xff] ^ T3[t2 >>> 24] ^ roundKeys[k + 3];

                    t0 = T0[u0 & 0xff] ^ T1[u1 >> 8 & 0xff] ^ T2[u2 >> 16 & 0xff] ^ T3[u3 >>> 24] ^ roundKeys[k + 4];
                    t1 = T0[u1 & 0xff] ^ T1[u2 >> 8 & 0xff] ^ T2[u3 >> 16 & 0xff] ^ T3[u0 >>> 24] ^ roundKeys[k + 5];
                    t2 = T0[u2 & 0xff] ^ T1[u3 >> 8 & 0xff] ^ T2[u0 >> 16 & 0xff] ^ T3[u1 >>> 24] ^ roundKeys[k + 6];
                    t3 = T0[u3 & 0xff] ^ T1[u0 >> 8 & 0xff] ^ T2[u1 >> 16 & 0xff] ^ T3[u2 >>> 24] ^ roundKeys[k + 7];
                }

                int u0 = T0[t0 & 0xff] ^ T1[t1 >> 8 & 0xff] ^ T2[t2 >> 16 & 0xff] ^ T3[t3 >>> 24] ^ roundKeys[k];
                int u1 = T0[t1 & 0xff] ^ T1[t2 >> 8 & 0xff] ^ T2[t3 >> 16 & 0xff] ^ T3[t0 >>> 24] ^ roundKeys[k + 1];
                int u2 = T0[t2 & 0xff] ^ T1[t3 >> 8 & 0xff] ^ T2[t0 >> 16 & 0xff] ^ T3[t1 >>> 24] ^ roundKeys[k + 2];
                int u3 = T0[t3 & 0xff] ^ T1[t0 >> 8 & 0xff] ^ T2[t1 >> 16 & 0xff] ^ T3[t2 >>> 24] ^ roundKeys[k + 3];

                int last = k + 4;

                key = SBox[u0 & 0xff] & 0xff ^ (SBox[u1 >> 8 & 0xff] & 0xff) << 8
                        ^ (SBox[u2 >> 16 & 0xff] & 0xff) << 16 ^ SBox[u3 >>> 24] << 24 ^ roundKeys[last];
                key2 = SBox[u1 & 0xff] & 0xff ^ (SBox[u2 >> 8 & 0xff] & 0xff) << 8
                        ^ (SBox[u3 >> 16 & 0xff] & 0xff) << 16 ^ SBox[u0 >>> 24] << 24 ^ roundKeys[last + 1];
                key3 = SBox[u2 & 0xff] & 0xff ^ (SBox[u3 >> 8 & 0xff] & 0xff) << 8
                        ^ (SBox[u0 >> 16 & 0xff] & 0xff) << 16 ^ SBox[u1 >>> 24] << 24 ^ roundKeys[last + 2];
                key4 = SBox[u3 & 0xff] & 0xff ^ (SBox[u0 >> 8 & 0xff] & 0xff) << 8
                        ^ (SBox[u1 >> 16 & 0xff] & 0xff) << 16 ^ SBox[u2 >>> 24] << 24 ^ roundKeys[last + 3];
            }

            switch (i % 8) {
                case 0:
                    chars[i] = (char) (key >> 16 ^ chars[i]);
                    break;

                case 1:
                    chars[i] = (char) (key ^ chars[i]);
                    break;

                case 2:
                    chars[i] = (char) (key2 >> 16 ^ chars[i]);
                    break;

                case 3:
                    chars[i] = (char) (key2 ^ chars[i]);
                    break;

                case 4:
                    chars[i] = (char) (key3 >> 16 ^ chars[i]);
                    break;

                case 5:
                    chars[i] = (char) (key3 ^ chars[i]);
                    break;

                case 6:
                    chars[i] = (char) (key4 >> 16 ^ chars[i]);
                    break;

                case 7:
                    chars[i] = (char) (key4 ^ chars[i]);
            }
        }

        return new String(chars);
    }
}
