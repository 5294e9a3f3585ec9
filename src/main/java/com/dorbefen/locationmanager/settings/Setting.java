package com.dorbefen.locationmanager.settings;

import android.support.annotation.Nullable;

/**
 * One named value with a source and a current value, plus an optional extra, label and two flags.
 */
class Setting {
    public static final int KIND_BOOLEAN = 0;
    public static final int KIND_INTEGER = 1;
    public static final int KIND_LONG = 2;
    public static final int KIND_FLOAT = 3;
    public static final int KIND_STRING = 4;
    public static final int KIND_JSON_OBJECT = 5;
    public static final int KIND_JSON_ARRAY = 6;
        public int kind;
        public String name;     // Setting name
        public String label = null;
    public Object source;   // Value provided to setting
    public Object current;   // Current value of setting
    public Object extra;
        public Boolean enabled = false;
        public Boolean locked = false;

        public Setting(String name, int kind, Object source) {
            initialize(name, kind, source);
        }

        /**
         * A null enabled, locked or extra keeps its default of false, false or null. The label is
         * always taken as given.
         */
        public Setting(String name, int kind, Object source, @Nullable Object extra, @Nullable String label, @Nullable Boolean enabled, @Nullable Boolean locked) {
            initialize(name, kind, source);
            this.label = label;
            if (enabled != null) { this.enabled = enabled; }
            if (locked != null) { this.locked = locked; }
            if (extra != null) { this.extra = extra; }
        }

        private void initialize(String name, int kind, Object source) {
            this.name = name;
            this.kind = kind;
            this.source = source;
            // current starts out as the same object as source until setCurrent replaces it.
            this.current = this.source;
        }

        public void setCurrent(Object value) {
            this.current = value;
        }
        public Object getCurrent() {
            return this.current;
        }

        private static Object[] tables;
        private static Object[] cache;

    /**
     * Rotates right, because Java takes shift distances mod 32, so << -8 acts as << 24.
     */
    private static final int rotateRightAlt(int value, int distance) {
        return (value >>> distance) | (value << (-distance));
    }

    private static final int rotateRight(int value, int distance) {
        return (value >>> distance) | (value << (-distance));
    }

