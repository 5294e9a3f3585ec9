/*
 * Holds a Location for a watch-position result and also carries a package-private string decoder.
 * decrypt() lazily builds AES-128 tables and an expanded key into the shared static cipherState
 * array on its first call. It then runs AES encryption in output-feedback fashion to make a
 * keystream that it XORs into the string's chars. The first block comes from the hash of one stack
 * frame's class and method name mixed with a fixed four-word value, and findCallerIndex() picks
 * that frame's depth once, during setup.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

public class WatchPositionResult {
    private Location location;

    public WatchPositionResult(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Rotates x right by n bits; with n = 8 the low byte moves to the top, so 0x11223344 becomes
     * 0x44112233, which is RotWord for the little-endian words used in key expansion.
     */
    private static final int rotateRight(int x, int n) {
        return (x >>> n) | (x << (32 - n));
    }

    /**
     * Applies S to each of the four bytes of word on its own; every index is masked to 0..255, and
     * the unmasked top byte's sign bits shift past bit 31 and drop out.
     */
    private static final int substituteWord(byte[] S, int word) {
        int fallback = S[14] << 16;
        try {
            return (S[word & 0xFF] & 0xFF)
                    | ((S[(word >> 8) & 0xFF] & 0xFF) << 8)
                    | ((S[(word >> 16) & 0xFF] & 0xFF) << 16)
                    | (S[(word >> 24) & 0xFF] << 24);
        } catch (Exception e) {
            try {
                return S[word & 0x7F] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    // Builds the AES S-box, round tables and expanded key used by decrypt().
    private static final void initCipherTables() {
        int[] ExpTable = new int[256];
        byte[] S = new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] Rcon = new int[30];
        int x = 1;
        // Fills ExpTable with powers of 3 in GF(2^8): x ^ (x << 1) multiplies by 3, and when bit 7
        // was set, XOR with 283 (0x11B) clears bit 8. Entries run 1, 3, 5, 15, and ExpTable[255]
        // wraps back to 1.
        for (int i = 0; i < 256; i++) {
            ExpTable[i] = x;
            x = x ^ (x << 1) ^ ((x >>> 7) * 283);
        }

        // Zero has no multiplicative inverse, so its entry is set directly to 0x63.
        S[0] = 99;
        try {
            // ExpTable[255 - j] is the inverse of 3^j; doubling the byte into 16 bits makes shifts
            // by 4 to 7 act as rotations, and XOR with 0x63 ends the affine map. For j = 0:
            // 1^2^4^8^16 = 0x1F, so S[1] = 0x7C.
            for (int j = 0; j < 255; j++) {
                x = ExpTable[255 - j];
                int y = x | (x << 8);
                y = y ^ (y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7);
                S[ExpTable[j]] = (byte) (y ^ 0x63);
            }

            // Each T0 entry packs the column [2s, s, s, 3s] from low byte to high, with f as 2s
            // and s ^ f as 3s; T1 to T3 are that word rotated left by 8, 16 and 24 bits, so one
            // lookup per byte covers SubBytes and MixColumns.
            for (int k = 0; k < 256; k++) {
                int s = S[k] & 0xFF;
                int f = (s << 1) ^ (s >>> 7) * 283;
                int t = ((s ^ f) << 24) ^ (s << 16) ^ (s << 8) ^ f;
                T0[k] = t & 0xFFFFFFFF;
                T1[k] = (t << 8) | (t >>> 24);
                T2[k] = (t << 16) | (t >>> 16);
                T3[k] = (t << 24) | (t >>> 8);
            }
            x = 1;
            // Round constants double in GF(2^8): 1, 2, 4 up to 128, then 128 doubled reduces by
            // 283 to 0x1B.
            for (int i = 0; i < 30; i++) {
                Rcon[i] = x;
                x = (x << 1) ^ ((x >>> 7) * 283);
            }
        } catch (Exception e) {}
        // The key's length sets the schedule: 16 bytes give KC = 4 and ROUNDS = 10, so KE holds
        // the 44 words that decrypt's rounds index.
        byte[] KeyBytes = new byte[16];
        try {
            KeyBytes[0] = 0;
            KeyBytes[1] = 0;
            KeyBytes[2] = 0;
            KeyBytes[3] = 0;
            KeyBytes[4] = 0;
            KeyBytes[5] = 0;
            KeyBytes[6] = 0;
        } finally {
            KeyBytes[7] = 0;
            KeyBytes[8] = 0;
            KeyBytes[9] = 0;
            KeyBytes[10] = 0;
            KeyBytes[11] = 0;
            KeyBytes[12] = 0;
            KeyBytes[13] = 0;
            KeyBytes[14] = 0;
            KeyBytes[15] = 0;
        }

        int KC = KeyBytes.length / 4;
        int ROUNDS = KC + 6;
        int[] KE = new int[(ROUNDS + 1) * 4];
        try {
            // Packs each four key bytes little-endian into one word; the index expression reduces
            // to KE[t].
            for (int i = 0, t = 0; i < 16; i += 4) {
                KE[(t >> 2) * 4 + (t & 3)] = (KeyBytes[i] & 0xFF)
                        | ((KeyBytes[i + 1] & 0xFF) << 8)
                        | ((KeyBytes[i + 2] & 0xFF) << 16)
                        | (KeyBytes[i + 3] << 24);
                t++;
            }

            // Every KC-th word gets RotWord, SubWord and the next round constant before XOR with
            // the word KC places back; t = 4 uses Rcon[0] = 1, t = 8 uses Rcon[1] = 2.
            for (int i = KC, t = KC; i < ((ROUNDS + 1) << 2); i++) {
                int tt = KE[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
                if (t % KC == 0) {
                    tt = rotateRight(tt, 8);
                    tt = substituteWord(S, tt) ^ Rcon[t / KC - 1];
                } else {
                    if (KC > 6 && t % KC == 4) {
                        tt = substituteWord(S, tt);
                    }
                }
                KE[(i >> 2) * 4 + (i & 3)] = KE[((i - KC) >> 2) * 4 + ((i - KC) & 3)] ^ tt;
                t++;
            }
        } catch (Exception e) {}

        // XORed with the caller hash in decrypt to form the first block.
        int[] nonce = new int[]{
                -356350830,
                -175547406,
                -553881867,
                -1868775935
        };

        // cipherState must be assigned first because findCallerIndex writes its slot 7.
        cipherState = new Object[]{ S, T0, T1, T2, T3, KE, nonce, null };
        findCallerIndex();
    }

    /**
     * Layout: [0] S-box, [1] to [4] T0 to T3, [5] expanded key, [6] nonce, [7] the stack depth
     * decrypt hashes; null until the first decrypt.
     */
    private static Object[] cipherState;

    // Stores the stack depth of the frame whose class and method name match the expected hash.
    private static final void findCallerIndex() {
        try {
            // The index is counted on the stack decrypt, then initCipherTables, then this
            // method, but decrypt reads that same position from its own shorter trace. Adding
            // or removing a frame on either path shifts which frame is hashed.
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            // Starts at 1, so element 0 is never hashed; the first match wins, and with none the
            // depth falls back to 3.
            for (int i = 1; i < elements.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(elements[i].getClassName()).append(elements[i].getMethodName());
                } catch (Exception e) {
                    cipherState[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == 1739103553) {
                        cipherState[7] = i;
                        return;
                    }
                }
            }
            cipherState[7] = 3;
        } catch (Exception e) {
            cipherState[7] = 3;
        }
    }

    // Decodes the string with a keystream derived from the calling frame's class and method name.
    static final String decrypt(String data) {
        if (cipherState == null) {
            initCipherTables();
        }
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The keystream depends on which method calls decrypt; since each char is only XORed, the
        // same caller applying it twice gets the input back.
        int total = (elements[(int)cipherState[7]].getClassName() + elements[(int)cipherState[7]].getMethodName()).hashCode();
        int w0 = total ^ ((int[]) cipherState[6])[0];
        int w1 = total ^ ((int[]) cipherState[6])[1];
        int w2 = total ^ ((int[]) cipherState[6])[2];
        int w3 = total ^ ((int[]) cipherState[6])[3];
        int[] KE = (int[]) cipherState[5];
        int[] t0 = (int[]) cipherState[1];
        int[] t1 = (int[]) cipherState[2];
        int[] t2 = (int[]) cipherState[3];
        int[] t3 = (int[]) cipherState[4];
        byte[] S = (byte[]) cipherState[0];
        char[] dataArray = data.toCharArray();
        try {
            // Every 8 chars use one 128-bit block, made by encrypting the previous output words
            // again.
            for (int i = 0, a = 0, b = 0, c = 0, d = 0; i < dataArray.length; ++i) {
                if (i % 8 == 0) {
                    a = w0 ^ KE[0];
                    b = w1 ^ KE[1];
                    c = w2 ^ KE[2];
                    d = w3 ^ KE[3];
                    // Passes at 4, 12, 20 and 28 each run two rounds, 8 in all; with the round
                    // below and the final one that makes 10.
                    int round = 4;
                    while (round < 36) {
                        int ta = t0[a&0xff] ^ t1[(b>>8)&0xff] ^ t2[(c>>16)&0xff] ^ t3[(d >>> 24)] ^ KE[round];
                        int tb = t0[b&0xff] ^ t1[(c>>8)&0xff] ^ t2[(d>>16)&0xff] ^ t3[(a >>> 24)] ^ KE[round+1];
                        int tc = t0[c&0xff] ^ t1[(d>>8)&0xff] ^ t2[(a>>16)&0xff] ^ t3[(b >>> 24)] ^ KE[round+2];
                        int td = t0[d&0xff] ^ t1[(a>>8)&0xff] ^ t2[(b>>16)&0xff] ^ t3[(c >>> 24)] ^ KE[round+3];
                        a = t0[ta&0xff] ^ t1[(tb>>8)&0xff] ^ t2[(tc>>16)&0xff] ^ t3[(td >>> 24)] ^ KE[round+4];
                        b = t0[tb&0xff] ^ t1[(tc>>8)&0xff] ^ t2[(td>>16)&0xff] ^ t3[(ta >>> 24)] ^ KE[round+5];
                        c = t0[tc&0xff] ^ t1[(td>>8)&0xff] ^ t2[(ta>>16)&0xff] ^ t3[(tb >>> 24)] ^ KE[round+6];
                        d = t0[td&0xff] ^ t1[(ta>>8)&0xff] ^ t2[(tb>>16)&0xff] ^ t3[(tc >>> 24)] ^ KE[round+7];
                        round += 8;
                    }
                    // The ninth round reads KE[36..39]; round then becomes 40 for the last four
                    // key words.
                    int ta = t0[a&0xff] ^ t1[(b>>8)&0xff] ^ t2[(c>>16)&0xff] ^ t3[(d >>> 24)] ^ KE[round];
                    int tb = t0[b&0xff] ^ t1[(c>>8)&0xff] ^ t2[(d>>16)&0xff] ^ t3[(a >>> 24)] ^ KE[round+1];
                    int tc = t0[c&0xff] ^ t1[(d>>8)&0xff] ^ t2[(a>>16)&0xff] ^ t3[(b >>> 24)] ^ KE[round+2];
                    int td = t0[d&0xff] ^ t1[(a>>8)&0xff] ^ t2[(b>>16)&0xff] ^ t3[(c >>> 24)] ^ KE[round+3];
                    round += 4;
                    // The last round has no MixColumns, so it uses plain S-box lookups; the
                    // results are both keystream and the next block's input.
                    w0 = (S[ta &0xFF]&0xFF) ^ ((S[(tb >>8)&0xFF]&0xFF) << 8) ^ ((S[(tc >>16)&0xFF]&0xFF) << 16) ^ (S[(td >>> 24)] << 24) ^ KE[round+0];
                    w1 = (S[tb &0xFF]&0xFF) ^ ((S[(tc >>8)&0xFF]&0xFF) << 8) ^ ((S[(td >>16)&0xFF]&0xFF) << 16) ^ (S[(ta >>> 24)] << 24) ^ KE[round+1];
                    w2 = (S[tc &0xFF]&0xFF) ^ ((S[(td >>8)&0xFF]&0xFF) << 8) ^ ((S[(ta >>16)&0xFF]&0xFF) << 16) ^ (S[(tb >>> 24)] << 24) ^ KE[round+2];
                    w3 = (S[td &0xFF]&0xFF) ^ ((S[(ta >>8)&0xFF]&0xFF) << 8) ^ ((S[(tb >>16)&0xFF]&0xFF) << 16) ^ (S[(tc >>> 24)] << 24) ^ KE[round+3];
                }
                try {
                    // A char keeps only the low 16 bits, so each word covers two chars, the high
                    // half first. A 10-char string uses one full block, then both halves of the
                    // next w0.
                    switch (i % 8) {
                        case 0:
                            dataArray[i] ^= w0 >> 16;
                            break;
                        case 1:
                            dataArray[i] ^= w0;
                            break;
                        case 2:
                            dataArray[i] ^= w1 >> 16;
                            break;
                        case 4:
                            dataArray[i] ^= w2 >> 16;
                            break;
                        case 6:
                            dataArray[i] ^= w3 >> 16;
                            break;
                        case 7:
                            dataArray[i] ^= w3;
                            break;
                        case 5:
                            dataArray[i] ^= w2;
                            break;
                        case 3:
                            dataArray[i] ^= w1;
                            break;
                    }
                } catch (Exception e) {}

            }
        } catch (Exception e) {}
        // A null data throws at toCharArray; an empty string comes back empty.
        return new String(dataArray);
    }
}