    /**
     * Applies the S-box to each byte of the word. The lower three bytes are masked so a negative
     * byte cannot spill into higher bits. The top byte needs no mask because its sign bits shift
     * out. The catch paths are reached only if sbox is shorter than 256.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return (sbox[word & 255] & 255) | ((sbox[(word >> 8) & 255] & 255) << 8) | ((sbox[(word >> 16) & 255] & 255) << 16) | (sbox[(word >> 24) & 255] << 24);
        } catch (Exception e) {
            try {
                return sbox[word & 127] >> 8;
            } catch (Exception e2) {
            }
            return fallback;
        }
    }

    private static final int substituteWordAlt(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return (sbox[word & 255] & 255) | ((sbox[(word >> 8) & 255] & 255) << 8) | ((sbox[(word >> 16) & 255] & 255) << 16) | (sbox[(word >> 24) & 255] << 24);
        } catch (Exception e) {
            try {
                return sbox[word & 127] >> 8;
            } catch (Exception e2) {
            }
            return fallback;
        }
    }

    private static final void buildTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        boolean done = false;
        int value = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = value;
            // Each step multiplies by 3 in GF(2^8): value ^ 2·value, where doubling reduces by 283
            // whenever bit 7 is set. This keeps the result within 0..255, so powers[n] lists every
            // nonzero byte as a power of 3.
            value ^= ((value << 1) ^ ((value >>> 7) * 283));
        }
        // Zero has no power of 3, so its S-box entry is set here rather than in the loop.
        sbox[0] = (byte) 99;
        while (!done) {
            try {
                done = true;
                for (int n = 0; n < 255; n++) {
                    // powers[255 - n] is the multiplicative inverse of powers[n], since 3^255 = 1.
                    int x = powers[255 - n];
                    // Copying the byte into bits 8 to 15 turns the right shifts below into 8-bit
                    // rotations. The byte cast keeps only the low 8 bits.
                    x |= x << 8;
                    sbox[powers[n]] = (byte) (x ^ ((((x >> 4) ^ (x >> 5)) ^ (x >> 6)) ^ (x >> 7)) ^ 99);
                }
                int s;
                int doubled;
                int entry;
                for (int n = 0; n < 256; n++) {
                    s = sbox[n] & 255;
                    doubled = (s << 1) ^ ((s >>> 7) * 283);
                    // Packs 3·s into the top byte, s into the two middle bytes and 2·s into the
                    // low byte. table1 to table3 are this word rotated by 8, 16 and 24 bits, so
                    // one lookup per table covers one column.
                    entry = ((s ^ doubled) << 24) ^ ((((s << 16) ^ (s << 8)) ^ doubled) & -1);
                    table0[n] = entry;
                    table1[n] = (entry << 8) | (entry >>> -8);
                    table2[n] = (entry << 16) | (entry >>> -16);
                    table3[n] = (entry << 24) | (entry >>> -24);
                }
                int roundConstant = 1;
                // Thirty constants are computed, but a 4-word key reads only rcon[0] to rcon[9],
                // through n / 4 - 1 for n = 4..40.
                for (s = 0; s < 30; s++) {
                    rcon[s] = roundConstant;
                    roundConstant = (roundConstant << 1) ^ ((roundConstant >>> 7) * 283);
                }
            } catch (Exception e) {
            }
        }
        byte[] keyBytes = new byte[16];
        try {
        } finally {
            keyBytes[0] = (byte) 0;
            keyBytes[1] = (byte) 0;
            keyBytes[2] = (byte) 0;
            keyBytes[3] = (byte) 0;
            keyBytes[4] = (byte) 0;
            keyBytes[5] = (byte) 0;
            keyBytes[6] = (byte) 0;
            keyBytes[7] = (byte) 0;
            keyBytes[8] = (byte) 0;
            keyBytes[9] = (byte) 0;
            keyBytes[10] = (byte) 0;
            keyBytes[11] = (byte) 0;
            keyBytes[12] = (byte) 0;
            keyBytes[13] = (byte) 0;
            keyBytes[14] = (byte) 0;
            keyBytes[15] = (byte) 0;
        }
        int keyWords = 4;
        // Four key words give 10 rounds and (10 + 1) × 4 = 44 round-key words.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[((rounds + 1) * 4)];
        try {
            int word = 0;
            try {
                for (int offset = 0; offset < 16; offset += 4) {
                    roundKeys[(((word >> 2) * 4) + word) & 3] = (keyBytes[offset] & 255) | ((keyBytes[offset + 1] & 255) << 8) | ((keyBytes[offset + 2] & 255) << 16) | (keyBytes[offset + 3] << 24);
                    word++;
                }
            } catch (Exception e2) {
            }
            // expand the key into the round key schedule
            int total = (rounds + 1) << 2;
            // Word n is word n - 4 XOR a function of word n - 1. Every fourth word is first
            // rotated, passed through the S-box and mixed with a round constant. The index ((n >>
            // 2) * 4) + (n & 3) equals n, for example n = 6 gives 4 + 2 = 6.
            for (int n = keyWords; n < total; n++) {
                int temp = roundKeys[(((n - 1) >> 2) * 4) + ((n - 1) & 3)];
                if (n % keyWords == 0) {
                    temp = substituteWord(sbox, rotateRight(temp, 8)) ^ rcon[(n / keyWords) - 1];
                } else if (keyWords > 6 && n % keyWords == 4) {
                    temp = substituteWord(sbox, temp);
                }
                roundKeys[((n >> 2) * 4) + (n & 3)] = roundKeys[(((n - keyWords) >> 2) * 4) + ((n - keyWords) & 3)] ^ temp;
            }
        } catch (Exception e3) {
        }
        // The four block words start as the caller hash XOR these values.
        int[] iv = new int[]{0, 0, 0, 0};
        Object[] objArr = new Object[8];
        objArr[0] = sbox;
        objArr[1] = table0;
        objArr[2] = table1;
        objArr[3] = table2;
        objArr[4] = table3;
        objArr[5] = roundKeys;
        objArr[6] = iv;
        // Publish the array before resolveCaller runs, because resolveCaller writes its result
        // into slot 7 of it.
        tables = objArr;
        resolveCaller();
    }

    // stores the stack depth of the frame whose class and method name hash to the marker
    private static final void resolveCaller() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int marker = 1290423373;
            for (int depth = 1; depth < length; depth++) {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    stringBuilder = stringBuilder.append(stackTrace[depth].getClassName()).append(stackTrace[depth].getMethodName());
                } catch (Exception e) {
                    tables[7] = Integer.valueOf(4);
                } finally {
                    // This runs in finally, so a frame whose names failed to append is still
                    // tested against the marker with whatever the builder holds.
                    if (stringBuilder.toString().hashCode() == marker) {
                        tables[7] = Integer.valueOf(depth);
                        return;
                    }
                }
            }
            tables[7] = Integer.valueOf(3);
        } catch (Exception e2) {
            tables[7] = Integer.valueOf(3);
        }
    }

    /**
     * The same call both encodes and decodes, because each character is XORed with a key stream
     * that depends only on the calling frame and the fixed tables.
     */
    static final String decrypt(String str) {
        if (tables == null) {
            buildTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame is picked by the index stored in tables[7], then hashed by class plus method
        // name. The result seeds the key stream, so renaming or moving the calling method changes
        // every decoded character.
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName() + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] iv = (int[]) tables[6];
        int block0 = hashCode ^ iv[0];
        int block1 = hashCode ^ iv[1];
        int block2 = hashCode ^ iv[2];
        int block3 = hashCode ^ iv[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // A null str throws here, after the tables are built. An empty string skips the loop and
        // comes back empty.
        char[] chars = str.toCharArray();
        try {
            int length = chars.length;
            for (int pos = 0; pos < length; pos++) {
                // A new 128-bit block is produced every eight characters. Each of its four ints
                // covers two characters, giving 8 × 16 bits = 128. The block is replaced by its
                // own cipher output each time, so the stream depends on every earlier block.
                if (pos % 8 == 0) {
                    // encrypt the previous block to get the key stream for the next eight characters
                    int s0 = block0 ^ roundKeys[0];
                    int s1 = block1 ^ roundKeys[1];
                    int s2 = block2 ^ roundKeys[2];
                    int s3 = block3 ^ roundKeys[3];
                    int t0;
                    int t1;
                    int t2;
                    int t3;
                    int round;
                    // Four passes of two rounds each use round keys 4 to 35. The single round
                    // after the loop uses 36 to 39, and the final S-box round uses 40 to 43, which
                    // is the last of the 44 words.
                    for (round = 4; round < 36; round += 8) {
                        t0 = table0[s0 & 255] ^ table1[(s1 >> 8) & 255] ^ table2[(s2 >> 16) & 255] ^ table3[s3 >>> 24] ^ roundKeys[round];
                        t1 = table0[s1 & 255] ^ table1[(s2 >> 8) & 255] ^ table2[(s3 >> 16) & 255] ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                        t2 = table0[s2 & 255] ^ table1[(s3 >> 8) & 255] ^ table2[(s0 >> 16) & 255] ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                        t3 = table0[s3 & 255] ^ table1[(s0 >> 8) & 255] ^ table2[(s1 >> 16) & 255] ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                        s0 = table0[t0 & 255] ^ table1[(t1 >> 8) & 255] ^ table2[(t2 >> 16) & 255] ^ table3[t3 >>> 24] ^ roundKeys[round + 4];
                        s1 = table0[t1 & 255] ^ table1[(t2 >> 8) & 255] ^ table2[(t3 >> 16) & 255] ^ table3[t0 >>> 24] ^ roundKeys[round + 5];
                        s2 = table0[t2 & 255] ^ table1[(t3 >> 8) & 255] ^ table2[(t0 >> 16) & 255] ^ table3[t1 >>> 24] ^ roundKeys[round + 6];
                        s3 = table0[t3 & 255] ^ table1[(t0 >> 8) & 255] ^ table2[(t1 >> 16) & 255] ^ table3[t2 >>> 24] ^ roundKeys[round + 7];
                    }
                    t0 = table0[s0 & 255] ^ table1[(s1 >> 8) & 255] ^ table2[(s2 >> 16) & 255] ^ table3[s3 >>> 24] ^ roundKeys[round];
                    t1 = table0[s1 & 255] ^ table1[(s2 >> 8) & 255] ^ table2[(s3 >> 16) & 255] ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                    t2 = table0[s2 & 255] ^ table1[(s3 >> 8) & 255] ^ table2[(s0 >> 16) & 255] ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                    t3 = table0[s3 & 255] ^ table1[(s0 >> 8) & 255] ^ table2[(s1 >> 16) & 255] ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                    round += 4;
                    block0 = (sbox[t0 & 255] & 255) ^ ((sbox[(t1 >> 8) & 255] & 255) << 8) ^ ((sbox[(t2 >> 16) & 255] & 255) << 16) ^ (sbox[t3 >>> 24] << 24) ^ roundKeys[round];
                    block1 = (sbox[t1 & 255] & 255) ^ ((sbox[(t2 >> 8) & 255] & 255) << 8) ^ ((sbox[(t3 >> 16) & 255] & 255) << 16) ^ (sbox[t0 >>> 24] << 24) ^ roundKeys[round + 1];
                    block2 = (sbox[t2 & 255] & 255) ^ ((sbox[(t3 >> 8) & 255] & 255) << 8) ^ ((sbox[(t0 >> 16) & 255] & 255) << 16) ^ (sbox[t1 >>> 24] << 24) ^ roundKeys[round + 2];
                    block3 = (sbox[t3 & 255] & 255) ^ ((sbox[(t0 >> 8) & 255] & 255) << 8) ^ ((sbox[(t1 >> 16) & 255] & 255) << 16) ^ (sbox[t2 >>> 24] << 24) ^ roundKeys[round + 3];
                }
                try {
                    // The high half of an int goes to the even position and the low half to the
                    // odd one. The char cast keeps only the low 16 bits, so for block0 =
                    // 0x12345678 the mask is 0x1234, then 0x5678.
                    switch (pos % 8) {
                        case 0:
                            chars[pos] = (char) ((block0 >> 16) ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] = (char) (block0 ^ chars[pos]);
                            break;
                        case 2:
                            chars[pos] = (char) ((block1 >> 16) ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] = (char) (block1 ^ chars[pos]);
                            break;
                        case 4:
                            chars[pos] = (char) ((block2 >> 16) ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] = (char) (block2 ^ chars[pos]);
                            break;
                        case 6:
                            chars[pos] = (char) ((block3 >> 16) ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] = (char) (block3 ^ chars[pos]);
                            break;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e2) {
        }
        return new String(chars);
    }

    /**
     * Builds the same tables as buildTables but stores them in cache, so decryptAlt works
     * independently of decrypt.
     */
    private static final void buildCache() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        boolean done = false;
        int value = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = value;
            value ^= ((value << 1) ^ ((value >>> 7) * 283));
        }
        sbox[0] = (byte) 99;
        while (!done) {
            try {
                done = true;
                for (int n = 0; n < 255; n++) {
                    int x = powers[255 - n];
                    x |= x << 8;
                    sbox[powers[n]] = (byte) (x ^ ((((x >> 4) ^ (x >> 5)) ^ (x >> 6)) ^ (x >> 7)) ^ 99);
                }
                int s;
                int doubled;
                int entry;
                for (int n = 0; n < 256; n++) {
                    s = sbox[n] & 255;
                    doubled = (s << 1) ^ ((s >>> 7) * 283);
                    entry = ((s ^ doubled) << 24) ^ ((((s << 16) ^ (s << 8)) ^ doubled) & -1);
                    table0[n] = entry;
                    table1[n] = (entry << 8) | (entry >>> -8);
                    table2[n] = (entry << 16) | (entry >>> -16);
                    table3[n] = (entry << 24) | (entry >>> -24);
                }
                int roundConstant = 1;
                for (s = 0; s < 30; s++) {
                    rcon[s] = roundConstant;
                    roundConstant = (roundConstant << 1) ^ ((roundConstant >>> 7) * 283);
                }
            } catch (Exception e) {
            }
        }
        byte[] keyBytes = new byte[16];
        try {
        } finally {
            keyBytes[0] = (byte) 0;
            keyBytes[1] = (byte) 0;
            keyBytes[2] = (byte) 0;
            keyBytes[3] = (byte) 0;
            keyBytes[4] = (byte) 0;
            keyBytes[5] = (byte) 0;
            keyBytes[6] = (byte) 0;
            keyBytes[7] = (byte) 0;
            keyBytes[8] = (byte) 0;
            keyBytes[9] = (byte) 0;
            keyBytes[10] = (byte) 0;
            keyBytes[11] = (byte) 0;
            keyBytes[12] = (byte) 0;
            keyBytes[13] = (byte) 0;
            keyBytes[14] = (byte) 0;
            keyBytes[15] = (byte) 0;
        }
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[((rounds + 1) * 4)];
        try {
            int word = 0;
            try {
                for (int offset = 0; offset < 16; offset += 4) {
                    roundKeys[(((word >> 2) * 4) + word) & 3] = (keyBytes[offset] & 255) | ((keyBytes[offset + 1] & 255) << 8) | ((keyBytes[offset + 2] & 255) << 16) | (keyBytes[offset + 3] << 24);
                    word++;
                }
            } catch (Exception e2) {
            }
            // expand the key into the round key schedule
            int total = (rounds + 1) << 2;
            for (int n = keyWords; n < total; n++) {
                int temp = roundKeys[(((n - 1) >> 2) * 4) + ((n - 1) & 3)];
                if (n % keyWords == 0) {
                    temp = substituteWordAlt(sbox, rotateRightAlt(temp, 8)) ^ rcon[(n / keyWords) - 1];
                } else if (keyWords > 6 && n % keyWords == 4) {
                    temp = substituteWordAlt(sbox, temp);
                }
                roundKeys[((n >> 2) * 4) + (n & 3)] = roundKeys[(((n - keyWords) >> 2) * 4) + ((n - keyWords) & 3)] ^ temp;
            }
        } catch (Exception e3) {
        }
        int[] iv = new int[]{0, 0, 0, 0};
        Object[] objArr = new Object[8];
        objArr[0] = sbox;
        objArr[1] = table0;
        objArr[2] = table1;
        objArr[3] = table2;
        objArr[4] = table3;
        objArr[5] = roundKeys;
        objArr[6] = iv;
        cache = objArr;
        resolveCallerAlt();
    }

    // stores the stack depth of the frame whose class and method name hash to the marker
    private static final void resolveCallerAlt() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int marker = -1863639116;
            for (int depth = 1; depth < length; depth++) {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    stringBuilder = stringBuilder.append(stackTrace[depth].getClassName()).append(stackTrace[depth].getMethodName());
                } catch (Exception e) {
                    cache[7] = Integer.valueOf(4);
                } finally {
                    if (stringBuilder.toString().hashCode() == marker) {
                        cache[7] = Integer.valueOf(depth);
                        return;
                    }
                }
            }
            cache[7] = Integer.valueOf(3);
        } catch (Exception e2) {
            cache[7] = Integer.valueOf(3);
        }
    }

    /**
     * Same as decrypt, but uses cache and the frame found by resolveCallerAlt.
     */
    static final String decryptAlt(String str) {
        if (cache == null) {
            buildCache();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[((Integer) cache[7]).intValue()].getClassName() + stackTrace[((Integer) cache[7]).intValue()].getMethodName()).hashCode();
        int[] iv = (int[]) cache[6];
        int block0 = hashCode ^ iv[0];
        int block1 = hashCode ^ iv[1];
        int block2 = hashCode ^ iv[2];
        int block3 = hashCode ^ iv[3];
        int[] roundKeys = (int[]) cache[5];
        int[] table0 = (int[]) cache[1];
        int[] table1 = (int[]) cache[2];
        int[] table2 = (int[]) cache[3];
        int[] table3 = (int[]) cache[4];
        byte[] sbox = (byte[]) cache[0];
        char[] chars = str.toCharArray();
        try {
            int length = chars.length;
            for (int pos = 0; pos < length; pos++) {
                if (pos % 8 == 0) {
                    // encrypt the previous block to get the key stream for the next eight characters
                    int s0 = block0 ^ roundKeys[0];
                    int s1 = block1 ^ roundKeys[1];
                    int s2 = block2 ^ roundKeys[2];
                    int s3 = block3 ^ roundKeys[3];
                    int t0;
                    int t1;
                    int t2;
                    int t3;
                    int round;
                    for (round = 4; round < 36; round += 8) {
                        t0 = table0[s0 & 255] ^ table1[(s1 >> 8) & 255] ^ table2[(s2 >> 16) & 255] ^ table3[s3 >>> 24] ^ roundKeys[round];
                        t1 = table0[s1 & 255] ^ table1[(s2 >> 8) & 255] ^ table2[(s3 >> 16) & 255] ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                        t2 = table0[s2 & 255] ^ table1[(s3 >> 8) & 255] ^ table2[(s0 >> 16) & 255] ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                        t3 = table0[s3 & 255] ^ table1[(s0 >> 8) & 255] ^ table2[(s1 >> 16) & 255] ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                        s0 = table0[t0 & 255] ^ table1[(t1 >> 8) & 255] ^ table2[(t2 >> 16) & 255] ^ table3[t3 >>> 24] ^ roundKeys[round + 4];
                        s1 = table0[t1 & 255] ^ table1[(t2 >> 8) & 255] ^ table2[(t3 >> 16) & 255] ^ table3[t0 >>> 24] ^ roundKeys[round + 5];
                        s2 = table0[t2 & 255] ^ table1[(t3 >> 8) & 255] ^ table2[(t0 >> 16) & 255] ^ table3[t1 >>> 24] ^ roundKeys[round + 6];
                        s3 = table0[t3 & 255] ^ table1[(t0 >> 8) & 255] ^ table2[(t1 >> 16) & 255] ^ table3[t2 >>> 24] ^ roundKeys[round + 7];
                    }
                    t0 = table0[s0 & 255] ^ table1[(s1 >> 8) & 255] ^ table2[(s2 >> 16) & 255] ^ table3[s3 >>> 24] ^ roundKeys[round];
                    t1 = table0[s1 & 255] ^ table1[(s2 >> 8) & 255] ^ table2[(s3 >> 16) & 255] ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                    t2 = table0[s2 & 255] ^ table1[(s3 >> 8) & 255] ^ table2[(s0 >> 16) & 255] ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                    t3 = table0[s3 & 255] ^ table1[(s0 >> 8) & 255] ^ table2[(s1 >> 16) & 255] ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                    round += 4;
                    block0 = (sbox[t0 & 255] & 255) ^ ((sbox[(t1 >> 8) & 255] & 255) << 8) ^ ((sbox[(t2 >> 16) & 255] & 255) << 16) ^ (sbox[t3 >>> 24] << 24) ^ roundKeys[round];
                    block1 = (sbox[t1 & 255] & 255) ^ ((sbox[(t2 >> 8) & 255] & 255) << 8) ^ ((sbox[(t3 >> 16) & 255] & 255) << 16) ^ (sbox[t0 >>> 24] << 24) ^ roundKeys[round + 1];
                    block2 = (sbox[t2 & 255] & 255) ^ ((sbox[(t3 >> 8) & 255] & 255) << 8) ^ ((sbox[(t0 >> 16) & 255] & 255) << 16) ^ (sbox[t1 >>> 24] << 24) ^ roundKeys[round + 2];
                    block3 = (sbox[t3 & 255] & 255) ^ ((sbox[(t0 >> 8) & 255] & 255) << 8) ^ ((sbox[(t1 >> 16) & 255] & 255) << 16) ^ (sbox[t2 >>> 24] << 24) ^ roundKeys[round + 3];
                }
                try {
                    switch (pos % 8) {
                        case 0:
                            chars[pos] = (char) ((block0 >> 16) ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] = (char) (block0 ^ chars[pos]);
                            break;
                        case 2:
                            chars[pos] = (char) ((block1 >> 16) ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] = (char) (block1 ^ chars[pos]);
                            break;
                        case 4:
                            chars[pos] = (char) ((block2 >> 16) ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] = (char) (block2 ^ chars[pos]);
                            break;
                        case 6:
                            chars[pos] = (char) ((block3 >> 16) ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] = (char) (block3 ^ chars[pos]);
                            break;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e2) {
        }
        return new String(chars);
    }
}
